/*
 * Shows a two-tab pager inside a FindFragment: a "What's new" page and an "About" page, both
 * TextViewerFragment instances with padding hidden. onCreateView inflates the layout, finds the
 * tabs and appends the two titles before building the pager, because the adapter and tab strip are
 * fed from that same titles list. onPageSelected changes the activity's side menu touch mode and
 * menu mode depending on whether the first, last or a middle page is showing, and on Lollipop or
 * later clears the elevation of the title bar container. It then hides the activity's controls.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsinfo.TextViewerFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

public class AboutFragment extends FindFragment implements ViewPager.OnPageChangeListener {
    private void intialiseViewPager() {
        final List<Fragment> fragments = new Vector<>();
        // The "w" page goes first and the "a" page second, matching the order in which the titles
        // are added in onCreateView.
        final TextViewerFragment fragNews = TextViewerFragment.newInstance("w");
        final TextViewerFragment fragAbout = TextViewerFragment.newInstance("a");
        fragNews.hidePadding(true);
        fragAbout.hidePadding(true);

        fragments.add(fragNews);
        fragments.add(fragAbout);

        // Takes the titles list as it stands, so onCreateView must fill it before this runs.
        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments, titles);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // tabsNew must already be found in onCreateView, or this call fails.
        tabsNew.setupWithViewPager(mViewPager);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.activity_tabs, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        tabsNew = (TabLayout) v.findViewById(R.id.tabs);

        // Titles are appended to the inherited list rather than to a new one, and their order sets
        // the tab labels.
        titles.add(getString(R.string.whats_new));
        titles.add(getString(R.string.about));

        activity.SetPagerTabs(tabsNew);
        intialiseViewPager();

        setTitle(R.string.about);
        // No setCurrentItem call notifies the listener here, so the settings for the first page
        // are applied by hand.
        onPageSelected(0);
        activity.hideControls(true);

        return v;
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter on destroy keeps the next instance's view from reusing it.
        mPagerAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {
    }

    @Override
    public void onPageSelected(final int pos) {
        // With only these two titles max is 1, so page 0 takes the first branch and page 1 the
        // second; the last branch runs only with three or more pages.
        final int max = titles.size() - 1;
        if (pos == 0) {
            activity.menu.setTouchModeAbove(1);
            activity.menu.setMode(0);
        } else if (pos == max) {
            activity.menu.setTouchModeAbove(1);
            activity.menu.setMode(1);
        } else {
            activity.menu.setTouchModeAbove(0);
            activity.menu.setMode(2);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The elevation is set on the parent of the llTitleBackFill view, not on that view
            // itself.
            final View ll = (View) activity.findViewById(R.id.llTitleBackFill).getParent();
            ll.setElevation(0);
        }
    }

}
