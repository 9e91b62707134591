/*
 * Builds a search screen whose tabs depend on runtime flags. When mcpVars.isOnline is set it shows
 * tracks, mixes, sets and users, preceded by separate tracks and mixes tabs when
 * mcpVars.enableHearThis is also set. It adds a local media tab whenever
 * activity.requireWritePermissions() returns true. initialiseTabHost and intialiseViewPager must
 * test the same conditions in the same order so that each title sits over its page. A "tab"
 * argument is first written into the saved tab preference, and the "extra" and "activity"
 * arguments go only to the search page that receives them.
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
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsdata.TracksFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.List;
import java.util.Vector;

//Search Fragment
public class SearchFragment extends FindFragment{
	
	/**
	 * With every condition true there are seven titles and local media is index 6. Online without
	 * enableHearThis gives five titles, with local at 4. Offline gives only the local tab, or no
	 * tab at all when requireWritePermissions returns false.
	 */
	private void initialiseTabHost(Bundle args) {
		
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		titles = new Vector<String>();
		if(mcpVars.isOnline)
		{
			if(mcpVars.enableHearThis)
			{
				titles.add(getString(R.string.tracks_ht));
				titles.add(getString(R.string.mixes_ht));
			}
			titles.add(getString(R.string.tracks));
			titles.add(getString(R.string.mixes));
			titles.add(getString(R.string.sets));
			titles.add(getString(R.string.users));
		}
		if(activity.requireWritePermissions())
		{
			titles.add(getString(R.string.local_media));
		}
	}

    private void intialiseViewPager() {
    	if (mPagerAdapter == null)
		{
    	
	        List<Fragment> fragments = new Vector<Fragment>(); 

	        Fragment tracksFragment =  new TracksFragment();
	        Fragment tracksHtFragment =  new TracksFragment();

	        // Only tracksArgs receives the "extra" and "activity" values; the "search_hs" bundle
	        // and both mix bundles never do.
	        Bundle tracksArgs = new Bundle();
	        Bundle tracksHtArgs = new Bundle();
	        tracksArgs.putString("type", "search");
	        tracksHtArgs.putString("type", "search_hs");
	        
	        if(getArguments() != null && getArguments().containsKey("extra"))
			{
				tracksArgs.putString("extra", getArguments().getString("extra"));
			}
	        
	        if(getArguments() != null && getArguments().containsKey("activity"))
	        {
	        	tracksArgs.putString("activity", getArguments().getString("activity"));
	        }
	        
	        tracksFragment.setArguments(tracksArgs);
            tracksHtFragment.setArguments(tracksHtArgs);

            Bundle mixesArgs = new Bundle();
            mixesArgs.putString("type", "search");
            mixesArgs.putBoolean("mix", true);

            Bundle mixesHtArgs = new Bundle();
            mixesHtArgs.putString("type", "search_hs");
            mixesHtArgs.putBoolean("mix", true);

            Fragment mixesFragment = new TracksFragment();
            mixesFragment.setArguments(mixesArgs);
            Fragment mixesHtFragment = new TracksFragment();
            mixesHtFragment.setArguments(mixesHtArgs);
	        
	        // This must mirror initialiseTabHost: the two "search_hs" pages go first, then tracks,
	        // mixes, sets and users.
	        if(mcpVars.isOnline)
			{
	        	if(mcpVars.enableHearThis)
				{
					fragments.add(tracksHtFragment);
                    fragments.add(mixesHtFragment);
				}
				fragments.add(tracksFragment);
                fragments.add(mixesFragment);
	        	fragments.add(activity.getSetsFragment(null, "search", "", "", ""));	//Sets Fragment
		        fragments.add(activity.getUsersFragment(null, "search", "", ""));
			}
			// The local page receives "extra" and "activity" only when offline, where it is the
			// only page that can exist.
			Bundle localArgs = new Bundle();
	        localArgs.putString("type", "search");
	        
			if(!mcpVars.isOnline)
			{
				if(getArguments() != null && getArguments().containsKey("extra"))
				{
					localArgs.putString("extra", getArguments().getString("extra"));
				}
				
				if(getArguments() != null && getArguments().containsKey("activity"))
		        {
		        	localArgs.putString("activity", getArguments().getString("activity"));
		        }
			}
			if(activity.requireWritePermissions())
			{
				fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), localArgs));	//Local media Fragment
			}
	        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);		
		}
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Offline, the saved tab is not applied, because the pager holds at most the single local
        // page.
        if(mcpVars.isOnline)
		{
	        SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
			mViewPager.setCurrentItem(settings.getInt(SearchFragment.class.getSimpleName() + "_tab",  0));
		}
        // register this fragment for page changes
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		v = inflater.inflate(R.layout.activity_featured, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		// SharedPreferences.apply updates the in-memory values at once, so intialiseViewPager,
		// which runs next, already reads this tab when online.
		if(getArguments() != null && getArguments().containsKey("tab"))
		{
			selTab = getArguments().getInt("tab");
			SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(SearchFragment.class.getSimpleName() + "_tab",  selTab);
			editor.apply();
		}
		initialiseTabHost(savedInstanceState);
		intialiseViewPager();
		activity.SetPagerTabs(tabsNew);
		setTitle(R.string.search);
		setupEdtFindListeners();
		// The saved tab goes to onPageSelected only when online and neither "extra" nor "tab" was
		// passed. In every other case the pager is moved to page 0 and page 0 is selected. For
		// example, a "tab" of 3 while online is stored, and setCurrentItem(3) runs in
		// intialiseViewPager, but this view still ends on page 0.
		if(mcpVars.isOnline && (getArguments() == null || !getArguments().containsKey("extra")) && (getArguments() == null || !getArguments().containsKey("tab")))
		{
			SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
			onPageSelected(settings.getInt(SearchFragment.class.getSimpleName() + "_tab",  0));
		}
		else
		{
			selTab = 0;
			mViewPager.setCurrentItem(0);
			onPageSelected(0);
		}
		activity.findViewById(R.id.ibFind).setVisibility(View.GONE);
		activity.setTitleBgAplha(255);
		return v;
	}
}
