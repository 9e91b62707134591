/*
 * Shows a splash layout while a background task prepares the player's state, then opens
 * MainActivity and finishes itself. onCreate scales the splash icon and starts AsyncLoadXMLFeed.
 * Its doInBackground initialises mcpVars, restores the saved track list or falls back to a fetched
 * likes list, and clamps the current track index. onPostExecute runs on the UI thread once that
 * work ends: it tints the window with the saved accent colour and schedules startPlayer 100 ms
 * later. Preferences are read from the "MyCloudPlayer" file in both the task and startPlayer.
 */
package com.belnolio.mycloudplayer;

import outline.shared.support.helpers.DebugTrace;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.belnolio.mycloudplayer.utils.Luser;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashScreen extends  AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the task starts, so the icon animates while loading runs.
        setContent1();
        AsyncLoadXMLFeed task = new SplashScreen.AsyncLoadXMLFeed();
        task.execute();
    }

    private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            long stime = System.currentTimeMillis();
            // Runs before any track lookup below, because the later steps read and write mcpVars
            // state.
            mcpVars.initApp(getApplicationContext());
            if (Utils.checkConnectivity(SplashScreen.this)) {
                mcpVars.isProInstalled(SplashScreen.this);
            }
            Utils.getMusicPathFromPrefs(SplashScreen.this);
            String firstTiming = "splashBG1:" + (System.currentTimeMillis() - stime);
            SharedPreferences userPrefs = getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE);
            // The admin flag defaults to 0 when it was never saved.
            Luser._isAdmin = userPrefs.getInt("isAdmin", 0);
            try {
                // Saved ids are restored only when no tracks are loaded yet. Any exception in this
                // block is swallowed, and the online fallback below can still fill the list.
                if (mcpVars.currentTracks == null || mcpVars.currentTracks.length() == 0) {
                    StringBuilder tracksIds = new StringBuilder(userPrefs.getString("currentTrackIds", "[]"));
                    // A saved array such as [{"id":"5"},{"id":"7"}] becomes "5,7," with a trailing
                    // comma. The stored default "[]" has only 2 characters, so it is passed on
                    // unchanged.
                    if (tracksIds.toString().startsWith("[") && tracksIds.length() > 4) {
                        JSONArray jta = new JSONArray(tracksIds.toString());
                        tracksIds = new StringBuilder();
                        for (int i = 0; i < jta.length(); i++) {
                            tracksIds.append(jta.optJSONObject(i).optString("id")).append(",");
                        }
                    }
                    mcpVars.setTracks(Sc.getTracksByIds(tracksIds.toString()));
                }
            } catch (Exception e) {}
            JSONObject currentTrack = mcpVars.getCurrentTrack();
            DebugTrace.newBuilder("splashBG2:").append(System.currentTimeMillis() - stime).toString();
            mcpVars.GetDownloadedTracks();
            // Likes are fetched only when online and either no tracks were restored or the current
            // track has no "user" field. The new list is saved so the next launch can restore it.
            if (mcpVars.isOnline && (mcpVars.getTracks().length() == 0 || !currentTrack.has("user"))) {
                try {
                    JSONArray likesJArray;
                    likesJArray = Sc.getLikesJson("10000001", 0);
                    JSONArray newlikesJArray = Sc.removeNonStreamableTracksJArray(likesJArray);
                    mcpVars.setTracks(newlikesJArray);
                    mcpVars.saveCurrentStateAndIds(SplashScreen.this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DebugTrace.newBuilder("splashBG3:").append(System.currentTimeMillis() - stime).toString();
            // Resets an index that points past the list. For example, with 3 tracks and
            // currentTrackNo 3, the check 3 < 4 holds and the index becomes 0. An empty list
            // always resets it.
            if (mcpVars.getTracks().length() < mcpVars.currentTrackNo + 1) {
                mcpVars.currentTrackNo = 0;
            }
            DebugTrace.newBuilder("splashBG:").append(System.currentTimeMillis() - stime).toString();
            // The result string is ignored by onPostExecute.
            return "0";
        }

        @Override
        public void onPostExecute(String result) {
            // A stored accentColor of 0 means none was saved, so the window keeps its theme
            // background.
            int accentColor = mcpVars.getPrefsSettings(SplashScreen.this).getInt("accentColor", 0);
            if (accentColor != 0) {
                getWindow().setBackgroundDrawable(new ColorDrawable(accentColor));
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startPlayer();
                }
            }, 100);
        }
    }

    private void setContent1() {
        setContentView(R.layout.splashscreen);
        View icon = findViewById(R.id.ivSplash);
        scaleView(icon, 0.7f, 1.f);
    }

    /**
     * Reveals a view from its centre, using a circular reveal on Lollipop and later and a 2-second
     * fade-in below that.
     */
    private void showAnim(View viewRoot) {
        try {
            viewRoot.setVisibility(View.VISIBLE);
            int cx = (viewRoot.getLeft() + viewRoot.getRight()) / 2;
            int cy = (viewRoot.getTop() + viewRoot.getBottom()) / 2;
            // The radius reaches the farthest corner. For a 200x100 view at the origin, cx = 100
            // and cy = 50, so the radius is hypot(100, 50), about 111.8.
            float finalRadius = (float) Math.hypot(Math.max(cx, viewRoot.getWidth() - cx), Math.max(cy, viewRoot.getHeight() - cy));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, 0, finalRadius);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setDuration(2000);
                anim.start();
            } else {
                Animation fadeIn = AnimationUtils.loadAnimation(SplashScreen.this, android.R.anim.fade_in);
                fadeIn.setDuration(2000);
                viewRoot.startAnimation(fadeIn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scaleView(View v, float startScale, float endScale) {
        // Below Lollipop the icon is left unscaled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Animation anim = new ScaleAnimation(
                startScale, endScale, startScale, endScale, // Start and end values for the X and Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(3000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(anim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startPlayer() {
        final Intent intent;
        intent = new Intent(SplashScreen.this, MainActivity.class);
        // initApp is called again here on the UI thread, after the background call.
        mcpVars.initApp(getApplicationContext());
        mcpVars.incrementAdShowCounter(getSharedPreferences("MyCloudPlayer", Context.MODE_PRIVATE));
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity instead of
        // stacking a new one on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_zoom_in_animation, R.anim.hold);
        // Finishing the splash means Back from MainActivity does not return here.
        supportFinishAfterTransition();
    }
}
