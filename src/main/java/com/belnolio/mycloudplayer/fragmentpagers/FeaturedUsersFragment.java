/*
 * Shows three lists of users, each a UsersFragment told its list by a "type" argument: "bytracks",
 * "byfavs" or "latest". The tab titles (by activity, by favorites, latest joined) are set up
 * before the pager, which reads them. The starting page comes from DebugTrace.savedTabIndex,
 * called with this class, "_tab", the private "MyCloudPlayer" preferences and 0, and that index
 * drives both setCurrentItem and a direct onPageSelected call. The adapter is built only when none
 * exists yet.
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
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

public class FeaturedUsersFragment extends FindFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Must precede intialiseViewPager, which reads tabsNew and titles.
        initialiseTabHost(savedInstanceState);
        intialiseViewPager();

        activity.SetPagerTabs(tabsNew);
        setTitle(R.string.featured_users);
        setupEdtFindListeners();

        // The listener is added after setCurrentItem, so the starting page is reported here by
        // hand.
        onPageSelected(DebugTrace.savedTabIndex(FeaturedUsersFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));

        return v;
    }

    private void initialiseTabHost(final Bundle args) {
        tabsNew = (TabLayout) v.findViewById(R.id.tabs);
        // The title order must match the three bundles below: "bytracks", "byfavs", then "latest".
        titles = new Vector<>();
        titles.add(getString(R.string.by_activity));
        titles.add(getString(R.string.by_favorites));
        titles.add(getString(R.string.latest_joined));
    }

    private void intialiseViewPager() {
        // An adapter kept from an earlier view is reused with its existing pages.
        if (mPagerAdapter == null) {
            final List<Fragment> fragments = new Vector<>();
            final Bundle b1 = DebugTrace.bundleOf("type", "bytracks");
            final Bundle b2 = DebugTrace.bundleOf("type", "byfavs");
            final Bundle b3 = DebugTrace.bundleOf("type", "latest");
            // Two pages are added through DebugTrace.addFragment and the "latest" page is
            // instantiated directly, giving pages 0 to 2.
            DebugTrace.addFragment(UsersFragment.class, FeaturedUsersFragment.this.activity, b1, fragments);
            DebugTrace.addFragment(UsersFragment.class, FeaturedUsersFragment.this.activity, b2, fragments);
            fragments.add(Fragment.instantiate(FeaturedUsersFragment.this.activity, UsersFragment.class.getName(), b3));
            mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments, titles);
        }

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(DebugTrace.savedTabIndex(FeaturedUsersFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
        // Adding the listener after setCurrentItem keeps the starting tab from being reported
        // through it.
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }
}
