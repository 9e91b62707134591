/*
 * Shows an Explore screen whose two tabs hold a StationsFragment and a GenresFragment. The
 * starting tab comes from DebugTrace.savedTabIndex, called with this class, the suffix "_tab", the
 * private "MyCloudPlayer" preferences and 0. The same index is passed to setCurrentItem twice and
 * to onPageSelected once. The activity's help button is shown only while the first tab is selected
 * and is hidden again when the fragment detaches. The pager adapter is kept while the fragment
 * instance lives, and it is cleared in onDestroy.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import outline.shared.support.helpers.DebugTrace;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.GenresFragment;
import com.belnolio.mycloudplayer.fragmentsdata.StationsFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

public class ExploreFragment extends FindFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle(R.string.explore);
        initialiseTabHost(savedInstanceState);
        activity.SetPagerTabs(tabsNew);
        intialiseViewPager();
        setupEdtFindListeners();

        // The listener was added after setCurrentItem in intialiseViewPager, so that call did not
        // reach onPageSelected; it is called here so the help button matches the starting tab.
        onPageSelected(DebugTrace.savedTabIndex(ExploreFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
        mViewPager.setCurrentItem(DebugTrace.savedTabIndex(ExploreFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));

        setAdView();

        return v;
    }

    private void initialiseTabHost(final Bundle args) {
        tabsNew = (TabLayout) v.findViewById(R.id.tabs);
        // A new list replaces the inherited titles; its order (radios, genres) must match the
        // fragments added in intialiseViewPager.
        titles = new Vector<>();
        titles.add(getString(R.string.radios));
        titles.add(getString(R.string.genres));
    }

    private void intialiseViewPager() {

        // An adapter that survives a view recreation is reused, so its child fragments are not
        // built twice.
        if (mPagerAdapter == null) {
            final List<Fragment> fragments = new Vector<>();
            // The stations page is added through DebugTrace.addFragment with a null bundle, while
            // the genres page is instantiated directly; together they give pages 0 and 1.
            DebugTrace.addFragment(StationsFragment.class, ExploreFragment.this.activity, null, fragments);
            fragments.add(Fragment.instantiate(ExploreFragment.this.activity, GenresFragment.class.getName()));
            mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments, titles);
        }

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(DebugTrace.savedTabIndex(ExploreFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
        // The listener is added after setCurrentItem, so moving to the starting tab does not
        // notify this fragment.
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }

    @Override
    public void onDestroy() {
        mPagerAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The help button belongs to the activity, so without this it would stay visible after
        // leaving this screen on the first tab.
        activity.findViewById(R.id.ibHelp).setVisibility(View.GONE);

        super.onDetach();
    }

    @Override
    public void onPageSelected(final int pos) {
        // Only page 0, the stations page, shows the help button.
        if (pos == 0) {
            activity.findViewById(R.id.ibHelp).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.ibHelp).setVisibility(View.GONE);
        }
        // The superclass handling still runs for every page.
        super.onPageSelected(pos);
    }

}
