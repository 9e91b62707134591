/*
 * Shows local media in six pager tabs: artists, albums, genres, sets, all songs and a folder
 * browser. onCreateView inflates the shared pager layout, fills the tab titles, then builds or
 * reuses the adapter, whose fragment list must stay in the same order as the titles. The last tab
 * is read from the "MyCloudPlayer" preferences under "LocalMediaFragment_tab" and applied both to
 * the pager and to onPageSelected.
 */
package com.belnolio.mycloudplayer.fragmentpagers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.fragmentsdata.DirectoryChooserFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;

import java.util.List;
import java.util.Vector;

//LocalMedia Fragment
public class LocalMediaFragment extends FindFragment {   

	/**
	 * Each title names the page at the same index in the fragment list built by
	 * intialiseViewPager, so adding or reordering a title needs the matching change there.
	 */
	private void initialiseTabHost(Bundle args) {
		tabsNew = (TabLayout) v.findViewById(R.id.tabs);
		titles = new Vector<String>();
		titles.add(getString(R.string.artists));
		titles.add(getString(R.string.albums));
		titles.add(getString(R.string.genres));
		titles.add(getString(R.string.sets));
		titles.add(getString(R.string.all_songs));
        titles.add(getString(R.string.browse));
	}


    private void intialiseViewPager() {
    	// The adapter lives as long as this fragment instance does, so a recreated view reuses the
    	// existing child pages instead of instantiating six new ones.
    	if (mPagerAdapter == null)
		{
    	
	        List<Fragment> fragments = new Vector<>();
	
	        Bundle allSongsArgs = new Bundle();
	        Bundle albumsArgs = new Bundle();
            Bundle artistsArgs = new Bundle();
            Bundle genresArgs = new Bundle();
            Bundle playlistsArgs = new Bundle();

	        allSongsArgs.putString("type", "local");
            artistsArgs.putString("type", "local_artists");
	        albumsArgs.putString("type", "local_albums");
            genresArgs.putString("type", "local_genres");
            playlistsArgs.putString("type", "local_playlists");
	        
            // The insertion order follows the titles: index 3 pairs the "local_playlists" page
            // with the sets title, and the folder browser at index 5 gets no arguments.
            fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), artistsArgs));
	        fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), albumsArgs));
	        fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), genresArgs));
	        fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), playlistsArgs));
	        fragments.add(Fragment.instantiate(activity, LocalFragment.class.getName(), allSongsArgs));
			fragments.add(Fragment.instantiate(activity, DirectoryChooserFragment.class.getName(), null));			
	        
	        mPagerAdapter = new FeaturedPagerAdapter(getChildFragmentManager(), fragments,titles);		
		}
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		// The tab is restored before this fragment is registered as a listener, so this jump does
		// not notify it. For that reason onCreateView calls onPageSelected with the same saved
		// index. The default 0 opens the artists tab.
		mViewPager.setCurrentItem(settings.getInt(LocalMediaFragment.class.getSimpleName() + "_tab",  0));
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
		setTitle(R.string.local_media);
		activity.SetPagerTabs(tabsNew);
		setupEdtFindListeners();
		SharedPreferences settings = activity.getSharedPreferences("MyCloudPlayer", 0);
		onPageSelected(settings.getInt(LocalMediaFragment.class.getSimpleName() + "_tab",  0));
		return v;
	}

    @Override
    public void onDestroy() {
        // Cleared so that the null check in intialiseViewPager builds a fresh adapter the next
        // time it runs.
        mPagerAdapter = null;
        super.onDestroy();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returning false leaves the item unconsumed, so normal menu handling continues.
		return false;     	
		
	}
}
