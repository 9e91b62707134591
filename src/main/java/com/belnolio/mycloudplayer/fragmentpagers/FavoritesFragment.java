/*
 * Shows a user's favorites in two tabs, tracks and sets, whose fragments the activity builds. With
 * a "userId" argument the pages receive the "favorites" type with that user's id and name, and the
 * title begins with that username. Without one, Luser's id and username are used, and an empty id
 * switches both pages to "myfavorites" with empty ids. The starting tab comes from
 * DebugTrace.savedTabIndex only when a user is logged in and the argument id equals Luser.UserId;
 * otherwise it is tab 0. The adapter is built once per instance and cleared in onDestroy.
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
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.Luser;

import java.util.List;
import java.util.Vector;

public class FavoritesFragment extends FindFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_featured, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        // The tabs and pager are set up on every view creation; the saved tab is applied only on a
        // fresh start. A retained instance gets a new child fragment manager with saved state, so
        // its old pager adapter is not reused.
        {
            if (savedInstanceState != null) mPagerAdapter = null;
            initialiseTabHost(savedInstanceState);

            activity.SetPagerTabs(tabsNew);

            // Only the presence of the "userId" key decides this branch; "username" is read from
            // the same arguments without a check.
            if (getArguments() != null && getArguments().containsKey("userId")) {
                intialiseViewPager(getArguments().getString("userId"), getArguments().getString("username"));
                // For username "dj" the title becomes "dj " followed by the favorites string.
                setTitle(getArguments().getString("username") + " " + getString(R.string.favorites));
            } else {
                setTitle(R.string.favorites);
                intialiseViewPager(Luser.getId(), Luser.getUsername());
            }
            setupEdtFindListeners();
            // On a restore the pager is rebuilt, but onPageSelected is not called here.
            if (savedInstanceState == null) {
                // Without arguments no userId is present, so the first tab is used.
                if (Luser.isLoggedIn() && getArguments() != null && Luser.UserId.equals(getArguments().getString("userId"))) {
                    onPageSelected(DebugTrace.savedTabIndex(FavoritesFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
                } else {
                    onPageSelected(0);
                }
            }
        }

        return v;
    }

    private void initialiseTabHost(final Bundle args) {
        tabsNew = (TabLayout) v.findViewById(R.id.tabs);
        // A new list replaces the inherited titles; tracks then sets must match the order of the
        // two fragments below.
        titles = new Vector<>();
        titles.add(getString(R.string.tracks));
        titles.add(getString(R.string.sets));
    }

    private void intialiseViewPager(final String userId, final String username) {

        // The pages and their arguments are fixed when the adapter is created, so changing the
        // arguments of a living instance does not change them.
        if (mPagerAdapter == null) {
            final List<Fragment> fragments = new Vector<>();
            // An empty id, as in the Luser branch when that id is empty, selects the "myfavorites"
            // pages with empty ids and names.
            if (userId.length() > 0) {
                fragments.add(FavoritesFragment.this.activity.getTracksFragment(null, "", "favorites", userId, username));
                // The user id is passed in two argument slots here, while the "myfavorites" branch
                // passes empty strings in both.
                fragments.add(FavoritesFragment.this.activity.getSetsFragment(null, "favorites", userId, userId, username));
            } else {
                fragments.add(FavoritesFragment.this.activity.getTracksFragment(null, "", "myfavorites", "", ""));
                fragments.add(FavoritesFragment.this.activity.getSetsFragment(null, "myfavorites", "", "", ""));
            }

            mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments, titles);
        }

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // The same condition as in onCreateView, so the page shown and the page passed to
        // onPageSelected agree on a fresh start.
        if (Luser.isLoggedIn() && getArguments() != null && Luser.UserId.equals(getArguments().getString("userId"))) {
            mViewPager.setCurrentItem(DebugTrace.savedTabIndex(FavoritesFragment.class, new StringBuilder(), "_tab", activity.getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE), 0));
        } else {
            mViewPager.setCurrentItem(0);
        }
        // The listener is added after setCurrentItem, so the starting tab is not reported through
        // it.
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter lets a new instance build its own pages.
        mPagerAdapter = null;
        super.onDestroy();
    }
}
