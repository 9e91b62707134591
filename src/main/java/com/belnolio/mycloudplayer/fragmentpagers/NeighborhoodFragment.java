/*
 * Shows neighbouring users in three tabs. Each tab is a UsersFragment with type "neigh" and a
 * "value" of "1", "3" or empty, for the last month, the last three months and all time. The tab
 * layout is filled and handed to the activity before the pager is wired. The adapter is built once
 * per fragment instance and cleared in onDestroy. After the saved tab is restored, onCreateView
 * selects whatever page the pager reports.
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
import com.belnolio.mycloudplayer.fragmentsdata.UsersFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

//Neighborhood Fragment
public class NeighborhoodFragment extends FindFragment implements ViewPager.OnPageChangeListener 
{   

	/**
	 * The three titles must stay in the same order as the three fragments added in
	 * intialiseViewPager.
	 */
	private void initialiseTabHost(Bundle args) {
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		titles = new Vector<String>();
		titles.add(getString(R.string.last_month));
		titles.add(getString(R.string.last_3_months));
		titles.add(getString(R.string.all_time));
	}

    private void intialiseViewPager() 
    {
    	if (mPagerAdapter == null)
		{
    	
	        List<Fragment> fragments = new Vector<>();
	
	        Bundle lastMonthArgs = new Bundle();
	        lastMonthArgs.putString("type", "neigh");
	        lastMonthArgs.putString("value", "1");

	        Bundle lastThreeMonthsArgs = new Bundle();
	        lastThreeMonthsArgs.putString("type", "neigh");
	        lastThreeMonthsArgs.putString("value", "3");

	        Bundle allTimeArgs = new Bundle();
	        allTimeArgs.putString("type", "neigh");
	        // The all-time page is the one given an empty value, unlike "1" and "3" for the other
	        // two.
	        allTimeArgs.putString("value", "");
	        
	        fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), lastMonthArgs));
            fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), lastThreeMonthsArgs));
            fragments.add(Fragment.instantiate(activity, UsersFragment.class.getName(), allTimeArgs));
	        
	        
	        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);		
		}
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		// Restores the saved tab; onCreateView then applies selection for the current page.
		mViewPager.setCurrentItem(settings.getInt(NeighborhoodFragment.class.getSimpleName() + "_tab",  0));
        // register this fragment for page changes
        mViewPager.addOnPageChangeListener(this);
        tabsNew.setupWithViewPager(mViewPager);
    }
    	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		v = inflater.inflate(R.layout.activity_featured, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		initialiseTabHost(savedInstanceState);
		activity.SetPagerTabs(tabsNew);
		intialiseViewPager();
		setTitle(R.string.neighbors);
		// The index is read back from the pager rather than from preferences, so this call uses
		// the page that setCurrentItem left current.
		onPageSelected(mViewPager.getCurrentItem());
		return v;
	}
	
    @Override
    public void onDestroy() 
    {
    	mPagerAdapter = null;
        super.onDestroy();
    }

	/**
	 * The scroll callbacks are empty because only page selection is acted on. onPageSelected is
	 * not declared in this class, so the inherited one completes the listener interface.
	 */
	@Override
	public void onPageScrollStateChanged(int position) 
	{		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{		
	}	    
}
