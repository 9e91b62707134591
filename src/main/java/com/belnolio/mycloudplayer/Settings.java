/*
 * Settings screen that applies the chosen theme, shows a banner ad or hides it, and pages through
 * five SettingsFragment tabs, each told which layout to use through its "type" argument. The first
 * tab comes from the "tab" extra, or else from the saved "Settings_tab" preference. Tab titles are
 * built before the pager, because the pager adapter and the tab strip are both wired in
 * intialiseViewPager. Repeated presses of the menu key toggle caching and persist the choice. Back
 * returns to MainActivity with CLEAR_TOP if the theme was switched.
 */
package com.belnolio.mycloudplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnolio.mycloudplayer.fragmentpagers.FeaturedPagerAdapter;
import com.belnolio.mycloudplayer.fragmentsinfo.SettingsFragment;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.List;
import java.util.Vector;

public class Settings extends SlidingMenuActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	/**
	 * Counts menu-key presses for the life of the activity and is never reset.
	 */
	public int cacheCount = 0;
	
	// Request codes for calls to startActivityForResult():
    // Request signing in
    public static final int REQUEST_CODE_SIGN_IN = 5001;
    
    // Request getting Google Play services
    public static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 5002;
	
	/**
	 * Loaded in onResume, which runs before any key event, so onKeyDown can write through it.
	 */
	public SharedPreferences settings;
	
	public TabLayout tabsNew;
    public ViewPager mViewPager;
    public Vector<String> titles; 
    public FeaturedPagerAdapter mPagerAdapter;
    public List<Fragment> fragments;
    
	//banner ad
	public AdView adViewBanner;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The window feature must be requested before any content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if(mcpVars.isHoloDark)
        {
        	setTheme(R.style.AppTheme);
        }
        else
        {
        	setTheme(R.style.AppThemeLight);
        }
        
        setContentView(R.layout.activity_settings);
        
        //ads
        if(Luser.showAds())
    	{
	        // Look up the AdView as a resource and load a request.
    		adViewBanner = (AdView) findViewById(R.id.adViewBanner);
	        AdRequest adRequest = new AdRequest.Builder()
	        		.addTestDevice("YOUR_TEST_DEVICE_ID").build();
	        adViewBanner.loadAd(adRequest);
    	}
        else
        {
        	// With ads off, adViewBanner stays null, which onDestroy checks for.
        	findViewById(R.id.adViewBanner).setVisibility(View.GONE);
        }
        
        setFakeMenu();
        
        showMenuIcon(false);
        
        this.setTitle(R.string.title_activity_settings); 
        
        // The order matters: titles must exist before the pager adapter takes them, and tabsNew
        // must be found before setupWithViewPager uses it.
        initialiseTabHost(savedInstanceState);
        intialiseViewPager();
        SetPagerTabs(tabsNew);
        
        findViewById(R.id.llTitleBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Settings.this.btnMenuShowClick(v);
			}
		});
        
		// The "tab" extra wins over the saved preference, whose key is "Settings_tab".
		int tab = 0;
		if(getIntent().hasExtra("tab"))
		{
			tab = getIntent().getIntExtra("tab", 0);
		}
		else
		{
			tab = getSharedPreferences("MyCloudPlayer", 0).getInt(Settings.class.getSimpleName() + "_tab", 0);
		}
		
		onPageSelected(tab);
		// Overrides the position that intialiseViewPager restored from preferences whenever an
		// extra was given.
		mViewPager.setCurrentItem(tab);
		
		setupAppBackground();
	}
	
	private void initialiseTabHost(Bundle args) {
        tabsNew = (TabLayout) findViewById(R.id.tabs);
        
        titles = new Vector<String>();
        titles.add(getString(R.string.settings_visual));
        titles.add(getString(R.string.settings_ui));
        titles.add(getString(R.string.settings_devices));
        titles.add(getString(R.string.settings_widgets));
        titles.add(getString(R.string.settings_other));
    }
	
	private void intialiseViewPager() {

		// The adapter and its fragments are built once, and later calls reuse them.
		if(mPagerAdapter == null)
		{
			fragments = new Vector<Fragment>();
			Bundle args = new Bundle();
			Bundle args2 = new Bundle();
			Bundle args3 = new Bundle();
			Bundle args4 = new Bundle();
			Bundle args5 = new Bundle();
			// Pages are added in title order (visual, ui, devices, widgets, other). The names
			// args2 and args3 are swapped against that order, so pair each bundle with its layout,
			// not its name.
			args.putInt("type", R.layout.activity_settings_visual);
			args3.putInt("type", R.layout.activity_settings_ui); 
			args2.putInt("type", R.layout.activity_settings_devices); 
			args4.putInt("type", R.layout.activity_settings_widgets); 
			args5.putInt("type", R.layout.activity_settings_other); 
			fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName(), args));
			fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName(), args3));
			fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName(), args2));
			fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName(), args4));
			fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName(), args5));
			
			mPagerAdapter = new FeaturedPagerAdapter(getSupportFragmentManager(), fragments, titles);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(getSharedPreferences("MyCloudPlayer", 0).getInt(Settings.class.getSimpleName() + "_tab", 0));
		mViewPager.addOnPageChangeListener(this);
	    tabsNew.setupWithViewPager(mViewPager);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		Utils.SLSInstalled = null;
		getCurrentSettings();
	}
	
	/**
	 * Relies on list index and pager position matching, and casts the current page to
	 * SettingsFragment.
	 */
	public void setBtDevices()
	{
		((SettingsFragment)fragments.get(mViewPager.getCurrentItem())).setBtDevices();
	}
	
	private void getCurrentSettings()
	{
		settings = getSharedPreferences("MyCloudPlayer", 0);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageSelected(int position)
	{
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes share one path: on RESULT_OK the inherited client connects, unless it
        // is already connected or connecting.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
            case REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected or attempting to connect
                    if (!mGoogleApiClient.isConnected() &&
                            !mGoogleApiClient.isConnecting()) {
                        mGoogleApiClient.connect();
                    }
                }
                break;
        }
    }
    
    @Override
	public void btnMenuShowClick(View v)
	{
		onBackPressed();
	}
    
    @Override
	public void onBackPressed() 
    { 
    	// Rather than a plain back step, starts MainActivity with CLEAR_TOP, which removes the
    	// activities above it in the task.
    	if(mcpVars.themeSwitched)
    	{
	    	Intent intent = new Intent(getApplicationContext(), MainActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
	
	@Override
    public void onDestroy() {
        if (adViewBanner != null) {
        	adViewBanner.destroy();
        }
        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
        	// Presses 1 to 5 only count. Press 6 flips caching, press 7 flips it back, and so on,
        	// because the counter keeps rising past 5.
        	cacheCount++;

        	// Pressing the menu key more than five times toggles caching
        	if(cacheCount > 5)
        	{
        		mcpVars.allowCaching = !mcpVars.allowCaching;
	        	
	        	Toast.makeText(this, (mcpVars.allowCaching) ? "Caching enabled" : "Caching disabled", Toast.LENGTH_SHORT).show();
	            
	        	// Saved under "allowCache" in the same "MyCloudPlayer" preferences.
	        	SharedPreferences.Editor PE = settings.edit();
	        	PE.putBoolean("allowCache", mcpVars.allowCaching);
	        	PE.apply();
        	}
            
            // The menu key is always consumed here, so the base class never sees it.
            return true;
        }
        else
        	return super.onKeyDown(keyCode, msg);
    }
}
