package com.belnolio.mycloudplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.balysv.materialmenu.MaterialMenuView;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belnolio.mycloudplayer.adapters.UpnpAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.ChartsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsFragment;
import com.belnolio.mycloudplayer.fragmentsdata.CommentsUserFragment;
import com.belnolio.mycloudplayer.upnp.DlnaMediaController;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.ScConst;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.UpnpRCP;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AnimatedLinearLayoutView;
import com.belnolio.mycloudplayer.views.AnimatedRelativeLayoutView;
import com.belnolio.mycloudplayer.views.IconTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.json.JSONObject;

/**
 * Main activity behind the sliding menu. It builds the content fragments, shows and hides the
 * title bar and playback controls, and finds UPnP renderers to connect to.
 */
public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener,com.google.android.gms.common.api.c.b,com.google.android.gms.common.api.c.c_2,AsyncTaskListener<Boolean, String>,UpnpActionListener<Boolean, String, Integer>,XBMCTaskListener<Boolean, String, Integer> {

    private boolean ctrlsVisible;
    private boolean canHide;
    private Handler mHandler;

    /**
     * When username is null the title is the user's own charts. Otherwise the charts title is
     * prefixed with that name.
     */
    public Fragment getChartsFragment(String permalink,String username) {
        Bundle bundle = new Bundle();
        bundle.putString("title",username!=null?username+" "+getString(R.string.charts):getString(R.string.my_charts));
        bundle.putString("permalink", permalink);
        bundle.putString("username", username);
        Fragment f = new ChartsFragment();
        f.setArguments(bundle);
        return f;
    }
    /**
     * The permalink argument is stored under "trackid" and username under "count", which are the
     * keys CommentsFragment receives.
     */
    public Fragment getCommentsFragment(String title,String permalink,String username) {
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("trackid",permalink);
        bundle.putString("count", username);
        Fragment f = new CommentsFragment();
        f.setArguments(bundle);
        return f;
    }
    /**
     * Replaces any arguments f already has with a bundle that holds only the title.
     */
    public Fragment getFragmentWithTitle(Fragment f,int resTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(resTitle));
        f.setArguments(bundle);
        return f;
    }
    private Fragment getFragmentWithTitle(Fragment f,String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        f.setArguments(bundle);
        return f;
    }
    public Fragment getCommentsUserFragment(String userid) {
        Bundle bundle = new Bundle();
        bundle.putString("value",userid);
        Fragment f = new CommentsUserFragment();
        f.setArguments(bundle);
        return f;
    }
    public Fragment fragment;

    public Fragment getCurrentFragment() {
        return getCurrentFragment(false);
    }
    /**
     * The visible fragment is cached in the fragment field and the fragment list is only scanned
     * when nothing is cached or reload is true. When several fragments report a visible hint, the
     * last one in the list wins. Returns null when the manager has no fragment list, and keeps the
     * old cache if no fragment is visible.
     */
    public Fragment getCurrentFragment(boolean reload) {
        if (fragment==null || reload) {
            List<Fragment> fList = getSupportFragmentManager().getFragments();
            if (fList==null) return null;
            for (Fragment f:fList) {
                if (f!=null && f.getUserVisibleHint()) {
                    fragment = f;
                }
            }
        }
        return fragment;
    }

    public ImageView ivLoggedUser;
    public TextView btnSaveSet;
    public void btnShoponClick(View v)  {
        shopTrack(mcpVars.getCurrentTrack());
    }
    /**
     * Opens the track's purchase_url in a viewer. A missing url becomes an empty Uri, and a null
     * pck or the lack of any app to handle the intent ends in the catch block, which shows a toast
     * instead of crashing.
     */
    public void shopTrack(JSONObject pck) {
        try {
            Uri uri = Uri.parse(pck.optString("purchase_url",""));
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Couldn't go to purchase url.",Toast.LENGTH_LONG).show();
        }
    }
    public void hideControls(final boolean hide)  {
        hideControls(hide, false, false);
    }
    /**
     * Same as the three-argument form, but run on mHandler after delay milliseconds. mHandler must
     * be set before this is called.
     */
    public void hideControls(final boolean hide,final boolean force,final boolean withTitle,int delay)  {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls(hide, force, withTitle);
            }
        },delay);
    }
    /**
     * Toggles the playback controls, and the title bar when withTitle is set. Nothing happens when
     * controls are pinned by alwaysShowControls. Otherwise canHide must be true, or force must
     * override it.
     */
    public void hideControls(boolean hide,boolean force,boolean withTitle)  {
        if( !mcpVars.alwaysShowControls && (canHide || force) ) {
            if (hide && ctrlsVisible){
                // Blocks further toggles for 500 ms so the show and hide animations cannot restart
                // each other. Passing force bypasses this lock.
                canHide = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canHide = true;
                    }
                }, 500);
                if (llPlaybackCtrl!=null) llPlaybackCtrl.hide();
                if (withTitle && llTitleV!=null) {
                    if (tabsView!=null) moveView(tabsView,true);
                    llTitleV.hide();
                }
                ctrlsVisible = false;
                // When no track is current, the playback buttons are removed 400 ms later, just
                // before the 500 ms lock ends.
                if(!isCurrentTrack()) mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlaybackControlBtns(false);
                    }
                },400);
            } else
            if (!hide && !ctrlsVisible){
                canHide = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canHide = true;
                    }
                }, 500);
                if (withTitle && llTitleV!=null) {
                    if (tabsView!=null) moveView(tabsView,false);
                    llTitleV.show();
                }
                // Unlike the hide branch, this branch has no null check, so initUI must have run
                // first.
                llPlaybackCtrl.show();
                ctrlsVisible = true;
            } else
            if (hide && withTitle && llTitleV!=null)  {
                if (tabsView!=null) moveView(tabsView,true);
                llTitleV.hide();
                ctrlsVisible = false;
            } else
            if (!hide && withTitle && llTitleV!=null) {
                if (tabsView!=null) moveView(tabsView,false);
                llTitleV.show();
                ctrlsVisible = true;
            }
        }
    }
    public boolean isTabsUp;
    /**
     * Slides the tab strip to sit under the title bar or take its place. The isTabsUp guard makes
     * repeated calls with the same hide value do nothing, so the margin is never applied twice.
     * For example, with actionBarHeight 56, hiding sets the top margin to 0 and animates from 56
     * px down to 0. Showing sets the margin to 56 and starts 56 px higher, so the view moves
     * without jumping.
     */
    public void moveView(View v,boolean hide) {
        if (isTabsUp==hide || v==null) return;
        final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                v.getLayoutParams());
        params.setMargins(0, hide?0:actionBarHeight, 0, 0);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params);
        v.setLayoutParams(layoutParams);
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, hide?actionBarHeight:-actionBarHeight,
                Animation.ABSOLUTE, 0);
        animation.setInterpolator(hide?new DecelerateInterpolator():new AccelerateInterpolator());
        animation.setDuration(200);
        v.startAnimation(animation);
        // Flipped rather than set to hide. This relies on the guard above, which returns when the
        // two already match.
        isTabsUp = !isTabsUp;
    }
    public boolean isSearchUp;
    private Animation in;
    private Animation out;
    /**
     * Shows or hides the view with the up-sliding animations. The isSearchUp guard ignores calls
     * that would not change its state.
     */
    public void moveViewFrame(View v,boolean hide) {
        if (isSearchUp==hide || v==null) return;
        if (out==null) out = AnimationUtils.loadAnimation(this, R.anim.out_animation_up_ab);
        if (in==null) in = AnimationUtils.loadAnimation(this, R.anim.in_animation_up);
        if (hide) {
            Utilities.hide(v, AnimationUtils.loadAnimation(this, R.anim.out_animation_up_ab));
        } else {
            Utilities.show(v, AnimationUtils.loadAnimation(this, R.anim.in_animation_up));
        }
        isSearchUp = !isSearchUp;
    }
    /**
     * alpha follows Drawable.setAlpha, from 0 (transparent) to 255 (opaque). It only applies when
     * tinting is enabled and the title bar has a background.
     */
    public void setTitleBgAplha(int alpha) {
        if (llTitleV!=null && llTitleV.getBackground()!=null && mcpVars.enableTinting)
            llTitleV.getBackground().setAlpha(alpha);
    }
    public ArrayList<Device> uPnpDevices;
    public Dialog uPnpDialog;
    int oldDeviceNumber;
    UpnpAdapter uPnpAdapter;
    DlnaMediaController mc;
    /**
     * The UI work below is posted through runOnUiThread, so this can run on a non-UI thread. When
     * shw is true the picker dialog is shown.
     */
    private void updateUpnpDevices(final boolean shw) {
        DeviceList dl = mc.getDeviceList();
        // The renderer list is built only once, the first time this runs. Later calls reuse it and
        // do not rescan dl. Only devices whose type contains "mediarenderer", ignoring case, are
        // kept.
        if (uPnpDevices==null) {
            uPnpDevices = new ArrayList<Device>();
            int s = dl.size();
            if (s>0) {
                for (int i=0;i<s;i++) {
                    Device d = dl.getDevice(i);
                    if (d.getDeviceType().toLowerCase(Locale.getDefault()).contains("mediarenderer")) uPnpDevices.add(d);
                }
            }
        }
        // reconnect to the renderer saved in the settings
        String sel = mcpVars.getPrefsSettings(this).getString(ScConst.upnpDeviceId, "");
        // The saved UDN is matched against every device in dl, not just the filtered renderers. An
        // empty saved id skips the reconnect.
        if (sel.length()>0 && dl.size()>0) {
            for (int i=0;i<dl.size();i++) {
                final Device d = dl.getDevice(i);
                if (d.getUDN().equals(sel)) {
                    // Connection state is set on the UI thread, the same way as a manual pick in
                    // the dialog. Actions 8 and 9 are sent on every match, even when already
                    // connected.
                    if (!DlnaMediaController.isConnected) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mcpVars.uPnpMc = mc;
                                mcpVars.uPnpMc.selectedDevice = d;
                                DlnaMediaController.isConnected = true;
                                ibDlna.setTextColor(Utilities.getVibrantColor(isHoloDark || mcpVars.isFlat));
                                new UpnpRCP(SlidingMenuActivity.this).execute("5");
                                Intent intent = new Intent("com.belnolio.mycloudplayer.action.EXIT");
                                intent.setPackage(getPackageName());
                                startService(intent);
                            }
                        });
                    }
                    new UpnpRCP(this).execute("8");
                    new UpnpRCP(this).execute("9");
                }
            }
        }
        // The dialog is only created or refreshed when the renderer count has changed.
        // oldDeviceNumber starts at 0, so with no renderers found the first call touches no
        // dialog.
        if (oldDeviceNumber!=uPnpDevices.size()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built once and only while nothing is connected. Later calls
                    // only refresh its list.
                    if (uPnpDialog == null && !DlnaMediaController.isConnected) {
                        uPnpAdapter = new UpnpAdapter(SlidingMenuActivity.this, uPnpDevices);
                        uPnpDialog = new Dialog(SlidingMenuActivity.this);
                        uPnpDialog.setTitle(R.string.select_upnp_receiver);
                        View v = getLayoutInflater().inflate(R.layout.list_dialog, null);
                        ListView lv = (ListView) v.findViewById(R.id.lvList);
                        lv.setAdapter(uPnpAdapter);

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                mcpVars.uPnpMc = mc;
                                mcpVars.uPnpMc.selectedDevice = uPnpAdapter.data.get(position);
                                DlnaMediaController.isConnected = true;
                                uPnpDialog.dismiss();
                                ibDlna.setTextColor(Utilities.getVibrantColor(!isHoloDark && !mcpVars.isFlat));
                                // The chosen device's UDN is saved so the reconnect step above can
                                // restore it on a later scan.
                                SharedPreferences.Editor editor = mcpVars.getPrefsSettings(SlidingMenuActivity.this).edit();
                                editor.putString(ScConst.upnpDeviceId, mcpVars.uPnpMc.selectedDevice.getUDN());
                                editor.apply();
                                new UpnpRCP(SlidingMenuActivity.this).execute("5");
                                Intent intent = new Intent("com.belnolio.mycloudplayer.action.EXIT");
                                intent.setPackage(getPackageName());
                                startService(intent);
                            }
                        });

                        uPnpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Closing the picker stops the controller, whether or not a device
                                // was picked.
                                mc.stop();
                            }
                        });

                        Utilities.l("count0:" + uPnpAdapter.getCount());
                        uPnpDialog.setContentView(v);
                        if (shw) {
                            if (!uPnpDialog.isShowing()) uPnpDialog.show();
                        }

                        // With no renderers, the message view replaces the empty list.
                        if (uPnpAdapter.getCount() == 0) {
                            uPnpDialog.findViewById(R.id.tvMsg).setVisibility(View.VISIBLE);
                            uPnpDialog.findViewById(R.id.lvList).setVisibility(View.GONE);
                        }
                    } else if (uPnpDialog != null) {
                        if (uPnpDialog.isShowing()) {
                            Utilities.l("count:" + uPnpAdapter.getCount());
                            uPnpAdapter.data = uPnpDevices;
                            uPnpAdapter.notifyDataSetChanged();

                            if (uPnpAdapter.getCount() > 0) {
                                uPnpDialog.findViewById(R.id.tvMsg).setVisibility(View.GONE);
                                uPnpDialog.findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                            } else {
                                uPnpDialog.findViewById(R.id.tvMsg).setVisibility(View.VISIBLE);
                                uPnpDialog.findViewById(R.id.lvList).setVisibility(View.GONE);
                            }
                        }
                        if (shw) {
                            if (!uPnpDialog.isShowing()) uPnpDialog.show();
                        }
                    }
                    oldDeviceNumber = uPnpDevices.size();
                }
            });
        }
    }
    /**
     * Results for UPnP actions. start is true when an action begins and false when its result
     * arrives.
     */
    @Override
    public void onUpnpActionCallBack(Boolean start, String message, Integer action) {
        Utilities.l(start+":"+message+":"+action);
        // action 5 reports the volume, action 8 the status
        if (!start && action==5){
            // The message must be a decimal integer, because Integer.parseInt throws
            // NumberFormatException on anything else.
            XbmcHelper.volume = Integer.parseInt(message);
        } else if (!start && action==8){
            Utilities.l("getStatus:" + message);
        }
    }

    public View pbrLoading,llWaveform;
    public TextView tvTrackTitleS,tvTrackAuthorS;
    public TextView tvTitle;
    public ImageView ivThumbS;
    private View llTrackTitleS;
    public AnimatedLinearLayoutView llTitleV;
    private AnimatedRelativeLayoutView llPlaybackCtrl;
    public View llPlaybackCtrlBg;
    public IconTextView btnPlay,btnNext,btnPrev,btnRepeat,btnShuffle;
    public LinearLayout llLogged;
    public LinearLayout menuWrapper;
    private LinearLayout tvCurrentPlaylistHeader;
    private LinearLayout llLoggedHeader;
    private View rlHeader;
    private ScrollView svMenu;
    public MaterialMenuView mMenu;
    public TextView btnSort,ibHelp,ibFind, ibDlna, ibXBMC;
    private TextView ibFindC,btnSortC;
    private TextView smBtnLoggedUser, smBtnLoggedUserSub;
    private TextView btnSavePlaylist;
    private TextView btnClearPlaylist;
    private TextView btnSharePlaylist;

    public int actionBarHeight;

    public boolean isHoloDark;
    public View tabsView;
    private LinearLayout llCheckConnect;

    /**
     * Must run after the content view is set, because every field here comes from findViewById.
     * Play, shuffle and repeat are styled from the current mcpVars state, so the controls match
     * playback when the activity is rebuilt.
     */
    public void initUI() {
        llWaveform = findViewById(R.id.incWaveform);
        btnPlay = (IconTextView) findViewById(R.id.btnPlay);
        btnPrev = (IconTextView) findViewById(R.id.btnPrevious);
        btnNext = (IconTextView) findViewById(R.id.btnNext);
        btnRepeat = (IconTextView) findViewById(R.id.btnRepeat);
        btnShuffle = (IconTextView) findViewById(R.id.btnShuffle);
        pbrLoading = findViewById(R.id.pbrLoading);
        ivThumbS = (ImageView) findViewById(R.id.ivThumbS);
        tvTrackTitleS = (TextView) findViewById(R.id.tvTrackTitleS);
        tvTrackAuthorS = (TextView) findViewById(R.id.tvTrackAuthorS);
        llTrackTitleS = findViewById(R.id.llTrackTitleS);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        int TEXT_COLOR = getTextColor();
        btnPlay.setTextColor(TEXT_COLOR);
        btnPrev.setTextColor(TEXT_COLOR);
        btnNext.setTextColor(TEXT_COLOR);
        mMenu = (MaterialMenuView) findViewById(R.id.mMenu);
        llTitleV = (AnimatedLinearLayoutView) findViewById(R.id.llTitleV);
        llTitleV.overrideDefaultInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_animation_up_no_alpha));
        llTitleV.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_animation_up_ab));
        llPlaybackCtrl = (AnimatedRelativeLayoutView) findViewById(R.id.llPlaybackCtrl);
        llPlaybackCtrl.overrideDefaultInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_animation_down));
        llPlaybackCtrl.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_animation_down_d));
        llPlaybackCtrlBg = findViewById(R.id.llPlaybackCtrlBg);
        svMenu = (ScrollView) findViewById(R.id.svMenu);
        rlHeader = findViewById(R.id.rlHeader);
        tvCurrentPlaylistHeader = (LinearLayout) findViewById(R.id.tvCurrentPlaylistHeader);
        llLogged = (LinearLayout)findViewById(R.id.llLogged);
        llLoggedHeader = (LinearLayout)findViewById(R.id.llLoggedHeader);
        menuWrapper = (LinearLayout)findViewById(R.id.menuWrapper);
        llCheckConnect = (LinearLayout)findViewById(R.id.llCheckConnect);
        ivLoggedUser = (ImageView) findViewById(R.id.smImgLoggedUser2);
        btnSavePlaylist = (TextView) findViewById(R.id.btnSavePlaylist);
        btnSortC = (TextView) findViewById(R.id.btnSortC);
        btnClearPlaylist = (TextView)findViewById(R.id.btnClearPlaylist);
        btnSharePlaylist = (TextView)findViewById(R.id.btnSharePlaylist);
        ibFindC = (TextView)findViewById(R.id.ibFindC);
        smBtnLoggedUser = (TextView)findViewById(R.id.smBtnLoggedUser);
        smBtnLoggedUserSub = (TextView)findViewById(R.id.smBtnLoggedUserSub);
        btnSort = (TextView)findViewById(R.id.btnSort);
        ibHelp = (TextView)findViewById(R.id.ibHelp);
        ibFind = (TextView)findViewById(R.id.ibFind);
        btnSaveSet = (TextView)findViewById(R.id.btnSaveSet);
        ibDlna = (TextView)findViewById(R.id.ibDlna);
        ibXBMC = (TextView)findViewById(R.id.ibXBMC);
        if (mcpVars.isPlaying) btnPlay.setText(R.string.ic_pause);
        else btnPlay.setText(R.string.ic_play);
        if (mcpVars.isShuffle)
            btnShuffle.setTextColor(Utilities.getFullVibrantColor(!isHoloDark && !mcpVars.isFlat));
        if (mcpVars.isRepeat)
            btnRepeat.setTextColor(Utilities.getFullVibrantColor(!isHoloDark && !mcpVars.isFlat));
    }

}
