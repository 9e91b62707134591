package com.belnolio.mycloudplayer;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentpagers.ExploreFragment;
import com.belnolio.mycloudplayer.fragmentpagers.FavoritesFragment;
import com.belnolio.mycloudplayer.fragmentpagers.FeaturedFragment;
import com.belnolio.mycloudplayer.fragmentpagers.FeaturedUsersFragment;
import com.belnolio.mycloudplayer.fragmentpagers.RecommendedFragment;
import com.belnolio.mycloudplayer.fragmentpagers.RepostsFragment;
import com.belnolio.mycloudplayer.fragmentpagers.SearchFragment;
import com.belnolio.mycloudplayer.fragmentpagers.StreamFragment;
import com.belnolio.mycloudplayer.fragmentpagers.TopTracksFragment;
import com.belnolio.mycloudplayer.fragmentsdata.ActivitiesFragment;
import com.belnolio.mycloudplayer.fragmentsdata.DirectoryChooserFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsdata.MessagesFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AnimatedLinearLayoutView;
import org.json.JSONArray;
import org.json.JSONObject;

public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		AsyncTaskListener<Boolean, String>,
		UpnpActionListener<Boolean, String, Integer>,
		XBMCTaskListener<Boolean, String, Integer> {
	public TrackLoader trackLoader;

	public boolean isMainActivity;
	public boolean isHoloDark;
	public boolean isLargeScreen;
	public Fragment fragment;

	private boolean ccInit;

	public SlidingMenu menu;
	public CurrentTrackAdapter adapter;
	public DragSortListView mDslv;
	private ScrollView svMenu;
	public LinearLayout llLogged;
	private LinearLayout llLoggedHeader;
	private boolean menuIsSet;

	public PlusOneButton mPlusOneAppButton;
	public AnimatedLinearLayoutView llUndo;
	public TextView tvUndo;
	private final DragSortListView.DropListener onDrop;

	private final DragSortListView.RemoveListener onRemove;

	public final Handler mHideHandler;
	private final Runnable mHideRunnable;

	public TextView ibFind;
	private TextView ibFindC;

	public GoogleApiClient mGoogleApiClient;
	public com.google.android.libraries.cast.companionlibrary.cast.e mCastManager;
	private boolean autoStartCC;

	private Handler mHandler;
	public MaterialMenuView mMenu;

	/**
	 * Sets whole layout
	 */
	@SuppressLint("InlinedApi")
	public void setMenu(boolean isMain, int touchFlags) {
		// This becomes the real menu setup, so isFake is cleared before anything else.
		isFake = false;
		if (mcpVars.isFlat) {
			findViewById(R.id.fragMain).setBackgroundColor(getResources().getColor(R.color.background_material_light));
		}

		long t = System.currentTimeMillis();
		// The version code is read once per process; zero marks it as not yet loaded, and if the
		// package lookup fails it stays zero and is tried again on the next call.
		if (mcpVars.appVersion == 0) {
			try {
				mcpVars.appVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		isHoloDark = mcpVars.isHoloDark;

		isMainActivity = isMain;

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(AppInvite.API)
				.addApi(com.google.android.gms.a.b.a)
				.build();

		Utilities.l("setmenu1:" + (System.currentTimeMillis() - t));
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Utilities.l("setmenu11:" + (System.currentTimeMillis() - t));
		setBehindContentView(R.layout.sliding_menu);
		Utilities.l("setmenu111:" + (System.currentTimeMillis() - t));

		int screenOrientation = Utilities.getScreenOrientation(this);
		menu = getSlidingMenu();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// the landscape check is replaced right away by the width/height comparison
		isLargeScreen = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		// Only this width-versus-height test decides the layout; wider than tall means a single
		// left menu with the playlist shown inline, otherwise a second right-hand menu holds the
		// current playlist.
		isLargeScreen = metrics.widthPixels > metrics.heightPixels;

		Utilities.l("setmenu112:" + (System.currentTimeMillis() - t));
		if (isLargeScreen) {
			menu.setMode(SlidingMenu.LEFT);
		} else {
			menu.setSecondaryMenu(R.layout.currentplaylist);
			menu.setMode(SlidingMenu.LEFT_RIGHT);

			Utilities.l("setmenu113:" + (System.currentTimeMillis() - t));
			if (isHoloDark) {
				menu.setSecondaryShadowDrawable(R.drawable.shadowright);
			} else {
				menu.setSecondaryShadowDrawable(R.drawable.shadowright_w);
			}
		}

		if (isHoloDark) {
			menu.setShadowDrawable(R.drawable.shadow);
		} else {
			menu.setShadowDrawable(R.drawable.shadow_w);
		}
		menu.setShadowWidthRes(R.dimen.shadow_width);

		Utilities.l("setmenu2:" + (System.currentTimeMillis() - t));
		menu.setTouchModeAbove(touchFlags);
		// A flat theme scrolls the behind view at half speed, other themes at twice the content
		// speed.
		menu.setBehindScrollScale(
				mcpVars.isFlat ? 0.5f : 2.00f
		);

		// A dark theme dims the content heavily as the menu opens, a light theme only slightly.
		if (isHoloDark) {
			menu.setFadeDegree(0.85f);
		} else {
			menu.setFadeDegree(0.05f);
		}
		Utilities.l("setmenu23:" + (System.currentTimeMillis() - t));
		trackLoader = new TrackLoader(this);
		Utilities.l("setmenu24:" + (System.currentTimeMillis() - t));

		// Extra large screens, and large ones wider than 500 px, get a fixed 460 dp menu; other
		// landscape screens get 320 dp, and portrait leaves a 48 dp strip of content visible
		// beside the open menu instead of fixing its width.
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE && metrics.widthPixels > 500)) {
			menu.setBehindWidth(Utilities.dpToPixel(460, getApplicationContext()));
		} else {
			if (isLargeScreen) {
				menu.setBehindWidth(Utilities.dpToPixel(320, getApplicationContext()));
			} else
				menu.setBehindOffset(Utilities.dpToPixel(48, getApplicationContext()));
		}
		Utilities.l("setmenu25:" + (System.currentTimeMillis() - t));

		// initUI must run before the lookups below, because they expect the menu items, playlist
		// list and undo bar to be found by id.
		initUI();

		if (!mcpVars.allowCaching) {
			findViewById(R.id.miCachedTracks).setVisibility(View.GONE);
			findViewById(R.id.miDownTracks).setVisibility(View.GONE);
		} else {
			findViewById(R.id.miCachedTracks).setVisibility(View.VISIBLE);
			findViewById(R.id.miDownTracks).setVisibility(View.VISIBLE);
		}

		Utilities.l("setmenu3" + (System.currentTimeMillis() - t));

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;

		mPlusOneAppButton = (PlusOneButton) findViewById(R.id.plus_one_app_button2);
		if (!mcpVars.enableGPS(this)) {
			if (mPlusOneAppButton != null) {
				mPlusOneAppButton.setVisibility(View.GONE);
			}
		}

		mDslv = (DragSortListView) findViewById(R.id.lvCurrentPlaylist);
		llUndo = (AnimatedLinearLayoutView) findViewById(R.id.allUndoBar);
		tvUndo = (TextView) findViewById(R.id.tvUndo);

		llUndo.overrideDefaultInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_animation_down));
		llUndo.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_animation_down_d));

		Utilities.l("setmenu4" + (System.currentTimeMillis() - t));
		// The controller is built before being attached, because the list uses it both as float
		// view manager and as touch listener.
		mController = buildController(mDslv);

		mDslv.setFastScrollEnabled(true);
		mDslv.setCacheColorHint(0);
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(true);
		mDslv.setDragScrollProfile(ssProfile);
		mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long itemId) {
				mcpVars.currentTrackNo = position;

				// The theme cache is cleared on every tap, so colours are worked out again for the
				// newly chosen track.
				Utilities.mThemeCache.clear("", null);
				// Clearing both flags after a tap while casting means cast playback is not
				// auto-started again from the old state.
				if (mCastManager != null && mCastManager.isConnected()) {
					autoStartCC = false;
					ccInit = false;
				}

				// currentTrackNo was set to position just above, so this test can never be true
				// and a tap always takes the else branch that jumps straight to the tapped row.
				if (mcpVars.currentTrackNo + 1 == position) onNextClick(null);
				else {
					mcpVars.loadedTrackId = "";
					mcpVars.isNextPrepared = false;

					// While a track is playing or a cast session is connected, the running service
					// is told to switch tracks; otherwise the position is reset to zero and saved
					// first, so START begins the tapped track from its start rather than a stale
					// offset.
					if (mcpVars.isPlaying || (mCastManager != null && mCastManager.isConnected())) {
						Intent intent = new Intent("com.belnolio.mycloudplayer.action.SET_TRACK_NO");
						intent.setPackage(getPackageName());
						intent.putExtra("pos", position);
						startService(intent);
					} else {
						mcpVars.currentTrackNo = position;
						mcpVars.currentTrackPosition = 0;

						SharedPreferences settings = getSharedPreferences("MyCloudPlayer", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("currentTrackPosition", mcpVars.currentTrackPosition);
						editor.apply();

						Intent intent = new Intent("com.belnolio.mycloudplayer.action.START");
						intent.setPackage(getPackageName());
						startService(intent);
					}

					// The 350 ms delay lets the track change settle before the right-hand playlist
					// is closed, and only when the track info screen for the current track is
					// showing and the menu has a secondary side.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (fragment instanceof TrackInfoFragment && ((TrackInfoFragment) fragment).isCurrentTrack &&
									menu.getMode() == SlidingMenu.LEFT_RIGHT &&
									menu.isSecondaryMenuShowing()) {
								menu.toggle();
							}
						}
					}, 350);

					hideControls(false);
					if (getCurrentFragment() instanceof TrackInfoFragment && ((TrackInfoFragment) getCurrentFragment()).isCurrentTrack) {
						((TrackInfoFragment) fragment).scrollView.smoothScrollTo(0, 0);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		// While a menu is open the icon shows an arrow; on close it returns to a burger only on
		// the first screen, so deeper screens keep their back arrow.
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				showMenuIcon(false);
			}
		});

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				if (isFirstScreen()) {
					showMenuIcon(true);
				}
			}
		});

		Utilities.l("setmenu" + (System.currentTimeMillis() - t));

		initSlidingMenuItems();

		Utilities.l("initMenuItems" + (System.currentTimeMillis() - t));
		registerForContextMenu(mDslv);

        // mMenu is used here without a null check, so it has to be assigned before setMenu runs.
        mMenu.setColor(getTextColor());

		setupProMenu();

		mcpVars.showShadow(menu.getMenu().findViewById(R.id.shadowLogin));

		mcpVars.showShadow(findViewById(R.id.shadowCurrent));

		setupCast();
	}

	/**
	 * Picks the text colour for the current theme; the overload below lets a caller ask for either
	 * theme.
	 */
	public int getTextColor() {
		return getTextColor(isHoloDark);
	}

	public int getTextColor(boolean hd) {
		return hd
				? getResources().getColor(R.color.primary_item_text)
				: getResources().getColor(R.color.primary_item_text_w);
	}

	public void showMenuIcon(boolean isClose) {
        if (isClose) mMenu.animateState(MaterialMenuDrawable.IconState.BURGER);
		else mMenu.animateState(MaterialMenuDrawable.IconState.ARROW);
	}

	public DragSortController mController;

	/**
	 * Rows drag only by their image handle, start dragging on movement rather than on long press,
	 * and are removed with a fling.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.paraImg);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		return controller;
	}

	/**
	 * Clearing keeps only the track now playing: the list is rebuilt with that one entry at index
	 * 0, so playback carries on undisturbed.
	 */
	public void onClearCurrentPlaylist(View v) {
		new AlertDialog.Builder(SlidingMenuActivity.this).setTitle(getString(R.string.clear_playlist)).setMessage(getString(R.string.are_you_sure)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				final JSONObject tr = mcpVars.getCurrentTrack();
				adapter.data = new JSONArray();
				adapter.data.put(tr);
				mcpVars.currentTrackNo = 0;
				mDslv.setSelection(mcpVars.currentTrackNo);
				adapter.notifyDataSetChanged();
				mcpVars.setTracks(adapter.data);

				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Each new removal restarts the 6 second timer, so the undo bar stays up for 6 seconds after
	 * the most recent removal.
	 */
	public void showUndoBar(String name) {
		if (llUndo != null) {
			tvUndo.setText(getString(R.string.removed) + " " + name);
			mHideHandler.removeCallbacks(mHideRunnable);
			mHideHandler.postDelayed(mHideRunnable, 6000);
			llUndo.show();
		}
	}

	private final DragSortListView.DragScrollProfile ssProfile;

	/**
	 * The adapter is created once and later just gets new data; the 50 ms delayed selection runs
	 * after the list has laid out its new rows, so the current track is scrolled into view.
	 */
	public void setCurrentPlaylist() {
		if (mDslv != null) {
			if (adapter == null) {
				adapter = new CurrentTrackAdapter(this, mcpVars.getTracks());
				mDslv.setAdapter(adapter);
			} else {
				adapter.data = mcpVars.getTracks();
				adapter.notifyDataSetChanged();
			}

			mDslv.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDslv.setSelection(mcpVars.currentTrackNo);
				}
			}, 50);
		}
	}

	private boolean isFake;

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.llBtnLogin) {
			showFragment(new ConnectFragment());
		} else if (view.getId() == R.id.miStream) {
			showFragment(getFragmentWithTitle(new StreamFragment(), R.string.stream));
		} else if (view.getId() == R.id.miRecommended) {
			showFragment(getFragmentWithTitle(new RecommendedFragment(), R.string.recommended));
		} else if (view.getId() == R.id.miMessages) {
			// Messages reuses the recommended title string.
			showFragment(getFragmentWithTitle(new MessagesFragment(), R.string.recommended));
		} else if (view.getId() == R.id.miActivity) {
			showFragment(new ActivitiesFragment());
		} else if (view.getId() == R.id.miTracks) {
			showFragment(getTracksFragment(view, getString(R.string.my_tracks), "mytracks", "", ""));
		} else if (view.getId() == R.id.miLikes) {
			showFragment(getFragmentWithTitle(new FavoritesFragment(), R.string.my_favorites));
		} else if (view.getId() == R.id.miReposts) {
			showFragment(getFragmentWithTitle(new RepostsFragment(), R.string.my_reposts));
		} else if (view.getId() == R.id.miPlayHistory) {
			showFragment(getTracksFragment(view, getString(R.string.play_history), "playhistory", "", ""));
		} else if (view.getId() == R.id.miCharts) {
			showFragment(getChartsFragment(Luser.getPermalink(), Luser.getUsername()));
		} else if (view.getId() == R.id.miPlaylists) {
			showFragment(getSetsFragment(view, "mysets", "", "", ""));
		} else if (view.getId() == R.id.miMPlaylists) {
			showFragment(getSetsFragment(view, "myplaylists", "", "", ""));
		}
		else if (view.getId() == R.id.miLikedStations) {
			showFragment(getSetsFragment(view, "likedstations", "", "", ""));
		} else if (view.getId() == R.id.miComments) {
			showFragment(getCommentsUserFragment(Luser.getId()));
		} else if (view.getId() == R.id.miFollowers) {
			showFragment(getUsersFragment(view, "myfollowers", Luser.getId(), ""));
		} else if (view.getId() == R.id.miFollowings) {
			showFragment(getUsersFragment(view, "myfollowings", Luser.getId(), ""));
		} else if (view.getId() == R.id.miLogout) {
			// Only the positive button acts; the negative button closes the dialog with no change.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The menu is switched to logged out before the session ends, and the
							// saved token, user id and app token are then blanked so the next
							// start does not sign in again.
							menuSetUILogged(false);
							Luser.Logout();
							SharedPreferences settings1 = getSharedPreferences("MyCloudPlayer", 0);
							SharedPreferences.Editor editor1 = settings1.edit();
							editor1.putString("token", "");
							editor1.putString("userid", "");
							editor1.putString("mcpToken", "");
							editor1.apply();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.are_you_sure)).setPositiveButton(android.R.string.yes, dialogClickListener)
					.setNegativeButton(android.R.string.no, dialogClickListener).show();
		} else if (view.getId() == R.id.miSearch) {
			showFragment(getFragmentWithTitle(new SearchFragment(), R.string.search));
		} else if (view.getId() == R.id.ibFind) {
			// The local variable hides the field; the field is checked to see which screen is
			// showing now.
			Fragment fragment = getFragmentWithTitle(new SearchFragment(), R.string.search);
			if (this.fragment instanceof LocalFragment ||
					this.fragment instanceof DirectoryChooserFragment) {
				// Opened from the local media or folder picker screens, search starts on tab 100
				// instead of its default tab.
				Bundle bundle = new Bundle();
				bundle.putInt("tab", 100);
				fragment.setArguments(bundle);
			}
			showFragment(fragment);
		} else if (view.getId() == R.id.miFeatured) {
			showFragment(getFragmentWithTitle(new FeaturedFragment(), R.string.featured_tracks));
		} else if (view.getId() == R.id.miFeaturedUsers) {
			showFragment(getFragmentWithTitle(new FeaturedUsersFragment(), R.string.featured_users));
		} else if (view.getId() == R.id.miExplore) {
			showFragment(getFragmentWithTitle(new ExploreFragment(), R.string.explore));
		} else if (view.getId() == R.id.miTopTracks) {
			showFragment(getFragmentWithTitle(new TopTracksFragment(), R.string.top_tracks));
		} else if (view.getId() == R.id.ibFindC) {
			showFind();
		} else if (view.getId() == R.id.miLocalMedia) {
			onLocalClick(view);
		} else if (view.getId() == R.id.miCachedTracks) {
			onCachedClick(view);
		} else if (view.getId() == R.id.miDownTracks) {
			onDownClick(view);
		} else if (view.getId() == R.id.miSleepTimer) {
			setTimer(view);
		} else if (view.getId() == R.id.miEQ) {
			onEQClick(view);
		} else if (view.getId() == R.id.miSettings) {
			onSettingsClick(view);
		} else if (view.getId() == R.id.miRate) {
			onRateClick(view);
		} else if (view.getId() == R.id.miAbout) {
			onAboutClick(view);
		} else if (view.getId() == R.id.miExit) {
			onBtnExitClick(view);
		}
	}

	/**
	 * Both states scroll the menu back to the top; logging out also clears menuIsSet so the
	 * logged-in items are set up again on the next login.
	 */
	private void menuSetUILogged(boolean logged) {
		if (logged) {
			findViewById(R.id.llBtnLogin).setVisibility(View.GONE);
			llLogged.setVisibility(View.VISIBLE);
			llLoggedHeader.setVisibility(View.VISIBLE);
			svMenu.scrollTo(0, 0);
		} else {
			findViewById(R.id.llBtnLogin).setVisibility(View.VISIBLE);
			llLogged.setVisibility(View.GONE);
			llLoggedHeader.setVisibility(View.GONE);
			svMenu.scrollTo(0, 0);
			menuIsSet = false;
		}
	}
}
