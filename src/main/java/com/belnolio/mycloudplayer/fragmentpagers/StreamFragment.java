/*
 * Shows the user's stream as a two-tab pager, with tracks first and sets second, inside the
 * find-enabled fragment template. onCreateView inflates the layout and calls setupViewPager, which
 * fills the tab titles, builds the adapter once and keeps it for later views, then restores the
 * tab saved under the "_tab" key. onPageSelected shows the help button only while the tracks tab
 * is showing.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import outline.shared.support.helpers.DebugTrace;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

public class StreamFragment extends FindFragment {


    /**
     * The tab titles must be filled before intialiseViewPager, because the adapter takes this list
     * when it is first built.
     */
    private void initialiseTabHost(Bundle args) {

        tabsNew = v.findViewById(R.id.tabs);

        titles = new Vector<String>();
        titles.add(getString(R.string.tracks));
        titles.add(getString(R.string.sets));
    }

    private void intialiseViewPager() {


        // The adapter is built only once per fragment instance, so a recreated view reuses the
        // same child fragments through the child fragment manager.
        if (mPagerAdapter == null) {

            List<Fragment> fragments = new Vector<>();

            Bundle args = new Bundle();
            args.putString("type", "mystream");
            Bundle args2 = new Bundle();

            args2.putString("type", "mystream");

            // The list order fixes the tab order: index 0 is tracks and index 1 is sets, matching
            // the titles list.
            fragments.add(activity.getTracksFragment(null, "", "mystream","",""));
            fragments.add(activity.getSetsFragment(null,"mystream","","",""));
            mPagerAdapter = new FeaturedPagerAdapter(this.getChildFragmentManager(), fragments, titles);
        }
        mViewPager = v.findViewById(R.id.viewpager);

        mViewPager.setAdapter(mPagerAdapter);
        // restore the last selected tab
        mViewPager.setCurrentItem(DebugTrace.readPrefInt(StreamFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", 0), 0));
        // The listener is added after setCurrentItem, so restoring the saved tab does not reach
        // onPageSelected through it.
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);

    }

    private void setupViewPager() {

        // This returns early while the fragment is not attached, because the steps below use the
        // activity and string resources.
        if(!isAdded())
            return;

        initialiseTabHost(null);
        activity.SetPagerTabs(tabsNew);
        intialiseViewPager();
        setTitle(R.string.stream);
        setupEdtFindListeners();
        // This is called directly because the listener missed the restored selection, so the help
        // button matches the restored tab, for example hidden when tab 1 is restored.
        onPageSelected(DebugTrace.readPrefInt(StreamFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", 0), 0));

    }

    @Override
    public void onAttach(Activity activity) {
        // Fragment.onAttach(Activity) only sets mCalled.
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured,container, false);
        super.onCreateView(inflater,container,savedInstanceState);

        // setup viewpager
        setupViewPager();


        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onPageSelected(int position) {
        if(position == 0)// tracks
        activity.ibHelp.setVisibility(View.VISIBLE);
        else
            activity.ibHelp.setVisibility(View.GONE);

        super.onPageSelected(position);
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
    }

}
