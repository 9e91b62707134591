package com.belnolio.mycloudplayer.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.belnolio.mycloudplayer.MainActivity;
import com.belnolio.mycloudplayer.MyCloudPlayerSvc;
import com.belnolio.mycloudplayer.R;
import com.belnolio.mycloudplayer.utils.Sc;
import com.belnolio.mycloudplayer.utils.Utils;
import com.belnolio.mycloudplayer.utils.mcpVars;

import org.json.JSONObject;

/**
 * Common part of the home-screen widgets. The player service draws the full widget (see
 * MyCloudPlayerSvc.updateWidget); a provider draws the plain state itself so the buttons and the
 * queue work before the service runs, and hands every button/row broadcast to the service.
 */
public class AppWidgetProviderParent extends AppWidgetProvider {
    /**
     * Broadcasts with this prefix go to the service; all others to AppWidgetProvider.
     */
    static final String ACTION_PREFIX = "com.belnolio.mycloudplayer.action.";

    /** The layout of this widget family. */
    protected int getLayout() {
        return R.layout.widget;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            // Button and list-row clicks (extras such as "pos" go along).
            Intent command = new Intent(context, MyCloudPlayerSvc.class).setAction(action);
            // Carries the fill-in extras of a list-row click along to the service.
            if (intent.getExtras() != null) command.putExtras(intent.getExtras());
            try {
                context.startService(command);
            } catch (IllegalStateException e) {
                // Android 8+ with the app in the background: only a foreground start is allowed,
                // and the service goes foreground only when it plays.
                boolean plays = !action.equals(MyCloudPlayerSvc.ACTION_SHUFFLE)
                        && !action.equals(MyCloudPlayerSvc.ACTION_REPEAT)
                        && !action.equals(MyCloudPlayerSvc.ACTION_FAVORITE);
                if (plays && Build.VERSION.SDK_INT >= 26) context.startForegroundService(command);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Loads the app state that buildViews reads.
        mcpVars.initApp(context);
        for (int id : appWidgetIds) {
            manager.updateAppWidget(id, buildViews(context, id));
        }
        // A running service redraws with the current track, artwork and button states.
        if (appWidgetIds.length > 0 && isServiceRunning(context)) {
            try {
                context.startService(new Intent(context, MyCloudPlayerSvc.class).setAction(MyCloudPlayerSvc.ACTION_UPDATE_WIDGET));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private RemoteViews buildViews(Context context, int appWidgetId) {
        boolean dark = mcpVars.isWidgetDark;
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        JSONObject track = mcpVars.getCurrentTrack();
        views.setTextViewText(R.id.tvWidgetTitle, track.has("title")
                ? Sc.getTrackTitleText(track) + " - " + Sc.getUserDisplayText(track)
                : context.getString(R.string.app_name));
        views.setTextColor(R.id.tvWidgetTitle, Utils.getWidgetTextColor(dark));
        views.setInt(R.id.lvWidget, "setBackgroundColor", Utils.getWidgetBg(dark));
        views.setImageViewResource(R.id.btnPlayW, mcpVars.isPlaying
                ? (dark ? R.drawable.img_btn_pause_w : R.drawable.img_btn_pause)
                : (dark ? R.drawable.img_btn_play_w : R.drawable.img_btn_play));
        views.setImageViewResource(R.id.btnShuffleW, dark ? R.drawable.img_btn_shuffle_w : R.drawable.img_btn_shuffle);
        views.setImageViewResource(R.id.btnRepeatW, dark ? R.drawable.img_btn_repeat_w : R.drawable.img_btn_repeat);
        // Favorite is shown only in the service-drawn widget.
        views.setViewVisibility(R.id.btnFavW, android.view.View.GONE);

        views.setOnClickPendingIntent(R.id.btnShuffleW, command(context, MyCloudPlayerSvc.ACTION_SHUFFLE));
        views.setOnClickPendingIntent(R.id.btnRepeatW, command(context, MyCloudPlayerSvc.ACTION_REPEAT));
        views.setOnClickPendingIntent(R.id.btnPreviousW, command(context, MyCloudPlayerSvc.ACTION_PREV));
        views.setOnClickPendingIntent(R.id.btnPlayW, command(context, MyCloudPlayerSvc.ACTION_TOGGLE_PLAYBACK_FG));
        views.setOnClickPendingIntent(R.id.btnNextW, command(context, MyCloudPlayerSvc.ACTION_SKIP));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_image, open);
        views.setOnClickPendingIntent(R.id.tvWidgetTitle, open);

        // The queue, rows filled by WidgetFactory; the widget id in the data keeps the intents apart.
        Intent list = new Intent(context, MyWidgetService.class);
        list.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so the widget id is also put into the data URI; each
        // widget then gets its own list adapter.
        list.setData(Uri.parse(list.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.lvWidget, list);
        // Rows fill in their own extras on top of this template.
        views.setPendingIntentTemplate(R.id.lvWidget, command(context, MyCloudPlayerSvc.ACTION_SET_TRACK_NO));
        return views;
    }

    /** A broadcast of the action to this provider, which passes it on to the service. */
    private PendingIntent command(Context context, String action) {
        // Explicit to getClass(), so each subclass receives its own clicks. With request code 0
        // for all, the action keeps the PendingIntents apart, and FLAG_UPDATE_CURRENT replaces
        // older extras.
        Intent i = new Intent(context, getClass()).setAction(action);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings("deprecation")
    private static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Since Android 8 this lists only the app's own services, which is enough here.
        for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE)) {
            if (MyCloudPlayerSvc.class.getName().equals(s.service.getClassName())) return true;
        }
        return false;
    }
}
