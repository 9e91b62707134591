/*
 * Shows four featured track lists, each a TracksFragment told its list by a "type" argument:
 * "featured", "featured_mixes", "trending" or "recent". onCreateView sets up the titles and tab
 * strip first, then builds the pager, then hands the tabs to the activity. The starting page comes
 * from DebugTrace.savedTabIndex, called with this class, "_tab", the private "MyCloudPlayer"
 * preferences and 0, and that index is used both for setCurrentItem and for a direct
 * onPageSelected call. The adapter is built only when none exists yet.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import outline.shared.support.helpers.DebugTrace;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

public class FeaturedFragment extends FindFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before intialiseViewPager, which reads tabsNew and titles.
        initialiseTabHost(savedInstanceState);
        intialiseViewPager();

        activity.SetPagerTabs(tabsNew);
        setTitle(R.string.featured_music);
        setupEdtFindListeners();

        // The listener is registered after setCurrentItem, so the starting page is reported here
        // by hand.
        onPageSelected(DebugTrace.savedTabIndex(FeaturedFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));

        setAdView();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false leaves every menu item for other handlers to consume.
        return false;
    }

    private void initialiseTabHost(final Bundle args) {
        tabsNew = (TabLayout) v.findViewById(R.id.tabs);
        // The order of the four titles must match the order of the four "type" bundles in
        // intialiseViewPager.
        titles = new Vector<>();
        titles.add(getString(R.string.featured_tracks));
        titles.add(getString(R.string.featured_mixes));
        titles.add(getString(R.string.trending_tracks));
        titles.add(getString(R.string.recent_tracks));
    }

    private void intialiseViewPager() {
        // An adapter kept from an earlier view is reused with its existing pages.
        if (mPagerAdapter == null) {
            final List<Fragment> fragments = new Vector<>();
            final Bundle b1 = DebugTrace.bundleOf("type", "featured");
            final Bundle b2 = DebugTrace.bundleOf("type", "featured_mixes");
            final Bundle b3 = DebugTrace.bundleOf("type", "trending");
            final Bundle b4 = DebugTrace.bundleOf("type", "recent");
            // The first three pages are added through DebugTrace.addFragment, and the fourth
            // ("recent") is instantiated directly, giving pages 0 to 3.
            DebugTrace.addFragment(TracksFragment.class, FeaturedFragment.this.activity, b1, fragments);
            DebugTrace.addFragment(TracksFragment.class, FeaturedFragment.this.activity, b2, fragments);
            DebugTrace.addFragment(TracksFragment.class, FeaturedFragment.this.activity, b3, fragments);
            fragments.add(Fragment.instantiate(FeaturedFragment.this.activity, TracksFragment.class.getName(), b4));
            mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments, titles);
        }

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(DebugTrace.savedTabIndex(FeaturedFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
        // Adding the listener after setCurrentItem keeps the starting tab from being reported
        // through it.
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }
}
