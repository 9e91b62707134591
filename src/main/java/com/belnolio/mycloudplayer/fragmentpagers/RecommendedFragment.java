/*
 * Shows five recommendation tabs: recommended tracks, new tracks, recommended users, users to
 * follow and friends. Each tab is a TracksFragment or UsersFragment page chosen by a "type"
 * argument. onCreateView fills the titles, builds the adapter once per fragment instance, hands
 * the tabs to the activity and sets up the find listeners. It then selects the tab saved under
 * "RecommendedFragment_tab" in the "MyCloudPlayer" preferences, and finishes with setAdView.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

//Recommended Fragment
public class RecommendedFragment extends FindFragment {   

	/**
	 * The title order must match the fragment list: tracks, new for you, users, who to follow,
	 * friends.
	 */
	private void initialiseTabHost(Bundle args) {
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		titles = new Vector<String>();
        titles.add(getString(R.string.tracks));
        titles.add(getString(R.string.new_for_you));
		titles.add(getString(R.string.users));
		titles.add(getString(R.string.who_to_follow));
		titles.add(getString(R.string.s_friends));
	}


    private void intialiseViewPager() {
    	if (mPagerAdapter == null)
		
    	{
	        List<Fragment> fragments = new Vector<>();
	
	        Bundle tracksArgs = new Bundle();
	        Bundle usersArgs = new Bundle();
	        Bundle newForYouArgs = new Bundle();
	        Bundle friendsArgs = new Bundle();
	        Bundle whoToFollowArgs = new Bundle();

	        // The tracks page and the users page share the type "recommended"; the fragment class
	        // each bundle is given to tells them apart.
	        tracksArgs.putString("type", "recommended");
            usersArgs.putString("type", "recommended");
	        newForYouArgs.putString("type", "new_for_you");
	        friendsArgs.putString("type", "myfriends");
	        whoToFollowArgs.putString("type", "who");

	        // The insertion order is fixed by the titles, not by the order the bundles were made,
	        // so the UsersFragment with usersArgs lands at index 2, after both track pages.
	        fragments.add(Fragment.instantiate(activity, TracksFragment.class.getName(), tracksArgs));
	        fragments.add(Fragment.instantiate(activity, TracksFragment.class.getName(), newForYouArgs));
            fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), usersArgs));
            fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), whoToFollowArgs));
	        fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), friendsArgs));
	
	        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);
		}
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		// The tab is restored before the listener is added, so this jump alone does not reach
		// onPageSelected. onCreateView repeats the same preference read and calls it directly.
		mViewPager.setCurrentItem(settings.getInt(RecommendedFragment.class.getSimpleName() + "_tab",  0));
        // register this fragment for page changes
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		v = inflater.inflate(R.layout.activity_featured, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		initialiseTabHost(savedInstanceState);
		intialiseViewPager();
		activity.SetPagerTabs(tabsNew);
		setTitle(R.string.recommended);
		setupEdtFindListeners();
		SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		onPageSelected(settings.getInt(RecommendedFragment.class.getSimpleName() + "_tab",  0));
		setAdView();
		return v;
	}

    
}
