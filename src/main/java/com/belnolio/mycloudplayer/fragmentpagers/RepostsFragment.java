/*
 * Shows a user's reposted tracks and sets in two tabs. The user comes from the "userId" and
 * "username" arguments or, when there is no "userId" argument, is the logged-in user from Luser.
 * The pages come from the activity's getTracksFragment and getSetsFragment with the "reposts"
 * type. The saved tab in the "MyCloudPlayer" preferences is used only when the viewer is logged in
 * and the arguments name that same user; every other case starts on the tracks tab.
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
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.Luser;

import java.util.List;
import java.util.Vector;

//Reposts Fragment
public class RepostsFragment extends FindFragment {   
	private void initialiseTabHost(Bundle args) {
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		titles = new Vector<String>();
        titles.add(getString(R.string.tracks));
        titles.add(getString(R.string.sets));
	}

    /**
     * The titles must be filled first: both fragments are added in title order, tracks then sets.
     */
    private void intialiseViewPager(String userId, String userName) 
    {
    	if (mPagerAdapter == null)
		{
    	
	        List<Fragment> fragments = new Vector<Fragment>(); 
	
	        fragments.add(activity.getTracksFragment(null, "", "reposts", userId,userName));
	
	        fragments.add(activity.getSetsFragment(null, "reposts", userId, userId, userName));
	        
	        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);		
		}
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // This requires both a login and a matching "userId" argument. With no arguments the page
        // shows the logged-in user's own reposts but still opens on index 0, because
        // getArguments() is null.
        if(Luser.isLoggedIn() && getArguments() != null && Luser.UserId.equals(getArguments().getString("userId")))
        {
	        SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
			mViewPager.setCurrentItem(settings.getInt(RepostsFragment.class.getSimpleName() + "_tab",  0));
        }
        else
        {
        	mViewPager.setCurrentItem(0);
        }
        // register this fragment for page changes
        mViewPager.addOnPageChangeListener(this);
        
        tabsNew.setupWithViewPager(mViewPager);
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		v = inflater.inflate(R.layout.activity_featured, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The tabs and pager are set up on every view creation; the saved tab is applied only on a
		// fresh start. A retained instance gets a new child fragment manager with saved state, so
		// its old pager adapter is not reused.
		{
			if (savedInstanceState != null) mPagerAdapter = null;
			initialiseTabHost(savedInstanceState);
			activity.SetPagerTabs(tabsNew);
			if(getArguments() != null && getArguments().containsKey("userId"))
			{
				intialiseViewPager(getArguments().getString("userId"),getArguments().getString("username"));
				setTitle(getArguments().getString("username") + " " + getString(R.string.reposts));
			}
			else
			{
				setTitle(R.string.reposts);
				intialiseViewPager(Luser.getId(), Luser.getUsername());
			}
			setupEdtFindListeners();
			// This unbraced if governs the whole if-else below, so after a restore from saved
			// state onPageSelected is not called here at all.
			if (savedInstanceState == null)
			if(Luser.isLoggedIn() && getArguments() != null && Luser.UserId.equals(getArguments().getString("userId")))
			{
				SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
				onPageSelected(settings.getInt(RepostsFragment.class.getSimpleName() + "_tab",  0));
			}
			else
			{
				onPageSelected(0);
			} 
		}
		return v;
	}


    @Override
    public void onDestroy() {
        // Cleared so that the null check in intialiseViewPager builds a new adapter the next time
        // it runs.
        mPagerAdapter = null;
        super.onDestroy();
    }
    
}
