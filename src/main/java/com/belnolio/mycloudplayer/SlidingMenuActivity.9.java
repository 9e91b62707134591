package com.belnolio.mycloudplayer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.belnolio.mycloudplayer.fragmentsinfo.ConnectFragment;
import com.belnolio.mycloudplayer.fragmentsinfo.TrackInfoFragment;
import com.belnolio.mycloudplayer.upnp.DlnaMediaController;
import com.belnolio.mycloudplayer.utils.AsyncTaskListener;
import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.ScConst;
import com.belnolio.mycloudplayer.utils.UpnpActionListener;
import com.belnolio.mycloudplayer.utils.Utilities;
import com.belnolio.mycloudplayer.utils.XBMCTaskListener;
import com.belnolio.mycloudplayer.utils.mcpVars;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.json.JSONObject;

public class SlidingMenuActivity extends SlidingFragmentActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AsyncTaskListener<Boolean, String>, UpnpActionListener<Boolean, String, Integer>,
        XBMCTaskListener<Boolean, String, Integer> {

    public int REQUEST_LOGIN;
    public Fragment fragment;
    public boolean isHoloDark = false;
    public ArrayList<Device> uPnpDevices;
    private Handler mHandler;
    DlnaMediaController mc;
    int oldDeviceNumber;
    public int backgroundTrackId;
    public int ACCOUNT_CODE;
    public int AUTHORIZATION_CODE;
    int REQUEST_INVITE;
    public GoogleApiClient mGoogleApiClient;
    public VideoCastManager mCastManager;

    private void toggleVisualizer() {
    }

    public void onDlnaClick(View test) {
        if (DlnaMediaController.isConnected) {
            AlertDialog.Builder metaDataDialog = new AlertDialog.Builder(this);
            metaDataDialog.setTitle(String.format(getString(R.string.connected_to),
                    mcpVars.uPnpMc.selectedDevice.getFriendlyName()));

            metaDataDialog.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // When disconnecting, the stored device id is cleared so the app does not
                    // reconnect automatically.
                    DlnaMediaController.isConnected = false;
                    SharedPreferences.Editor editor = mcpVars.getPrefsSettings(SlidingMenuActivity.this).edit();
                    editor.putString(ScConst.upnpDeviceId, "");
                    editor.apply();
                    mcpVars.uPnpMc.stop();
                    dialog.dismiss();
                    setAppColor();
                }
            });
            AlertDialog alert = metaDataDialog.create();
            alert.show();
        } else {
            new DlnaStartTask().execute("true");
        }
    }

    public void addShowCase(View view, int titleRes, int descrRes, Animation anim, int showCaseId) {
        Point center = getViewCenter(view);
        addShowCase(center, titleRes, descrRes, anim, showCaseId);
    }

    public void addShowCase(Point center, int titleRes, int descrRes, Animation anim, final int showCaseId) {
        // Only one showcase overlay may exist at a time. The flag is set once the overlay is built
        // and cleared when OK is tapped.
        if (!mcpVars.showCaseVisible) {
            final ViewGroup rootView = (ViewGroup) findViewById(R.id.fragMain).getRootView();
            // Inflating with a parent attaches the layout to the root view and returns that root.
            // The findViewById calls below therefore search the whole window.
            final View showCaseView = LayoutInflater.from(this).inflate(R.layout.showcase, rootView);
            ((TextView) showCaseView.findViewById(R.id.tvShowCaseTitle)).setText(titleRes);
            ((TextView) showCaseView.findViewById(R.id.tvShowCaseDescr)).setText(descrRes);

            Point screenSize = getScreenSize();
            FrameLayout.LayoutParams framelayoutParams = (FrameLayout.LayoutParams) showCaseView
                    .findViewById(R.id.llContent).getLayoutParams();
            // place the text on the side of the screen away from the highlighted point
            if (center.x > screenSize.x / 2) {
                framelayoutParams.gravity = Gravity.LEFT;
            } else {
                framelayoutParams.gravity = Gravity.RIGHT;
            }
            if (center.y > screenSize.y / 2) {
                framelayoutParams.gravity |= Gravity.TOP;
            } else {
                framelayoutParams.gravity |= Gravity.BOTTOM;
            }
            showCaseView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation anim = AnimationUtils.loadAnimation(SlidingMenuActivity.this,
                            R.anim.out_animation_down_d);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The overlay is removed only after the exit animation ends. Removing
                            // it in onClick would cut the animation short.
                            rootView.removeView((View) showCaseView.findViewById(R.id.ivBackground).getParent());
                        }
                    });
                    anim.setDuration(200L);
                    ((View) showCaseView.findViewById(R.id.ivBackground).getParent()).startAnimation(anim);
                    // The flag is cleared and the showcase is marked viewed right away, before the
                    // exit animation finishes.
                    mcpVars.showCaseVisible = false;
                    mcpVars.showCaseViewed(showCaseId);
                }
            });
            showCaseView.findViewById(R.id.llContent).setLayoutParams(framelayoutParams);
            mcpVars.showCaseVisible = true;
            // Without an animation, a dimmed bitmap with a cleared circle highlights the point.
            // With one, a plain dim background is used and the hand image is padded so its
            // top-left sits at the centre point.
            if (anim == null) {
                ((ImageView) showCaseView.findViewById(R.id.ivBackground)).setImageBitmap(holeBitmap(center));
            } else {
                showCaseView.findViewById(R.id.ivBackground).setBackgroundColor(0xdd000000);
                showCaseView.findViewById(R.id.ivHand).setVisibility(View.VISIBLE);
                showCaseView.findViewById(R.id.ivHand).setPadding(center.x, center.y, 0, 0);
                // A repeat count of 2 plays the hand animation three times in total.
                anim.setRepeatCount(2);
                showCaseView.findViewById(R.id.ivHand).startAnimation(anim);
            }
            Animation a = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
            a.setDuration(500L);
            ((View) showCaseView.findViewById(R.id.ivBackground).getParent()).startAnimation(a);
        }
    }

    public Point getViewCenter(View v) {
        Rect r = new Rect();
        // The point is in window coordinates, and it is (0,0) if the view is not visible at all.
        v.getGlobalVisibleRect(r);
        float x = r.centerX();
        float y = r.centerY();
        return new Point((int) x, (int) y);
    }

    private Bitmap holeBitmap(Point p) {
        return holeBitmap(p.x, p.y);
    }

    private Bitmap holeBitmap(int x, int y) {
        Bitmap bitmap;
        Point screenSize = getScreenSize();
        // A full-screen ARGB_8888 bitmap is needed because CLEAR erases pixels to transparent.
        // That transparency is what makes the hole show the UI underneath.
        bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint eraser = new Paint();
        Paint circle = new Paint();
        canvas.drawColor(0xdd000000);
        // The hole radius is 1.5 times 56dp, which is 84dp. The outer rings are drawn at 1.5 and 2
        // times that radius, which is 126dp and 168dp.
        float cr = (float) (Utilities.dpToPixel(56.0f, this) * 1.5);
        eraser.setAntiAlias(true);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The circle has to be erased before the rings are drawn. Otherwise the eraser would also
        // clear the inner ring's stroke.
        canvas.drawCircle(x, y, cr, eraser);
        circle.setStrokeWidth((float) Utilities.dpToPixel(3.0f, this));
        circle.setAntiAlias(true);
        circle.setStyle(Paint.Style.STROKE);
        circle.setColor(this.getResources().getColor(R.color.accent_material_dark));
        canvas.drawCircle(x, y, cr, circle);
        circle.setStrokeWidth((float) Utilities.dpToPixel(2.0f, this));
        // setAlpha is called after setColor because setColor resets the alpha to the colour's own
        // value.
        circle.setAlpha(200);
        canvas.drawCircle(x, y, (int) (cr * 1.5), circle);
        circle.setStrokeWidth(1);
        // The colour is set again because setColor replaces the alpha lowered above, and alpha 100
        // is then applied on top.
        circle.setColor(this.getResources().getColor(R.color.accent_material_dark));
        circle.setAlpha(100);
        canvas.drawCircle(x, y, cr * 2.0f, circle);
        return bitmap;
    }

    public Point getScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public boolean requireWritePermissions() {
        boolean result = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when no rationale is due. When a rationale should be shown,
            // the method returns false without asking, and the caller must handle that.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request code 1 ties this request to the write-permission branch of
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        1);
            }
        } else
            result = true;
        return result;
    }

    public boolean requireAccountsPermissions() {
        boolean result = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                // Request code 3 ties this request to the accounts branch of
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.GET_ACCOUNTS },
                        3);
            }
        } else
            result = true;
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                {
                    // The grant result array can be empty if the request was interrupted, so its
                    // length is checked before reading the first entry.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Once write access is granted, the local action that needed it is rerun.
                        onLocalClick(null);
                    }
                }
                break;
            }
            case 3: {
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The account lookup is retried only if the connect screen is still the
                        // current fragment.
                        if (fragment instanceof ConnectFragment) {
                            ((ConnectFragment) fragment).getSCAccountAsync();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utilities.l("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (requestCode == REQUEST_LOGIN) {
            // A result code of 0 (RESULT_CANCELED) on login records a failure flag in the
            // settings.
            if (resultCode == 0) {
                SharedPreferences.Editor editor = mcpVars.getPrefsSettings(this).edit();
                editor.putBoolean(ScConst.gPlusAuthFailed, true);
                editor.apply();
            } else if (resultCode == Activity.RESULT_OK) {
                // After a successful login, sharing is retried with the current track through the
                // share button.
                shareTrack(findViewById(R.id.btnShare), mcpVars.getCurrentTrack());
            }
        } else if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Check how many invitations were sent.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Utilities.l(getString(R.string.sent_invitations_fmt, ids.length));
            }
        } else if (requestCode == ACCOUNT_CODE && resultCode == RESULT_OK) {
            if (fragment instanceof ConnectFragment) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Account[] accounts = ((ConnectFragment) fragment).mAccountManager
                        .getAccountsByType("com.soundcloud.android.account");
                // The connect callback fires only if the returned account name matches an account
                // of that type. Otherwise nothing happens.
                for (Account account : accounts) {
                    if (account.name.equals(accountName)) {
                        ((ConnectFragment) fragment).onSCConnect();
                        return;
                    }
                }
            }
        } else if (requestCode == AUTHORIZATION_CODE && resultCode == Activity.RESULT_OK) {
            if (fragment instanceof ConnectFragment) {
                ((ConnectFragment) fragment).onSCConnectClick(null);
            }
        }
    }

    public void shareTrack(View v, JSONObject trackJson) {
        // Modes 1, 0 and 3 all need GPS enabled and a connected API client. Mode 3 also needs app
        // invites enabled. Every other case falls back to generic sharing.
        if (mcpVars.defaultShareAction == 1 && mcpVars.enableGPS(this)
                && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            shareTrackGooglePlus(trackJson);
        } else if (mcpVars.defaultShareAction == 0 && mcpVars.enableGPS(this)
                && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Mode 0 opens the context menu on the passed view, so the view must have one
            // registered.
            v.showContextMenu();
        } else if (mcpVars.defaultShareAction == 3 && mcpVars.enableGPS(this)
                && mGoogleApiClient != null && mGoogleApiClient.isConnected() && mcpVars.enableAppInvites) {
            invite(trackJson);
        } else {
            shareTrackGeneric(trackJson);
        }
    }

    private class ArtworkBackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs off the main thread and writes shared state. The window background is set
            // only in onPostExecute, on the UI thread.
            mcpVars.currentArtworkBg = Utilities.makeAppBg(mcpVars.imageLoader
                    .loadImageSync(Sc.GetArtworkUrl(mcpVars.getCurrentTrack(), "")), getApplicationContext());
            backgroundTrackId = mcpVars.getCurrentTrack().optInt("id");
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // If no artwork bitmap was produced, a near-black or near-white colour is used
            // depending on the theme.
            if (mcpVars.currentArtworkBg != null) {
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), mcpVars.currentArtworkBg));
            } else {
                if (isHoloDark) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(15, 15, 15)));
                } else {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(240, 240, 240)));
                }
            }
            // The app colour is reapplied after every background change.
            setAppColor();
            Utilities.l("setBG");
        }
    }

    private class DlnaStartTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Reset before each run so the next device-list update treats the count as changed.
            oldDeviceNumber = -1;
            // The controller and its listener are created only once per activity. Later runs reuse
            // them and only refresh the device list.
            if (mc == null) {
                mc = new DlnaMediaController();
                try {
                    mc.start();
                    mc.addDeviceChangeListener(new DeviceChangeListener() {

                        @Override
                        public void deviceRemoved(Device dev) {
                            // Devices are matched by UDN, not object identity, so a removal event
                            // carries a different Device instance than the one stored in the list.
                            for (int i = 0; i < uPnpDevices.size(); i++) {
                                if (uPnpDevices.get(i).getUDN().equals(dev.getUDN())) {
                                    uPnpDevices.remove(i);
                                }
                            }
                            // When the last renderer goes away, the shared controller and its
                            // selected device are cleared and the connected flag drops. The catch
                            // covers the case where uPnpMc is already null.
                            if (uPnpDevices.size() == 0) {
                                try {
                                    mcpVars.uPnpMc.selectedDevice = null;
                                    mcpVars.uPnpMc = null;
                                    DlnaMediaController.isConnected = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The stored device id is blanked on every removal, even if other
                            // renderers remain, so no device is auto-selected afterwards.
                            SharedPreferences.Editor editor = mcpVars.getPrefsSettings(SlidingMenuActivity.this).edit();
                            editor.putString(ScConst.upnpDeviceId, "");
                            editor.apply();
                            updateUpnpDevices(false);
                        }

                        @Override
                        public void deviceAdded(Device dev) {
                            Utilities.l("added:" + dev.getFriendlyName() + ":" + dev.getModelName() + ":"
                                    + dev.getDeviceType());
                            // Only devices whose type contains "mediarenderer" (case-insensitive)
                            // are kept. Other UPnP devices are logged but never listed, though the
                            // device list is still refreshed.
                            if (dev.getDeviceType().toLowerCase(Locale.getDefault()).contains("mediarenderer")) {
                                uPnpDevices.add(dev);
                            }
                            updateUpnpDevices(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A null argument and the literal "false" both mean a quiet refresh. Any other value,
            // such as the "true" passed from onDlnaClick, calls updateUpnpDevices(true).
            if (params[0] == null) {
                updateUpnpDevices(false);
            } else {
                if (!"false".equals(params[0])) {
                    updateUpnpDevices(true);
                } else {
                    updateUpnpDevices(false);
                }
            }
            return null;
        }

    }

    private class SeekbarTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mCastManager != null && mCastManager.isConnected()) {
                // The timer thread cannot touch views, so the position read and the seekbar update
                // are posted to the handler.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            int duration = (int) mCastManager.getMediaDuration();
                            // A non-positive duration means no media length is known, so no update
                            // is made.
                            if (duration > 0) {
                                try {
                                    int currentPos = (int) mCastManager.getCurrentMediaPosition();
                                    // The seekbar moves only when track info is shown for the
                                    // current track.
                                    if (fragment != null && fragment instanceof TrackInfoFragment
                                            && ((TrackInfoFragment) fragment).isCurrentTrack) {
                                        ((TrackInfoFragment) fragment).updateSeekbar(currentPos, duration, 100);
                                    }
                                } catch (Exception e) {
                                    Utilities.l("Failed to get current media position");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private class LoadUserDataTask extends AsyncTask<String, Void, String> {
        private boolean isBanned = false;

        @Override
        protected String doInBackground(String... params) {
            try {
                Luser.getFollowingsCount();
                Luser.getFollowersCount();
                Luser.getPlaylistsCount();
                // An isAdmin result of -1 marks the user as banned.
                isBanned = Luser.isAdmin() == -1 ? true : false;
                // A playlist count of -1 is treated as not yet loaded and is fetched again.
                if (Luser.playlistsCount == -1) {
                    Luser.playlistsCount = Luser.getPlaylistsCount();
                }
                // The comments count is fetched from the full user record only when the cached
                // user has no such key.
                if (Luser._user != null && !Luser._user.has("comments_count")) {
                    JSONObject user = Sc.getUser(Luser.getPermalink());
                    Luser._user.put("comments_count", user.optInt("comments_count"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            // The ban flag is written only when true. An earlier true value is never cleared here.
            if (isBanned) {
                SharedPreferences prefs = getSharedPreferences(
                        "MyCloudPlayer", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isBanned", true);
                editor.apply();
            }

            // The extra UI runs whether or not loading failed, because errors are swallowed above.
            setLoggedUserUIExtras();
        }
    }

    public class SetLoggedUserAsync extends AsyncTask<String, Void, String> {
        boolean showMenu = true;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The priority raise affects the pooled worker thread, and the raise stays in effect
            // for later tasks that run on that thread.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // params[0] must not be null. A value of "1" shows the menu and anything else hides
            // it.
            showMenu = params[0].equals("1");
            try {
                LoadUserData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }

        @Override
        protected void onPostExecute(String result) {
            setLoggedUserUI(showMenu);
        }
    }
}
