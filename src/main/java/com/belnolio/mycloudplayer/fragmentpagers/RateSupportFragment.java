/*
 * Shows two fixed pages, rate and support, in a pager. The adapter is rebuilt on every view
 * creation, no saved tab is read, and selection always starts at page 0. Its own onPageSelected
 * sets the activity menu's touch mode and mode according to whether the page is the first, the
 * last or a middle one. On Lollipop and later it also clears the elevation of the title bar's
 * parent. onCreateView also passes true to activity.hideControls.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsinfo.RateFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.SupportFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

//Rate & Support Fragment
public class RateSupportFragment extends FindFragment implements ViewPager.OnPageChangeListener  
{   
	private void initialiseTabHost(Bundle args) {
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		// The two titles name RateFragment and SupportFragment, in that order.
		titles.add(getString(R.string.rate));
		titles.add(getString(R.string.title_activity_support));
	}

    private void intialiseViewPager() 
    {
        List<Fragment> fragments = new Vector<Fragment>(); 
       	fragments.add(new RateFragment());
        fragments.add(new SupportFragment());

		mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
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
		setTitle(R.string.rate_and_support);
		onPageSelected(0);
		activity.hideControls(true);
		return v;
	}

    @Override
    public void onDestroy() 
    {
    	
        mPagerAdapter = null;
        super.onDestroy();
    }

	@Override
	public void onPageScrollStateChanged(int state) 
	{	
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{		
	}

	@Override
	public void onPageSelected(int position)
    {
    	// count is the last index. With the two titles here it is 1, so page 0 takes the first
    	// branch and page 1 the second; the middle branch runs only when there are more than two
    	// titles.
    	int count = titles.size() - 1;
    	
    	if(position==0)
    	{
    		activity.menu.setTouchModeAbove(1);
    		activity.menu.setMode(0);
    	}
    	else if(position==count)		
    	{
    		activity.menu.setTouchModeAbove(1);
    		activity.menu.setMode(1);
    	}
    	else
    	{
    		activity.menu.setTouchModeAbove(0);
    		activity.menu.setMode(2);
    	}
		// setElevation exists only from API 21, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			View parent = ((View) activity.findViewById(R.id.llTitleBackFill).getParent());
			parent.setElevation(0);				
		}
    }
}
