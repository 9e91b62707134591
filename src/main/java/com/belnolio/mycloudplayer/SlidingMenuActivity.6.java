package com.belnolio.mycloudplayer;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belnolio.mycloudplayer.adapters.CurrentTrackAdapter;
import com.belnolio.mycloudplayer.fragmentsdata.AddToPlaylistFragment;
import com.belnolio.mycloudplayer.fragmentsdata.AddToSetFragment;
import com.belnolio.mycloudplayer.fragmentsdata.LocalFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.EqSetupFragment;
import com.belnolio.mycloudplayer.loaders.TrackLoader;
import com.belnolio.mycloudplayer.upnp.DlnaMediaController;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.UpnpHelper;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.XbmcHelper;
import com.belnolio.mycloudplayer.utils.mcpVars;
import com.belnolio.mycloudplayer.views.AnimatedLinearLayoutView;
import com.belnolio.mycloudplayer.views.CircledPicker;
import com.belnolio.mycloudplayer.views.IconTextView;
import com.belnolio.mycloudplayer.views.MenuItemView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main host activity: owns the sliding menu, the shown fragment, the current-track adapter and
 * cast/UPnP/XBMC hookups. Playback state is read from and written to the static fields of mcpVars,
 * so changes here affect every screen.
 */
public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AsyncTaskListener<Boolean, String>, UpnpActionListener<Boolean, String, Integer>, XBMCTaskListener<Boolean, String, Integer> {
    int REQUEST_INVITE;
    public CurrentTrackAdapter adapter;
    public GoogleApiClient mGoogleApiClient;
    public ConnectionResult gPlusResult;
    public SlidingMenu menu;
    public MediaRouteButton mMediaRouteButton;
    public VideoCastManager mCastManager;
    public Fragment fragment;
    public JSONObject currentContextTrack;
    public IconTextView btnPlay;
    public TrackLoader trackLoader;
    public AnimatedLinearLayoutView llTitleV;
    public TextView btnSort;
    private TextView btnSortC;
    private Handler mHandler;
    private boolean ccInit;
    private boolean autoStartCC;
    private VideoCastConsumer mCastConsumer;

    public void showUserInfo(final String permalink, final JSONObject user) {
        if(mcpVars.isOnline)
        {
            showFragment(getUserInfoFragment(permalink,user));
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Not every context menu carries AdapterContextMenuInfo. In that case position is -1,
        // which the list-editing cases compare against currentTrackNo.
        int position=(info!=null) ? info.position : -1;
        try {
            switch (item.getItemId()) {
                case 114: {
                    trackLoader.DownloadOriginalAsync(currentContextTrack);
                    return true;
                }
                case 55: {
                    if (currentContextTrack != null) {
                        UpnpHelper.pushTo(this,currentContextTrack);
                    }
                    return true;
                }
                case 101 : {
                    // Cache first asks the download manager to save. The track is only cached
                    // directly when that did not happen, and the isSaved result is passed negated
                    // so the two paths never both run.
                    final boolean isSaved=trackLoader.saveTrackWithDownloadManager(currentContextTrack, false);
                    trackLoader.CacheTrack(currentContextTrack, !isSaved);
                    return true;
                }
                // Same pattern as cache, but with the download flag set to true.
                case 103: {
                    final boolean isSaved=trackLoader.saveTrackWithDownloadManager(currentContextTrack, true);
                    trackLoader.DownloadTrack(currentContextTrack, !isSaved);
                    return true;
                }
                case 106: {
                    final Bundle args = new Bundle();
                    // AddToPlaylistFragment takes a JSON array of full track objects, so the
                    // single track is wrapped in brackets. AddToSetFragment below takes only the
                    // id.
                    args.putString("id", "[" + currentContextTrack.toString() + "]");
                    args.putString("title", currentContextTrack.optString("title"));
                    args.putString("img", currentContextTrack.optString("artwork_url"));
                    final Fragment fragment = new AddToPlaylistFragment();
                    fragment.setArguments(args);
                    showFragment(fragment);
                    return true;
                }

                case 116: {
                    final Bundle args = new Bundle();
                    args.putString("id", currentContextTrack.optString("id"));
                    args.putString("title", currentContextTrack.optString("title"));
                    args.putString("img", currentContextTrack.optString("artwork_url"));
                    final Fragment fragment = new AddToSetFragment();
                    fragment.setArguments(args);
                    showFragment(fragment);
                    return true;
                }
                case 111: {
                    // getJSONObject and getString throw JSONException when a key is absent. That
                    // is caught below and the item is reported as not handled.
                    final JSONObject activity = currentContextTrack.getJSONObject("activity");
                    showUserInfo(activity.getString("permalink"),null);
                    return true;
                }
                case 102: {
                    JSONObject user= currentContextTrack.getJSONObject("user");
                    showUserInfo(user.getString("permalink"),user);
                    return true;
                }
                case 115: {
                    if(mcpVars.isOnline)
                    {
                        showFragment(getTrackInfoFragment(currentContextTrack,position));
                    }
                    return true;
                }
                case 104: {
                    favoriteTrack(currentContextTrack.optString("id"));
                    return true;
                }
                case 9: {
                    repostTrack(currentContextTrack.optString("id"));
                    return true;
                }
                case 53: {
                    shareTrackGeneric(currentContextTrack);
                    return true;
                }
                // 119 and 53 both open the generic share chooser.
                case 119: {
                    shareTrackGeneric(currentContextTrack);
                    return true;
                }
                case 107: {
                    // The playing track can never be removed. Position -1 (no menu info) does not
                    // match and falls through to the delete attempt.
                    if (mcpVars.currentTrackNo == position) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_cant_remove_current_track), Toast.LENGTH_LONG).show();
                    } else if (trackLoader.deleteMp3(currentContextTrack)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_track_removed_cache), Toast.LENGTH_LONG).show();
                        // An item removed before the playing track shifts it down by one. Without
                        // the decrement currentTrackNo would point one past the playing track.
                        if (position < mcpVars.currentTrackNo) {
                            mcpVars.currentTrackNo--;
                        }
                        adapter.remove(position);
                        // The adapter list is the source for the shared track list. It is pushed
                        // back and its ids are saved so a restart restores the edited queue.
                        mcpVars.setTracks(adapter.data);
                        adapter.notifyDataSetChanged();
                        mcpVars.saveTrackIds();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_track_remove_cache_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                case 108: {
                    if (mcpVars.currentTrackNo == position) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_cant_remove_current_track), Toast.LENGTH_LONG).show();
                    } else if (trackLoader.deleteMp3Down(currentContextTrack)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_track_deleted), Toast.LENGTH_LONG).show();
                        adapter.remove(position);
                        // Same index shift as for cache removal. Here it runs after
                        // adapter.remove, which works because only positions are compared, not
                        // contents.
                        if (position < mcpVars.currentTrackNo) {
                            mcpVars.currentTrackNo--;
                        }
                        mcpVars.setTracks(adapter.data);
                        adapter.notifyDataSetChanged();
                        mcpVars.saveTrackIds();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_track_delete_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                case 110: {
                    // Move-to-next: the current index is shifted before removal so that
                    // currentTrackNo + 1 still points just after the playing track. Example:
                    // current 5, moved item at 2, current becomes 4 and the track is inserted at
                    // 5.
                    if (position < mcpVars.currentTrackNo) {
                        mcpVars.currentTrackNo--;
                    }
                    adapter.remove(position);
                    adapter.insert(currentContextTrack, mcpVars.currentTrackNo + 1);

                    mcpVars.setTracks(adapter.data);
                    // The next track changed, so any track already prepared as "next" is
                    // discarded.
                    mcpVars.isNextPrepared = false;

                    adapter.notifyDataSetChanged();
                    return true;
                }
                case 52: {
                    shareTrackGooglePlus(currentContextTrack);
                    return true;
                }
                case 54: {
                    invite(currentContextTrack);
                    return true;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    public void onLoggedUserClick(View v)
    {
        showUserInfo(Luser.getPermalink(),Luser.getUser());
    }
    public void setTimer(View v)
    {
        showSleepTimerDialog();
    }
    public void onEQClick(View v) {
        showFragment(new EqSetupFragment());

    }
    public void showSleepTimerDialog()
    {
        final View view=getLayoutInflater().inflate( R.layout.dialog_number_picker, null);
        final CircledPicker picker= (CircledPicker) view.findViewById(R.id.cpMinutes);
        picker.setColors(Utilities.getVibrantColor());
        // timerDelay is stored in milliseconds and the picker works in minutes. Example: 1,800,000
        // ms gives 30 on the picker.
        picker.setValue(mcpVars.timerDelay / 60 / 1000);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sleep_timer)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A value of 0 minutes means no timer, so the menu label goes back to its
                        // plain title.
                        mcpVars.timerDelay = (int) picker.getValue() * 1000 * 60;
                        if (mcpVars.timerDelay == 0) {
                            ((MenuItemView) findViewById(R.id.miSleepTimer)).setText(getString(R.string.sleep_timer));
                        } else {
                            ((MenuItemView) findViewById(R.id.miSleepTimer)).setText(String.format(getString(R.string.sleep_in), mcpVars.timerDelay / 60 / 1000));
                        }
                        // The service is told to re-read timerDelay. It is started explicitly with
                        // the package set, so the action only reaches this app.
                        Intent intent = new Intent("com.belnolio.mycloudplayer.action.TIMER");
                        intent.setPackage(getPackageName());
                        startService(intent);

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mcpVars.timerDelay=0;
                        ((MenuItemView) findViewById(R.id.miSleepTimer)).setText(getString(R.string.sleep_timer));
                        Intent intent = new Intent("com.belnolio.mycloudplayer.action.TIMER");
                        intent.setPackage(getPackageName());
                        startService(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setView(view);
        alertDialog.create().show();

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only a failure that has a resolution is kept, so that it can be resolved later. Other
        // failures are dropped.
        if (connectionResult.hasResolution()) {
            gPlusResult=connectionResult;
        }
    }
    @Override
    public void onConnected(Bundle bundle) {
    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    public void invite(final JSONObject track)
    {
        final Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.share_current_track))
                .setMessage(Sc.getTrackTitleText(track))
                .setDeepLink(Uri.parse("http://tracks.example/?id="+track.optString("id")))
                .setCustomImage(Uri.parse(Sc.GetArtworkUrl(track,"t500x500")))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        // REQUEST_INVITE is never assigned here, so it keeps the int default of 0, the same
        // request code used by the Google+ share.
        startActivityForResult(intent, REQUEST_INVITE);
    }
    public void shareTrackGooglePlus(final JSONObject track)
    {
        // Sharing to Google+ silently does nothing unless the API client exists and is connected.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            final Uri CALL_TO_ACTION_URL = Uri.parse("http://tracks.example/track/gPlus.aspx?id="+track.optString("id"));
            final String deepLinkId="/?id="+track.optString("id");
            PlusShare.Builder builder = new PlusShare.Builder(this);
            builder.addCallToAction("LISTEN", CALL_TO_ACTION_URL, deepLinkId);
            builder.setContentUrl(Uri.parse("http://tracks.example/track/gPlus.aspx?id="+track.optString("id")));
            builder.setContentDeepLinkId("/?id="+track.optString("id"),
                    null, null, null);
            startActivityForResult(builder.getIntent(), 0);
            if(mcpVars.enableGoogleAnalytics) {
                final Tracker t = ((mcpVars) getApplication()).getTracker();
                t.setScreenName(this.getClass().getSimpleName());
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("shared")
                        .setAction(track.optString("id"))
                        .setLabel(Luser.getId())
                        .setCustomDimension(1, track.optString("genre"))
                        .setCustomDimension(2, track.optString("duration"))
                        .setCustomDimension(3, track.has("user") ? track.optJSONObject("user").optString("id") : "")
                        .build());
            }
        }

    }
    public void shareTrackGeneric(final JSONObject track)
    {
        // Any failure, such as a missing title or id, is swallowed so that a share attempt never
        // crashes the activity.
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra(Intent.EXTRA_SUBJECT, track.getString("title"));
            String sAux = track.getString("title") + "\nhttp://tracks.example/?id=" + track.getString("id");
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, getString(R.string.share)));
            if(mcpVars.enableGoogleAnalytics)
            {
                final Tracker t=((mcpVars)getApplication()).getTracker();
                t.setScreenName(this.getClass().getSimpleName());
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("shared")
                        .setAction(track.optString("id"))
                        .setLabel(Luser.getId())
                        .setCustomDimension(1,track.optString("genre"))
                        .setCustomDimension(2,track.optString("duration"))
                        .setCustomDimension(3, track.has("user")?track.optJSONObject("user").optString("id"):"")
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("InlinedApi")
    public void setupCast()
    {
        // Casting requires both Play Services and the Chromecast setting. Otherwise nothing
        // cast-related is created and mCastManager stays null.
        if (!mcpVars.enableGPS(this) || !mcpVars.enableChromeCast)
            return;
        try {
            mCastManager =  mcpVars.getCastManager();
            Utilities.l("setupCast");
            // The route button is created once and appended to the title bar. Later calls only
            // re-register it with the cast manager.
            if (mMediaRouteButton == null) {
                LinearLayout llTitleV = (LinearLayout) findViewById(R.id.llTitleV);
                mMediaRouteButton = new MediaRouteButton(llTitleV.getContext(), null, mcpVars.isFlat?R.attr.ibCastW:R.attr.ibCast);
                mMediaRouteButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                llTitleV.addView(mMediaRouteButton,llTitleV.getChildCount());
            }
            if (mMediaRouteButton != null) {
                mCastManager.addMediaRouterButton(mMediaRouteButton);
            }
            // The consumer is built only once, so repeated setupCast calls do not create duplicate
            // callback objects.
            if(mCastConsumer==null) {
                mCastConsumer=new VideoCastConsumerImpl() {
                    @Override
                    public void onConnectivityRecovered() {
                        Toast.makeText(SlidingMenuActivity.this, R.string.connection_recovered, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onCastAvailabilityChanged(boolean castPresent) {
                        Utilities.l("castpresent:" + castPresent);
                        // The cast button is only visible while a cast device exists and a current
                        // track is loaded.
                        mMediaRouteButton.setVisibility(castPresent && isCurrentTrack() ? View.VISIBLE : View.GONE);
                        if(castPresent&&mCastManager.isConnected())
                        {
                            mcpVars.isPlaying=mCastManager.getPlaybackStatus()==MediaStatus.PLAYER_STATE_PLAYING;
                        }
                    }
                    @Override
                    public void onConnected() {
                        Utilities.l("connected:");
                        // ccInit marks a fresh connection with nothing playing. When a track was
                        // already playing locally, autoStartCC is set instead, so the metadata
                        // update below starts it remotely.
                        ccInit = true;
                        if (mcpVars.isPlaying) {
                            autoStartCC = true;
                            ccInit = false;
                            {
                                //stop local playback
                                Intent intent = new Intent("com.belnolio.mycloudplayer.action.EXIT");
                                intent.setPackage(getPackageName());
                                startService(intent);
                                if (mcpVars.getCastManager().isConnected()){
                                    intent = new Intent("com.belnolio.mycloudplayer.action.START_CASTCONSUMER");
                                    intent.setPackage(getPackageName());
                                    startService(intent);
                                }
                            }
                        }

                        // The local position is saved so remote playback can resume from where
                        // local playback stopped.
                        SharedPreferences mSettings = getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=mSettings.edit();
                        editor.putInt("currentTrackPosition", mcpVars.currentTrackPosition);
                        editor.apply();
                        if (isCurrentTrack()) {
                            mMediaRouteButton.setVisibility(View.VISIBLE);
                        }
                        mcpVars.castPlaystate=0;
                        setupUI(false);

                    }

                    @Override
                    public void onRemoteMediaPlayerStatusUpdated() {

                        Utilities.l("plstatusMain:" + mCastManager.getPlaybackStatus());
                        switch (mCastManager.getPlaybackStatus()) {
                            case MediaStatus.PLAYER_STATE_UNKNOWN:
                                break;
                            case MediaStatus.PLAYER_STATE_IDLE:
                            // Paused is treated the same as idle, so castPlaystate only ever holds
                            // IDLE or PLAYING from this switch.
                            case MediaStatus.PLAYER_STATE_PAUSED:

                                mcpVars.castPlaystate = MediaStatus.PLAYER_STATE_IDLE;
                                mcpVars.isPlaying = false;
                                toggleLoading(false);
                                btnPlay.setText(R.string.ic_play);
                                stopTrickplayTimer();
                                break;
                            case MediaStatus.PLAYER_STATE_PLAYING:
                                mcpVars.castPlaystate = MediaStatus.PLAYER_STATE_PLAYING;
                                mcpVars.isPlaying = true;
                                toggleLoading(false);
                                btnPlay.setText(R.string.ic_pause);

                                ccInit=false;
                                restartTrickplayTimer();
                                break;
                            // Buffering counts as not playing. The missing break is harmless
                            // because default only breaks.
                            case MediaStatus.PLAYER_STATE_BUFFERING:
                                mcpVars.isPlaying = false;
                                mcpVars.castPlaystate = MediaStatus.PLAYER_STATE_IDLE;
                                toggleLoading(true);
                            default:
                                break;
                        }
                        super.onRemoteMediaPlayerStatusUpdated();
                    }

                    @Override
                    public void onRemoteMediaPlayerMetadataUpdated() {
                        Utilities.l("plstatusMetadata:" );
                        mcpVars.castPlaystate = MediaStatus.PLAYER_STATE_IDLE;
                        Utilities.l("status:" + mCastManager.getPlaybackStatus()+":"+autoStartCC);
                        // Auto-start only fires when the remote player is idle after a connect
                        // that interrupted local playback.
                        if(mCastManager.getPlaybackStatus()==MediaStatus.PLAYER_STATE_IDLE&&autoStartCC)	{
                            Utilities.l("onPlayClickCC:");
                            onPlayClick(btnPlay);
                        }
                        setupUI(true);
                        super.onRemoteMediaPlayerMetadataUpdated();
                    }
                };
            }
            // Tries to resume a previous cast session, waiting up to 10 seconds as the timeout.
            mCastManager.reconnectSessionIfPossible(10);
            Utilities.l("setupCastEnd");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // While the showcase overlay is visible, Back dismisses it through its OK button instead
        // of leaving the screen.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && mcpVars.showCaseVisible) {
            try {
                findViewById(R.id.btnOk).performClick();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys are redirected to the service whenever playback goes to Chromecast, XBMC or
        // DLNA, so the remote volume changes instead of the phone's.
        if((mCastManager!=null&&mCastManager.isConnected())||
                XbmcHelper.enabled||
                DlnaMediaController.isConnected) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Intent intent = new Intent("com.belnolio.mycloudplayer.action.VOLUME_UP");
                intent.setPackage(getPackageName());
                startService(intent);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Intent intent = new Intent("com.belnolio.mycloudplayer.action.VOLUME_DOWN");
                intent.setPackage(getPackageName());
                startService(intent);
                return true;
            }
        }
        // The short delay lets the key event finish before the sort popup is opened.
        if (keyCode == KeyEvent.KEYCODE_MENU && btnSort.getVisibility()==View.VISIBLE && event.getAction() == KeyEvent.ACTION_DOWN) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnSort.performClick();
                }
            }, 100);
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The sort control in the secondary menu must be on screen before the popup is
                // anchored to it, hence the menu is shown first and the popup is posted after a
                // delay.
                if (!menu.isSecondaryMenuShowing()) {
                    menu.showSecondaryMenu();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openPopup(btnSortC);
                    }
                }, 100);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK&&fragment!=null){
                // LocalFragment gets the first chance to handle Back, for example for its own
                // navigation. Only an unhandled press reaches the superclass.
                if(fragment instanceof LocalFragment && ((LocalFragment) fragment).onBackPressed()){
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
