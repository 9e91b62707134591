package com.belnolio.mycloudplayer;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.balysv.materialmenu.MaterialMenuView;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentsinfo.SetInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.UserInfoFragment;
import com.belnolio.mycloudplayer.upnp.DlnaMediaController;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.SystemBarTintManager;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AnimatedLinearLayoutView;
import com.belnolio.mycloudplayer.views.AnimatedRelativeLayoutView;
import com.belnolio.mycloudplayer.views.IconTextView;
import com.belnolio.mycloudplayer.views.MenuItemView;
import java.util.Random;

public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AsyncTaskListener<Boolean, String>, UpnpActionListener<Boolean, String, Integer>,
        XBMCTaskListener<Boolean, String, Integer> {

    public boolean isHoloDark, isMainActivity;
    private boolean isFake;
    public int backgroundTrackId;
    public Fragment fragment;
    public TextView ibHelp, ibFind, ibDlna, ibXBMC;
    public TextView btnSaveSet, btnSort;
    public MaterialMenuView mMenu;
    public ImageView ivLoggedUser;
    public View pbrLoading;
    public IconTextView btnPlay, btnNext, btnPrev, btnShuffle, btnRepeat;
    public AnimatedLinearLayoutView llTitleV;
    public View tabsView;
    public SystemBarTintManager tintManager;
    public DragSortListView mDslv;
    public TextView tvTrackAuthorS, tvTrackTitleS;
    public DragSortController mController;
    public MediaRouteButton mMediaRouteButton;
    public VideoCastManager mCastManager;
    public PlusOneButton mPlusOneAppButton;
    public GoogleApiClient mGoogleApiClient;
    public TextView tvTitle;
    public CurrentTrackAdapter adapter;
    public View llPlaybackCtrlBg;
    DlnaMediaController mc;
    private TextView btnSavePlaylist, btnClearPlaylist, btnSharePlaylist, btnSortC, ibFindC,
            smBtnLoggedUser, smBtnLoggedUserSub;
    private View rlHeader;
    private LinearLayout tvCurrentPlaylistHeader;
    private AnimatedRelativeLayoutView llPlaybackCtrl;
    boolean mBroadcastIsRegistered;
    boolean mBufferBroadcastIsRegistered;
    private Handler mHandler;
    private com.google.android.libraries.cast.companionlibrary.cast.a.c mCastConsumer;
    private FirebaseAnalytics analytics;
    private final BroadcastReceiver broadcastReceiver;
    private final BroadcastReceiver broadcastBufferReceiver;

    @Override
    protected void onResume() {
        // Each resume that adds the cast consumer and increments the UI counter is matched in
        // onPause, which removes the consumer and decrements the counter. Both calls must stay
        // paired so the counter does not drift.
        if (mcpVars.enableGPS(this) && mcpVars.enableChromeCast) {
            mCastManager = mcpVars.getCastManager();
            if (mCastManager != null) {
                mCastManager.addVideoCastConsumer(mCastConsumer);
                mCastManager.incrementUiCounter();
                if (mCastManager.isConnected()) {
                    mcpVars.isPlaying = mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING;
                }
                if (mMediaRouteButton != null
                        && mCastManager.isConnected()
                        && isCurrentTrack()) {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }
            }


        }
        // When isFake is set, only the base onResume runs. No receivers are registered, the
        // playlist is not rebuilt and mcpVars.active stays unchanged.
        if (isFake) {
            super.onResume();
        } else {

            if (mCastManager != null && mCastManager.isConnected()) {
                restartTrickplayTimer();
            }
            // A pending equalizer preset error takes priority over every other resume step. The
            // equalizer dialog is reopened and the receivers are left unregistered for this
            // resume.
            if (mcpVars.EQSetPresetError > 0) {
                super.onResume();
                onEQClick(null);
            } else if (mcpVars.tokill) {
                super.onResume();
                if (this instanceof MainActivity) {
                    mcpVars.tokill = false;
                }
                finish();
            } else {

                // The registered flags stop a receiver from being registered twice. onPause and
                // onDestroy only unregister when the matching flag is set, which avoids an
                // IllegalArgumentException for a receiver that was never registered.
                if (!mBufferBroadcastIsRegistered) {
                    registerReceiver(broadcastBufferReceiver, new IntentFilter(
                            "com.belnolio.mycloudplayer.broadcastbuffer"));
                    mBufferBroadcastIsRegistered = true;
                }
                if (!mBroadcastIsRegistered) {
                    registerReceiver(broadcastReceiver, new IntentFilter(
                            "com.belnolio.mycloudplayer.seekprogress"));
                    mBroadcastIsRegistered = true;

                }

                // The drag-sort controller is rebuilt only when another screen has asked for it
                // through toRebind. The flag is cleared afterwards so the rebuild happens once.
                if (mcpVars.toRebind && mDslv != null) {
                    mController = buildController(mDslv);
                    mDslv.setFloatViewManager(mController);
                    mDslv.setOnTouchListener(mController);
                    mcpVars.toRebind = false;

                }

                setCurrentPlaylist();

                mcpVars.active = true;
                Utilities.SLSInstalled = null;
                // MainActivity is excluded here, so it is left to run setupUI on its own.
                if (!(this instanceof MainActivity)) {
                    setupUI(true);
                }

                if (mcpVars.enableGPS(this)) {
                    mPlusOneAppButton.initialize(
                            "https://market.android.com/details?id=com.belnolio.mycloudplayer",
                            0);
                }

                // This gives the whole minutes left until the scheduled sleep time, truncated. For
                // example, 150000 ms remaining shows as 2.
                if (mcpVars.timerDelay > 0) {
                    long j = (mcpVars.timerSheduledTime - System.currentTimeMillis()) / 60000;
                    ((MenuItemView) findViewById(R.id.miSleepTimer))
                            .setText(String.format(getString(R.string.sleep_in), j));
                } else {
                    ((MenuItemView) findViewById(R.id.miSleepTimer))
                            .setText(R.string.sleep_timer);
                }
                if (Luser.getUser() != null) {
                    setLoggedUserUIExtras();
                }
                // super.onResume runs last in this branch, after the receivers and UI have been
                // prepared.
                super.onResume();
            }
        }


    }

    public void onBtnExitClick(View view) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent("com.belnolio.mycloudplayer.action.EXIT");
                        // Setting the package keeps this implicit service intent inside this app,
                        // which newer Android versions require for startService.
                        i.setPackage(getPackageName());
                        startService(i);
                        // Only a non-main activity sets tokill, so the activities below it finish
                        // as they resume. MainActivity just finishes itself.
                        if (!isMainActivity)
                            mcpVars.tokill = true;
                        finish();
                        break;
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener).show();

    }

    public void logFragment(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void setTitle(String t) {
        setTitle(t, true);
    }

    /**
     * ok set to false updates only the framework title and not tvTitle. Every call is still logged
     * to analytics as a fragment view with an empty id.
     */
    public void setTitle(String t, boolean ok) {
        if (ok)
            tvTitle.setText(t);
        super.setTitle(t);
        logFragment("", t);
    }

    @Override
    public void setTitle(int text) {
        super.setTitle(text);
        tvTitle.setText(text);
    }

    @Override
    public void setTitle(CharSequence text) {
        super.setTitle(text);
        tvTitle.setText(text);
    }

    public void SetPagerTabs(PagerSlidingTabStrip tabs) {
        tabsView = tabs;
        // In the flat or dark theme, the tab text is forced to white before the tinted background
        // is applied, so it stays readable.
        if (mcpVars.isFlat || isHoloDark)
            tabs.setTextColor(getResources().getColorStateList(R.color.white));
        int color = Utilities.getVibrantColor();
        tabs.setIndicatorHeight(Utilities.dpToPixel(3, this));
        tabs.setUnderlineHeight(0);
        tabs.setDividerColor(0);
        tabs.setAllCaps(true);
        setTitleBgAplha(255);
        tabs.setTextSize(Utilities.dpToPixel(14, this));
        tabs.setShouldExpand(true);
        Utilities.l("color:SetTabs:" + color);

        if (mcpVars.enableTinting)
            tabs.setBackgroundColor(color);
        // The indicator uses the vibrant color only in the light, non-flat theme. Otherwise it
        // uses a mostly opaque white (alpha 0xEE).
        tabs.setIndicatorColor((!isHoloDark && !mcpVars.isFlat) ? Utilities
                .getVibrantColor(!isHoloDark) : 0xEEFFFFFF);
    }

    public void SetPagerTabs(TabLayout tabs) {
        tabsView = tabs;
        if (mcpVars.isFlat || isHoloDark)
            tabs.setTabTextColors(getResources().getColorStateList(R.color.white));
        int color = Utilities.getVibrantColor();
        tabs.setSelectedTabIndicatorHeight(Utilities.dpToPixel(4, this));
        setTitleBgAplha(255);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        Utilities.l("color:SetTabs:" + color);

        if (mcpVars.enableTinting)
            tabs.setBackgroundColor(color);
        tabs.setSelectedTabIndicatorColor((!isHoloDark && !mcpVars.isFlat) ? Utilities
                .getVibrantColor(!isHoloDark) : 0xEEFFFFFF);
    }

    @Override
    protected void onPause() {

        if (mBufferBroadcastIsRegistered) {
            unregisterReceiver(broadcastBufferReceiver);
            mBufferBroadcastIsRegistered = false;
        }
        if (mBroadcastIsRegistered) {
            unregisterReceiver(broadcastReceiver);
            mBroadcastIsRegistered = false;
        }
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager.decrementUiCounter();
        }
        stopTrickplayTimer();

        mcpVars.active = false;
        super.onPause();
    }

    public void setupAppBackground() {
        setupAppBackground(true);
    }

    public void setupAppBackground(final boolean scroolToTrack) {
        boolean setArtworkColor = false;
        // All of this work is skipped when the current track's id matches backgroundTrackId, so
        // repeated calls for the same track change nothing.
        if (backgroundTrackId != mcpVars.getCurrentTrack().optInt("id")) {
            System.currentTimeMillis();
            try {
                if (scroolToTrack && fragment instanceof TrackInfoFragment
                        && ((TrackInfoFragment) fragment).isCurrentTrack) {
                    ((TrackInfoFragment) fragment).scrollY = 0;
                    ((TrackInfoFragment) fragment).scrollView.scrollBy(0, 1);
                    ((TrackInfoFragment) fragment).track = mcpVars.getCurrentTrack();
                    ((TrackInfoFragment) fragment).scrolled = false;
                    // getDataAsync is called only for tracks without a "type" field.
                    if (!mcpVars.getCurrentTrack().has("type"))
                        ((TrackInfoFragment) fragment).getDataAsync(
                                mcpVars.getCurrentTrack().getString("id"));
                    ((TrackInfoFragment) fragment).loadArtwork();
                    ((TrackInfoFragment) fragment).setupTrackInfo(true);
                    // The 10 ms delay lets the list and scroll view settle after the track-info
                    // layout changes, before the list selects the track and the page scrolls to
                    // the top.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDslv.setSelection(mcpVars.currentTrackNo);
                            if (fragment instanceof TrackInfoFragment
                                    && ((TrackInfoFragment) fragment).isCurrentTrack) {
                                (((TrackInfoFragment) fragment).scrollView).smoothScrollTo(0, 0);
                            }
                        }
                    }, 10);
                }

                setMiniPlayerValues();

                // With the glass effect, ArtworkBackgroundTask is expected to set the colors.
                // setArtworkColor then stops setAppColor from running here, so the colors are not
                // set twice.
                if (mcpVars.glassEnable && !mcpVars.isFlat) {
                    setArtworkColor = true;
                    new ArtworkBackgroundTask().execute();
                } else {
                    if (mcpVars.currentArtwork != null)
                        Utilities.getPalette(mcpVars.currentArtwork);
                    if (isHoloDark)
                        getWindow().setBackgroundDrawable(
                                new ColorDrawable(getResources().getColor(R.color.black)));
                    else
                        getWindow().setBackgroundDrawable(
                                new ColorDrawable(getResources().getColor(R.color.white)));
                }
            } catch (Exception e) {
                // Any failure while refreshing the track falls back to a plain black or white
                // window background that matches the theme.
                if (isHoloDark)
                    getWindow().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.black)));
                else
                    getWindow().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.white)));
                e.printStackTrace();
            }
            // The list adapter is refreshed and the current track re-selected even when the block
            // above threw an exception.
            if (mDslv != null && adapter != null) {
                adapter.notifyDataSetChanged();
                mDslv.setSelection(mcpVars.currentTrackNo);
            }

            if (!setArtworkColor)
                setAppColor();
        }
    }

    public void setAppColor() {
        // The flat theme paints every control in the same mostly opaque white over the vibrant
        // color. Each group is checked for null because not every layout inflates those views.
        if (mcpVars.isFlat) {
            setAppColor(Utilities.getVibrantColor());
            if (btnShuffle != null) {
                if (!mcpVars.isShuffle)
                    btnShuffle.setTextColor(0xEEFFFFFF);
                if (!mcpVars.isRepeat)
                    btnRepeat.setTextColor(0xEEFFFFFF);
                btnPlay.setTextColor(0xEEFFFFFF);
                btnPrev.setTextColor(0xEEFFFFFF);
                btnNext.setTextColor(0xEEFFFFFF);
                tvTrackTitleS.setTextColor(0xEEFFFFFF);
                tvTrackAuthorS.setTextColor(0xEEFFFFFF);
            }

            if (btnSavePlaylist != null) {
                btnSavePlaylist.setTextColor(0xEEFFFFFF);
                btnSharePlaylist.setTextColor(0xEEFFFFFF);
                btnClearPlaylist.setTextColor(0xEEFFFFFF);
                btnSortC.setTextColor(0xEEFFFFFF);
                ibFindC.setTextColor(0xEEFFFFFF);
            }

            if (btnSaveSet != null) {
                btnSaveSet.setTextColor(0xEEFFFFFF);
            }

            if (ibHelp != null) {
                btnSort.setTextColor(0xEEFFFFFF);
                ibHelp.setTextColor(0xEEFFFFFF);
                ibFind.setTextColor(0xEEFFFFFF);
                if (!DlnaMediaController.isConnected)
                    ibDlna.setTextColor(0xEEFFFFFF);
                else
                    ibDlna.setTextColor(Utilities.getVibrantColor(false));


                ibXBMC.setVisibility(XbmcHelper.enabled ? View.VISIBLE : View.GONE);
                ibXBMC.setTextColor(0xEEFFFFFF);

            }

            if (smBtnLoggedUser != null) {
                smBtnLoggedUser.setTextColor(0xEEFFFFFF);
                smBtnLoggedUserSub.setTextColor(0xEEFFFFFF);
            }

            tvTitle.setTextColor(0xEEFFFFFF);
            mMenu.setColor(0xEEFFFFFF);

        } else {

            setAppColor(Utilities.getVibrantColor());
        }
    }

    public void setAppColor(int color) {
        if (color != 0) {
            // This inner check can never be true here, because the enclosing block only runs when
            // color is non-zero, so the random holo color is never picked. A zero color skips
            // every step of this method.
            if (color == 0)
                color = Utilities.holoColors[new Random()
                        .nextInt(Utilities.holoColors.length)];
            if (llTitleV != null && mcpVars.enableTinting)
                llTitleV.setBackgroundColor(color);

            // check if is trackinfofragment and set actions bg too
            Fragment fr = getCurrentFragment();

            // Info fragments draw their own header backgrounds, so the title bar is made
            // transparent for them. With tinting off, the title bar is also transparent.
            if (fr instanceof TrackInfoFragment || fr instanceof UserInfoFragment || fr instanceof SetInfoFragment || !mcpVars.enableTinting) {
                if (fr instanceof TrackInfoFragment) {
                    ((TrackInfoFragment) fr).setTitleDetailsBackgrounds(color);
                }
                setTitleBgAplha(0);


            } else {
                setTitleBgAplha(255);
            }

            // With tinting off, a translucent black or white background is used, at alpha 0xC0,
            // matching the dark or light theme.
            if (llPlaybackCtrlBg != null && (mcpVars.enableTinting))
                llPlaybackCtrlBg.setBackgroundColor(color);
            else if (llPlaybackCtrl != null && !mcpVars.enableTinting)
                llPlaybackCtrlBg
                        .setBackgroundColor(mcpVars.isHoloDark ? 0xC0000000
                                : 0xC0FFFFFF);

            if (tintManager != null && mcpVars.enableTinting)
                tintManager.setTintColor(color);

            if (pbrLoading != null) {

                // In the dark or flat theme, the spinner is forced to white with SRC_ATOP. In the
                // light theme, MULTIPLY with black darkens it.
                if (mcpVars.isHoloDark || mcpVars.isFlat)
                    ((ProgressBar) ((ViewGroup) pbrLoading).getChildAt(0))
                            .getIndeterminateDrawable().setColorFilter(
                            0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                else
                    ((ProgressBar) ((ViewGroup) pbrLoading).getChildAt(0))
                            .getIndeterminateDrawable().setColorFilter(
                            0xFF000000, PorterDuff.Mode.MULTIPLY);
            }

            if (findViewById(R.id.llLengthFilter) != null) {
                if (mcpVars.enableTinting)
                    findViewById(R.id.llLengthFilter)
                            .setBackgroundColor(color);
                else
                    findViewById(R.id.llLengthFilter).setBackgroundColor(
                            mcpVars.isHoloDark ? 0xC0000000 : 0xC0FFFFFF);
            }

            // Task descriptions only exist from Lollipop onwards. Only the app name is set here,
            // with no color.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                        getString(R.string.app_name));
                setTaskDescription(taskDescription);
            }
            if (rlHeader != null && mcpVars.enableTinting)
                rlHeader.setBackgroundColor(color);

            if (tvCurrentPlaylistHeader != null && mcpVars.enableTinting)
                tvCurrentPlaylistHeader.setBackgroundColor(color);

            if (ibDlna != null) {
                if (!DlnaMediaController.isConnected)
                    ibDlna.setTextColor(getTextColor());
                else
                    ibDlna.setTextColor(Utilities
                            .getVibrantColor(!isHoloDark));


            }
            if (ibXBMC != null) {
                ibXBMC.setTextColor(getTextColor());
            }


            // The tabs view is cast to PagerSlidingTabStrip. A layout that uses another tab view
            // under this id would throw, and the exception is logged and ignored so the rest of
            // the coloring still applies.
            try {
                PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
                if (tabs != null && mcpVars.enableTinting) {
                    Utilities.l("color:AppColor:" + color);
                    tabs.setBackgroundColor(color);
                    tabs.setIndicatorColor((!isHoloDark && !mcpVars.isFlat) ? Utilities
                            .getVibrantColor(!isHoloDark) : 0xEEFFFFFF);
                    if (mcpVars.isFlat || isHoloDark)
                        tabs.setTextColor(0xEEFFFFFF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void toggleLoading(boolean b) {

        // The spinner and the play button take the same slot: exactly one of them is visible at a
        // time.
        pbrLoading.setVisibility(b ? View.VISIBLE : View.GONE);
        btnPlay.setVisibility(b ? View.GONE : View.VISIBLE);
        toggleVisualizer();
    }

    private void showPD(Intent intent) {
        // The buffering extra must be a numeric string. 1 shows the spinner, 0 and 2 hide it and
        // refresh the play/pause icon, and any other number does nothing. A missing or non-numeric
        // extra throws NumberFormatException.
        switch (Integer.parseInt(intent
                .getStringExtra("buffering"))) {
            case 1:
                toggleLoading(true);
                break;
            case 2:

                if (mcpVars.isPlaying)
                    btnPlay.setText(R.string.ic_pause);
                else
                    btnPlay.setText(R.string.ic_play);

                toggleLoading(false);
                break;
            case 0:

                toggleLoading(false);
                if (mcpVars.isPlaying)
                    btnPlay.setText(R.string.ic_pause);
                else
                    btnPlay.setText(R.string.ic_play);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        unbindDrawables(ivLoggedUser);
        if (mcpVars.imageLoader.isInited())
            mcpVars.imageLoader.clearMemoryCache();
        if (mCastManager != null) {
            // Dropping the consumer reference releases its link to this activity. It was already
            // removed from the cast manager in onPause.
            mCastConsumer = null;
        }
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        // These receivers are normally unregistered in onPause. They are checked again here in
        // case onPause left them registered.
        if (mBufferBroadcastIsRegistered) {
            unregisterReceiver(broadcastBufferReceiver);
            mBufferBroadcastIsRegistered = false;
        }
        if (mBroadcastIsRegistered) {
            unregisterReceiver(broadcastReceiver);
            mBroadcastIsRegistered = false;
        }

        mController = null;
        // Detaching the adapter breaks the link between the list and the adapter, so the activity
        // can be garbage-collected.
        if (mDslv != null)
            mDslv.setAdapter(null);
        adapter = null;
        try {
            if (mc != null) {
                mc.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    public void unbindDrawables(View view) {
        // Clearing the drawable callback drops the background's reference back to its view, which
        // lets the view be freed.
        if (view != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect in onStart and disconnect in onStop are gated by the same condition, so each
        // connect is paired with a disconnect.
        if (mcpVars.enableGPS(this) && mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mcpVars.enableGPS(this) && mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


}
