package com.belnolio.mycloudplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.cast.companionlibrary.cast.e;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentpagers.AboutFragment;
import com.belnolio.mycloudplayer.fragmentpagers.LocalMediaFragment;
import com.belnolio.mycloudplayer.fragmentpagers.RateSupportFragment;
import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentsdata.DirectoryChooserFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentstemplates.FindFragment;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.JsonUtils;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.IconTextView;
import com.belnolio.mycloudplayer.views.MenuItemView;
import com.lorralix.android.transcommusdk.TransCommuActivity;
import java.util.Iterator;
import org.json.JSONObject;

public class SlidingMenuActivity extends SlidingFragmentActivity 
implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,  
	GoogleApiClient.OnConnectionFailedListener,  
	AsyncTaskListener<Boolean, String>,
	UpnpActionListener<Boolean, String, Integer>,
	XBMCTaskListener<Boolean, String, Integer>{
	
	public SlidingMenu menu;
	public boolean isHoloDark;
	
	public DragSortListView mDslv;
	public Fragment fragment;
	public ImageView ivLoggedUser;
	public TextView ibFind;
	public TextView btnSort;
	public LinearLayout llLogged, menuWrapper;
	public CurrentTrackAdapter adapter;
	private TextView smBtnLoggedUser;
	private LinearLayout llLoggedHeader;
	private TextView smBtnLoggedUserSub;
	private LinearLayout llCheckConnect;
	public e mCastManager;
	private boolean ccInit, autoStartCC;
	
	//find in list results
	private TextView ibFindC, btnClearPlaylist, btnSortC, btnSharePlaylist, btnSavePlaylist;
	private SearchView edtFindC;
	private LinearLayout tvCurrentPlaylistHeader;
	private int findPos;
	public IconTextView btnShuffle, btnRepeat;
	
	public class SetLoggedUserAsync extends AsyncTask<String, Void, String>
	{
		boolean showMenu=true;
		@Override 
		protected void onPreExecute(){}
		@Override
    	protected String doInBackground(String... params) {
	    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    	// Only the exact string "1" opens the menu after loading; any other value loads the
	    	// user silently.
	    	showMenu=params[0].equals("1");
			try {
				// Runs off the UI thread, so LoadUserData must not touch views; the UI is updated
				// in onPostExecute.
				LoadUserData();
				
	    	} catch (Exception e) {
				e.printStackTrace();
	    	}
					
          	return "0";
          }
    	
    	@Override
        protected void onPostExecute(String result) {
    		// Runs even when loading failed, so the menu is built from whatever user data is
    		// already cached.
    		setLoggedUserUI(showMenu);
        }
		
	}
	
	private boolean menuIsSet;
	
	public void initSlidingMenuItems(){
		findViewById(R.id.llBtnLogin).setOnClickListener(this);
		if(mcpVars.isFlat){
			((TextView)findViewById(R.id.smBtnLogin)).setTextColor(0xEEFFFFFF);
			((TextView)findViewById(R.id.smBtnLoginIcon)).setTextColor(0xEEFFFFFF);
		}
		//find for search key
		ibFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When search-in-results is on and the current screen supports it, the search key
				// filters that screen instead of opening a new search.
				if(mcpVars.enableSearchInResults && getCurrentFragment() instanceof FindFragment){
					((FindFragment)getCurrentFragment()).showFind(v);
				}else{
					Fragment fragment = getFragmentWithTitle(new SearchFragment(), R.string.search);
					// Tab 100 is passed only when a local-files screen is showing, so the search
					// opens on the tab chosen for that case.
					if (SlidingMenuActivity.this.fragment instanceof LocalFragment || 
							SlidingMenuActivity.this.fragment instanceof DirectoryChooserFragment){
						Bundle bundle = new Bundle();
						bundle.putInt("tab", 100);
						fragment.setArguments(bundle);
					}
					showFragment(fragment);
				}
			}
		});

		//sort playlist
		btnSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fragment instanceof FindFragment){
					((FindFragment)fragment).onClick(v);
				}
			}
		});
		
		//-------- menu items listeners ----------
		findViewById(R.id.miSearch).setOnClickListener(this);
		findViewById(R.id.miFeatured).setOnClickListener(this);
		findViewById(R.id.miFeaturedUsers).setOnClickListener(this);
		findViewById(R.id.miExplore).setOnClickListener(this);
		findViewById(R.id.miTopTracks).setOnClickListener(this);
		findViewById(R.id.miLocalMedia).setOnClickListener(this);
		findViewById(R.id.miCachedTracks).setOnClickListener(this);
		findViewById(R.id.miDownTracks).setOnClickListener(this);
		findViewById(R.id.miSleepTimer).setOnClickListener(this);
		findViewById(R.id.miEQ).setOnClickListener(this);
		findViewById(R.id.miSettings).setOnClickListener(this);
		findViewById(R.id.miMessages).setOnClickListener(this);
		findViewById(R.id.miRate).setOnClickListener(this);
		findViewById(R.id.miAbout).setOnClickListener(this);
		findViewById(R.id.miExit).setOnClickListener(this);
		findViewById(R.id.miBuyPro).setOnClickListener(this);
		ibFindC.setOnClickListener(this);
		
		//setup the find field
		setupEdtFindListeners();
		
		setLoggedMenuButtonsListeners(menu);
	}
	/**
	 * Takes the menu view because these items are inside the sliding menu layout.
	 */
	private void setLoggedMenuButtonsListeners(View v){
		v.findViewById(R.id.miStream).setOnClickListener(this);
		v.findViewById(R.id.miActivity).setOnClickListener(this);
		v.findViewById(R.id.miPlayHistory).setOnClickListener(this);
		v.findViewById(R.id.miCharts).setOnClickListener(this);
		v.findViewById(R.id.miRecommended).setOnClickListener(this);
		v.findViewById(R.id.miTracks).setOnClickListener(this);
		v.findViewById(R.id.miLikes).setOnClickListener(this);
		v.findViewById(R.id.miReposts).setOnClickListener(this);
		v.findViewById(R.id.miMPlaylists).setOnClickListener(this);
		v.findViewById(R.id.miLikedStations).setOnClickListener(this);
		v.findViewById(R.id.miPlaylists).setOnClickListener(this);
		v.findViewById(R.id.miComments).setOnClickListener(this);
		v.findViewById(R.id.miFollowers).setOnClickListener(this);
		v.findViewById(R.id.miFollowings).setOnClickListener(this);
		v.findViewById(R.id.miLogout).setOnClickListener(this);
	}
	private void setupEdtFindListeners(){
		LinearLayout playlistHeader = (LinearLayout) findViewById(R.id.tvCurrentPlaylistHeader);
		edtFindC = (SearchView) findViewById(R.id.edtFindC);
		edtFindC.setVisibility(View.GONE);
		edtFindC.setQueryHint(getString(R.string.find_in_results_hint));
		edtFindC.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// Gaining focus swaps the playlist buttons for the find field; losing focus swaps
				// them back.
				if(b){
					showFind();
				}else{
					hideFind();
				}
			}
		});
		edtFindC.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Empty queries are ignored, so clearing the field keeps the list where it is.
				if(s.length()>0)
					findTrack(s.toString());
				// Returning false leaves the SearchView's default submit handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				if(s.length()>0)
					findTrack(s.toString());
				return false;
			}
		});
	}
	private void hideFind(){
		try{
			btnSharePlaylist.setVisibility(View.VISIBLE);
			btnSavePlaylist.setVisibility(View.VISIBLE);
			btnSortC.setVisibility(View.VISIBLE);
			btnClearPlaylist.setVisibility(View.VISIBLE);
			ibFindC.setVisibility(View.VISIBLE);
			edtFindC.setVisibility(View.GONE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showFind(){
		try{
			btnSharePlaylist.setVisibility(View.GONE);
			btnSavePlaylist.setVisibility(View.GONE);
			btnSortC.setVisibility(View.GONE);
			btnClearPlaylist.setVisibility(View.GONE);
			ibFindC.setVisibility(View.GONE);
			edtFindC.setVisibility(View.VISIBLE);
			edtFindC.requestFocus();
			edtFindC.setIconified(false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	//find track position
	private void findTrack(String tofind){
		if(adapter != null){
			// The previous match position is passed in, so the search can move on from the last
			// hit as the query changes.
			findPos = JsonUtils.FindTrackPosition(tofind,adapter.data, findPos);
			mDslv.setSelection(findPos);
		}
	}
	public void onCurrentClick(View v){
		// LEFT_RIGHT mode is set first because the secondary (right) menu can only open in a mode
		// that includes it.
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		getSlidingMenu().showSecondaryMenu();
	}
	public void onClickGooglePlus(View v){
		startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://plus.google.com/communities/000000000000000000000")));
	}
	public void onCachedClick(View arg0) {
		showFragment(getTracksFragment(arg0, getString(R.string.cached_tracks),"cache","",""));
	}
	public void onLocalClick(View v) {
		// Local media opens only when write permission is already granted.
		if (requireWritePermissions())
			showFragment(getFragmentWithTitle(new LocalMediaFragment(), getString(R.string.local_media)));
	}
	public void onDownClick(View arg0) {
		showFragment(getTracksFragment(arg0,getString(R.string.downloaded_tracks),"download","",""));
	}
	public void onContactClick(View arg0) {
		String about ="";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			// A missing package name just leaves the version out of the subject line.
			about+=" v"+pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);        
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@musicapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android App Feedback "+about);
        intent.setType("plain/text");
        startActivity(Intent.createChooser(intent, getString(R.string.contact_us)));		
	}	  
	public void onAboutClick(View v) {
		showFragment(getFragmentWithTitle(new AboutFragment(), R.string.about));
	}
	public void onTranslateClick(View v) {
		Intent intent = new Intent(this, TransCommuActivity.class);
		intent.putExtra("ApplicationCode", "YOUR_APPLICATION_CODE");
		startActivity(intent);		
	}
	public void onRateClick(View v) {
		showFragment(getFragmentWithTitle(new RateSupportFragment(), R.string.rate_and_support));		
	}

	public void onSettingsClick(View arg0) {
		startActivity(new Intent(this,Settings.class));		
	}
	public void onNowPlayingClick(View arg0) {
		showArtwork();
	}

	public void setLoggedUser(String showMenu){setLoggedUser(showMenu, false);}
	public void setLoggedUser(final String showMenu, boolean force){
		if(!mcpVars.isOnline)
			return;
		// An empty token means nobody is logged in, so only the logged-out menu is shown.
		if(Luser.Token.length()==0){
			menuSetUILogged(false);
		}else{
			llLoggedHeader.setVisibility(View.VISIBLE);
			boolean loaduser = false;
			// A missing user object or an empty permalink means the profile must be fetched; any
			// error while checking is treated the same way.
			try{
				if(Luser._user==null ||	Luser.getPermalink()==null 
						|| Luser.getPermalink().length() == 0)
					loaduser=true;
			}catch (Exception e){
				e.printStackTrace();
				loaduser=true;
			}
			// Cached user JSON is shown at once so the header is not blank while the fresh profile
			// loads in the background.
			if(loaduser){
				if(Luser.getUserJson() != null)
					initLoggedUserInfo();
				new SetLoggedUserAsync().execute(showMenu);
			}else{
				if(Luser.getUserJson() != null)
					setLoggedUserUI(showMenu.equals("1"));
			}
		}
	}
	
	public void initLoggedUserInfo(){
		if(Luser.getAvatarUrl() != null && Luser.getAvatarUrl() != "")
			mcpVars.imageLoader.displayImage(Luser.getAvatarUrl(),ivLoggedUser);
		smBtnLoggedUser.setText(Luser.getUsername());
		smBtnLoggedUserSub.setText(Luser.getFullname());
	}
	public void onBtnBackClick(View v) {
		finish();
	}

	public void onPlayClick(View v) {
		// A pending cast start sends the current track and its position to the service once, then
		// clears the flags so later clicks toggle playback.
		if(ccInit && mCastManager != null && mCastManager.isConnected()){
			Intent intent = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
			intent.setPackage(getPackageName());
			intent.putExtra("pos", mcpVars.currentTrackNo);
			intent.putExtra("tpos", mcpVars.currentTrackPosition);
			startService(intent);
			autoStartCC=false;
			ccInit=false;
		}else{
			Intent intent = new Intent("com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG");
			intent.setPackage(getPackageName());
			startService(intent);
		}
		// Scrolls the playlist to the current track; the service may not have changed the track
		// yet when this runs.
		mDslv.setSelection(mcpVars.currentTrackNo);
   }

	public void onNextClick(View v) {
		// The track info screen scrolls to the top only when it shows the playing track, since
		// that track is about to change.
		if (fragment instanceof TrackInfoFragment && ((TrackInfoFragment)fragment).isCurrentTrack)
			((TrackInfoFragment)fragment).scrollView.setScrollY(0);
		Intent intent = new Intent("com.belnolio.mycloudplayer.action.SKIP");
		intent.setPackage(getPackageName());
		startService(intent);
		mDslv.setSelection(mcpVars.currentTrackNo);
	}
	public void onPrevClick(View v) {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof TrackInfoFragment && ((TrackInfoFragment)fragment).isCurrentTrack)
				((TrackInfoFragment)this.fragment).scrollView.smoothScrollTo(0,0);
		Intent intent = new Intent("com.belnolio.mycloudplayer.action.PREV");
		intent.setPackage(getPackageName());
		startService(intent);
        mDslv.setSelection(mcpVars.currentTrackNo);
	}
	
	public void onRepeatClick(View v) {
		Intent intent = new Intent("com.belnolio.mycloudplayer.action.REPEAT");
		intent.setPackage(getPackageName());
		startService(intent);
		// The checks read the old flag values, since the service handles the intent later; turning
		// repeat on also turns shuffle off and greys its button.
		if(mcpVars.isRepeat){
			btnRepeat.setTextColor(getTextColor(isHoloDark || mcpVars.isFlat));
		}else{
			mcpVars.isShuffle=false;
			btnRepeat.setTextColor(Utilities.getFullVibrantColor(!isHoloDark && !mcpVars.isFlat));
			btnShuffle.setTextColor(getTextColor(isHoloDark || mcpVars.isFlat));
		}
	}
	public void onShuffleClick(View v) {
		// Shuffle and repeat exclude each other: turning shuffle on clears repeat and greys its
		// button.
		if(mcpVars.isShuffle){
			btnShuffle.setTextColor(getTextColor(isHoloDark || mcpVars.isFlat));
		}else{
			mcpVars.isRepeat=false;
			btnShuffle.setTextColor(Utilities.getFullVibrantColor(!isHoloDark && !mcpVars.isFlat));
			btnRepeat.setTextColor(getTextColor(isHoloDark || mcpVars.isFlat));
		}
		Intent intent = new Intent("com.belnolio.mycloudplayer.action.SHUFFLE");
		intent.setPackage(getPackageName());
		startService(intent);
	}


	public void SetMenuItemsVisibility(){
		try{
			findViewById(R.id.llBtnLogin).setVisibility(View.VISIBLE);
			// When offline, the logged-in menu, the menu wrapper and the save-playlist button are
			// hidden and the connect prompt is shown; any error here is ignored.
			if(mcpVars.isOnline){
				menuSetUILogged(Luser.isLoggedIn());
				llCheckConnect.setVisibility(View.GONE);
				btnSavePlaylist.setVisibility(View.VISIBLE);
				menuWrapper.setVisibility(View.VISIBLE);
			}else{
				menuSetUILogged(false);
				llCheckConnect.setVisibility(View.VISIBLE);
				btnSavePlaylist.setVisibility(View.GONE);
				menuWrapper.setVisibility(View.GONE);
			}
		}catch (Exception e) {}
	}

	public void smBtnConnectOnClick(View view) {
		Utilities.checkConnectivity(this);
		// The user is reloaded without opening the menu once connectivity is back.
		if(mcpVars.isOnline)
			setLoggedUser("0");
		SetMenuItemsVisibility();
	}

	
	
	public void LoadUserData(){
		try {
			Utilities.l("loadUserData");
			long start = System.currentTimeMillis();
			Luser._user = Luser.getUserJson();
			JSONObject obj = Sc.getUser(Luser.getPermalink());
			
			// Fields from the server response are merged into the cached user object, overwriting
			// keys that already exist and keeping the rest.
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
		        String key = keys.next();
		        Luser._user.put(key,obj.get(key));
		    }
	        Luser.getMcpToken();
	        Luser._isAdmin = Sc.getMcpAdmins();
			
			// The merged user, both tokens and the user id are written to the "MyCloudPlayer"
			// preferences so the next start can show them without a network call.
			SharedPreferences.Editor spe = getSharedPreferences(
					"MyCloudPlayer" , 0).edit();
			spe.putString("_luser",  Luser._user.toString());
			spe.putString("token",  Luser.Token);
			spe.putString("userid",  Luser.UserId);
			spe.putString("mcpToken",  Luser.mcpToken);
			spe.apply();
			long cool = (System.currentTimeMillis() - start);
			Utilities.l("getMCPuser:"+cool);
			// UserId is taken from the merged JSON only after the preferences were written, so the
			// stored "userid" holds the value from before this load.
			Luser.UserId = Luser._user.getString("id");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void setLoggedUserUI(boolean showMenu){
		// menuIsSet is only set once every count has been filled without throwing, so a failed
		// attempt lets a later call rebuild the menu.
		if(menuIsSet)
			return;
		
		if(Luser.getAvatarUrl() != null && !"".equals(Luser.getAvatarUrl()))
			mcpVars.imageLoader.displayImage(Luser.getAvatarUrl(),ivLoggedUser);
		initLoggedUserInfo();
		smBtnLoggedUser.setText(Luser.getUsername());
		smBtnLoggedUserSub.setText(Luser.getFullname());
		findViewById(R.id.llBtnLogin).setVisibility(View.GONE);
		
		
		if(!mcpVars.isOnline){
			menuWrapper.setVisibility(View.GONE);
			llLogged.setVisibility(View.GONE);
			llLoggedHeader.setVisibility(View.GONE);
		}else{
			llLogged.setVisibility(View.VISIBLE);
			menuWrapper.setVisibility(View.VISIBLE);
			llLoggedHeader.setVisibility(View.VISIBLE);
		}
		if(showMenu){
			// open the menu shortly after the UI has been set
			new Thread(){
		        @Override
		        public void run() {
		            try {
		                Thread.sleep(500);
		            } catch (InterruptedException ignored) {}

		            runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    if(!menu.isMenuShowing())
		        				menu.toggle();
		                }
		            });
		        }
		    }.start();
		}
		try {
			// optInt yields 0 for missing counts, so those items are hidden rather than throwing.
			Utilities.setTextViewValueOrHide(findViewById(R.id.miTracks), Luser.getUserJson().optInt("track_count"));
			Utilities.setTextViewValueOrHide(findViewById(R.id.miReposts), Luser.getRepostsCount());
			Utilities.setTextViewValueOrHide(findViewById(R.id.miPlaylists), 
					Luser.getUserJson().optInt("playlist_count") + Luser.getUserJson().optInt("private_playlists_count"));
			// likes_count wins when both counts are set; public_favorites_count is the fallback,
			// and the item is hidden when both are 0.
			if(Luser.getUserJson().optInt("likes_count")>0 || Luser.getUserJson().optInt("public_favorites_count")>0){
				if(Luser.getUserJson().optInt("likes_count")>0)
					((MenuItemView)findViewById(R.id.miLikes)).setValue(Luser.getUserJson().optInt("likes_count"));
				else if(Luser.getUserJson().optInt("public_favorites_count")>0)
					((MenuItemView)findViewById(R.id.miLikes)).setValue(Luser.getUserJson().optInt("public_favorites_count"));
				findViewById(R.id.miLikes).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.miLikes).setVisibility(View.GONE);
			}
			menuIsSet=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// LoadUserDataTask runs on every call that gets past the menuIsSet check, including when
		// filling the counts threw.
		new LoadUserDataTask().execute();
	}
	
	
	/**
	 * Fills the follow, playlist and comment counts; an error only skips the rest of the counts.
	 */
	private void setLoggedUserUIExtras(){
		try {
			Utilities.setTextViewValueOrHide(findViewById(R.id.miFollowings), Luser.getFollowingsCount());
			Utilities.setTextViewValueOrHide(findViewById(R.id.miFollowers), Luser.getFollowersCount());
			Utilities.setTextViewValueOrHide(findViewById(R.id.miMPlaylists), Luser.getPlaylistsCount());
			Utilities.setTextViewValueOrHide(findViewById(R.id.miComments), Luser.getCommentsCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
