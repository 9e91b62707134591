/*
 * Shows top tracks as a pager with a "world" tab followed by one tab per country that a background
 * call returns. onCreateView adds the world title, finds the tab strip and starts GetCountries.
 * Its onPostExecute then builds one TracksFragment for each title, attaches the adapter and
 * restores the saved tab. The titles list and the fragments field must stay index-aligned for tabs
 * to match their pages.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import outline.shared.support.helpers.DebugTrace;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.Sc;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class TopTracksFragment extends FindFragment {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here, so other handlers can process it.
        return false;
    }

    public List<Fragment> fragments;

    /**
     * Fetches the country list off the main thread and builds the whole pager once it arrives.
     */
    private class GetCountries extends AsyncTask<Void, Void, JSONArray> {

        public GetCountries() {

        }

        @Override
        public JSONArray doInBackground(Void ... params1) {
            JSONArray response = null;

            try
            {
                response = Sc.GATopCountries();
            }
            catch (Exception ex)
            {
                // On failure, the value from DebugTrace.logException becomes the result that
                // onPostExecute handles.
                response = DebugTrace.logException(ex);
            }

            return response;

        }

        @Override
        public void onPostExecute(JSONArray result){
            // launch creating view pager

            if(v == null)
                return;

            try {

                fragments = new Vector<>();
                Bundle args = new Bundle();
                args.putString("type", "top_tracks");
                // Index 0 has no "value" and so lists worldwide tracks, pairing with the "world"
                // title added in onCreateView.
                fragments.add(0,Fragment.instantiate(activity, TracksFragment.class.getName(), args));
                // Each entry is an array whose first string is the country. With two entries there
                // are three tabs: world plus the two countries.
                for(int i =0;i<result.length();i++)
                    try {
                        // The title is added only after its string reads, and a bad entry is
                        // skipped whole, so titles and fragments stay the same length.
                        titles.add(result.getJSONArray(i).getString(0));
                        Bundle args2 = new Bundle();
                        args2.putString("type", "top_tracks");
                        args2.putString("value", result.getJSONArray(i).getString(0));
                        fragments.add(Fragment.instantiate(activity, TracksFragment.class.getName(), args2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);
                mViewPager = v.findViewById(R.id.viewpager);
                mViewPager.setAdapter(mPagerAdapter);

                mViewPager.addOnPageChangeListener(TopTracksFragment.this);

                tabsNew.setupWithViewPager(mViewPager);
                activity.SetPagerTabs(tabsNew);

                // The key is the runtime class's simple name plus "_tab", with 0 (the world tab)
                // as the default.
                int tab = activity.getSharedPreferences("MyCloudPlayer", 0).getInt(TopTracksFragment.this.getClass().getSimpleName() + "_tab", 0);
                mViewPager.setCurrentItem(tab);
                // This is called directly so the selection handling also runs when the restored
                // tab is already the current page.
                onPageSelected(tab);

            } catch (Exception e) {

               // Any other failure ends up here, including a null result failing at
               // result.length(), and the pager is then left without an adapter.
               e.printStackTrace();


            }

            super.onPostExecute(result);
        }
    }

    private void initialiseTabHost(Bundle args) {
        titles.add(getString(R.string.world));
    }

    private void intialiseViewPager() {

        tabsNew = v.findViewById(R.id.tabs);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured,container, false);

        super.onCreateView(inflater,container,savedInstanceState);

        // setup viewpager


        titles.add(getString(R.string.world));
        intialiseViewPager();
        setTitle(R.string.top_tracks);
        setupEdtFindListeners();

        // The tabs and pages are filled only later, in GetCountries.onPostExecute, so the view is
        // returned before they exist.
        new GetCountries().execute();

        setAdView();
        return v;
    }

}
