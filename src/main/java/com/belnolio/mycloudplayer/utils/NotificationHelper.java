/*
 * Builds and keeps up to date the playback notification of the player service, and keeps that
 * service in the foreground while the notification is shown. buildNotification fills a collapsed
 * RemoteViews layout and, on API 16+, an expanded one with title, subtitle, artwork and button
 * intents. It builds the Notification and calls startForeground. updatePlayState and
 * updateFavState then change those stored views in place and post the same Notification again
 * under one id. Both return early until buildNotification has run, and again after
 * killNotification clears mNotification.
 */
package com.belnolio.mycloudplayer.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.belnolio.mycloudplayer.MainActivity;
import com.belnolio.mycloudplayer.MyCloudPlayerSvc;
import com.belnolio.mycloudplayer.R;

/**
 * NewApi is suppressed for the whole class so calls such as NotificationChannel compile cleanly;
 * in buildNotification those calls sit behind SDK_INT checks.
 */
@SuppressLint("NewApi")
public class NotificationHelper {

    /**
     * One id is used for startForeground and for every notify call, so each update replaces the
     * single shown notification instead of adding a new one.
     */
    public static final int MYCLOUDPLAYER_SERVICE = 1;

    /**
     * Passed both to the builder constructor and to setChannelId, and used as the key to find an
     * existing channel.
     */
    public static final String CHANNEL_ID = "com.belnolio.mycloudplayer.MUSIC_CHANNEL_ID";

    public final MyCloudPlayerSvc mService;

    public final NotificationManager mNotificationManager;

    /**
     * Null before the first buildNotification and after killNotification; the update methods treat
     * null as "no notification is showing" and do nothing.
     */
    public Notification mNotification = null;

    /**
     * Created on the first buildNotification and reused by later builds, so the light or dark
     * layout picked then stays in use for the collapsed view.
     */
    public RemoteViews mNotificationTemplate;

    /**
     * Created again by every buildNotification on API 16+, with the layout that matches the theme
     * at that moment.
     */
    public RemoteViews mExpandedView;

    /**
     * Set true when buildNotification finds a collapsed template left by an earlier call.
     */
    public boolean isInit = false;

    public NotificationHelper(final MyCloudPlayerSvc svc) {
        mService = svc;
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Safe to call on every build: it returns early if the channel id is already registered, so
     * the name and importance are set only once.
     */
    private void createNotificationChannel() {
        NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
        //If the channel already exists then return
        if(mChannel != null)
            return;
        mChannel = new NotificationChannel(CHANNEL_ID, mService.getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription(mService.getString(R.string.app_name));
        mNotificationManager.createNotificationChannel(mChannel);
    }


    /**
     * Tapping the notification body opens MainActivity; FLAG_ACTIVITY_NEW_TASK is needed because
     * the intent starts from the service context, not from an activity.
     */
    private PendingIntent getPendingIntent() {
        final Intent nowPlayingIntent = new Intent(mService, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(mService, 0, nowPlayingIntent, 0);
    }

    /**
     * JELLY_BEAN is API 16, the first level where bigContentView and expanded layouts exist.
     */
    private boolean hasApi16() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        return false;
    }

    /**
     * The collapsed and expanded layouts share view ids, so this and initExpandedLayout fill the
     * same fields in their own view.
     */
    private void initCollapsedLayout(final String title, final String subTitle, final Bitmap bitmap) {
        mNotificationTemplate.setTextViewText(R.id.tvNotiTitle, title);
        mNotificationTemplate.setTextViewText(R.id.tvNotiSubTitle, subTitle);
        mNotificationTemplate.setImageViewBitmap(R.id.ivNotiImg, bitmap);
    }

    private void initExpandedLayout(final String title, final String subTitle, final Bitmap bitmap) {
        mExpandedView.setTextViewText(R.id.tvNotiTitle, title);
        mExpandedView.setTextViewText(R.id.tvNotiSubTitle, subTitle);
        mExpandedView.setImageViewBitmap(R.id.ivNotiImg, bitmap);
    }

    /**
     * Button codes go to retreivePlaybackActions: 1 toggle, 2 next, 3 previous, 4 stop, 5
     * favorite.
     */
    private void initExpandedPlaybackActions(final boolean isPlaying, boolean isFav) {
        mExpandedView.setOnClickPendingIntent(R.id.ivNotiToggle, retreivePlaybackActions(1));
        mExpandedView.setOnClickPendingIntent(R.id.ivNotiNext, retreivePlaybackActions(2));
        mExpandedView.setOnClickPendingIntent(R.id.ivNotiPrev, retreivePlaybackActions(3));
        mExpandedView.setOnClickPendingIntent(R.id.ivNotiStop, retreivePlaybackActions(4));
        mExpandedView.setOnClickPendingIntent(R.id.ivNotiFav, retreivePlaybackActions(5));

        // KITKAT is API 19, so the stop button is shown only on 19 and below.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            mExpandedView.setViewVisibility(R.id.ivNotiStop, View.VISIBLE);
        }

        if (isLightTheme()) {
            mExpandedView.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                    R.drawable.img_btn_pause_w : R.drawable.img_btn_play_w);
        } else {
            mExpandedView.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                    R.drawable.img_btn_pause : R.drawable.img_btn_play);
        }
        // The favorite button shows only when the user is logged in, online, and the current track
        // has no "type" key; otherwise it is GONE. A favorited track gets a tinted bitmap, and a
        // plain track gets the themed icon.
        if (Luser.isLoggedIn() && mcpVars.isOnline &&
                !mcpVars.getCurrentTrack().has("type")) {
            if (isFav) {
                mExpandedView.setImageViewBitmap(R.id.ivNotiFav, Utils.tintBitmap(
                        mService, R.drawable.img_btn_fav, mcpVars.isNotificationDark));
            } else if (isLightTheme()) {
                mExpandedView.setImageViewResource(R.id.ivNotiFav, R.drawable.img_btn_fav_w);
            } else {
                mExpandedView.setImageViewResource(R.id.ivNotiFav, R.drawable.img_btn_fav);
            }
            mExpandedView.setViewVisibility(R.id.ivNotiFav, View.VISIBLE);
        } else {
            mExpandedView.setViewVisibility(R.id.ivNotiFav, View.GONE);
        }
    }
    /**
     * Same wiring as the expanded view, but without the stop-visibility rule, and the favorite
     * button here is hidden only when the user is logged out or offline.
     */
    private void initPlaybackActions(final boolean isPlaying, final boolean isFav) {
        mNotificationTemplate.setOnClickPendingIntent(R.id.ivNotiToggle, retreivePlaybackActions(1));
        mNotificationTemplate.setOnClickPendingIntent(R.id.ivNotiNext, retreivePlaybackActions(2));
        mNotificationTemplate.setOnClickPendingIntent(R.id.ivNotiPrev, retreivePlaybackActions(3));
        mNotificationTemplate.setOnClickPendingIntent(R.id.ivNotiStop, retreivePlaybackActions(4));
        mNotificationTemplate.setOnClickPendingIntent(R.id.ivNotiFav, retreivePlaybackActions(5));

        if (isLightTheme()) {
            mNotificationTemplate.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                    R.drawable.img_btn_pause_w : R.drawable.img_btn_play_w);
        } else {
            mNotificationTemplate.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                    R.drawable.img_btn_pause : R.drawable.img_btn_play);
        }
        if (Luser.isLoggedIn() && mcpVars.isOnline) {
            if (isFav) {
                mNotificationTemplate.setImageViewBitmap(R.id.ivNotiFav, Utils.tintBitmap(
                        mService, R.drawable.img_btn_fav, mcpVars.isNotificationDark));
            } else if (isLightTheme()) {
                mNotificationTemplate.setImageViewResource(R.id.ivNotiFav, R.drawable.img_btn_fav_w);
            } else {
                mNotificationTemplate.setImageViewResource(R.id.ivNotiFav, R.drawable.img_btn_fav);
            }
            mNotificationTemplate.setViewVisibility(R.id.ivNotiFav, View.VISIBLE);
        } else {
            mNotificationTemplate.setViewVisibility(R.id.ivNotiFav, View.GONE);
        }
    }



    private boolean isLightTheme() {
        return !mcpVars.isNotificationDark;
    }

    /**
     * Builds an explicit service intent for the action matching which, with which as its request
     * code. Any value other than 1 to 5 gives null.
     */
    private PendingIntent retreivePlaybackActions(final int which) {
        PendingIntent pendingIntent;
        final ComponentName serviceName = new ComponentName(mService, MyCloudPlayerSvc.class);
        switch (which) {
            case 1:
                // Play and pause
                Intent intent = new Intent("com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(mService, 1, intent, 0);
                return pendingIntent;
            case 2:
                // Skip tracks
                intent = new Intent("com.belnolio.mycloudplayer.action.SKIP");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(mService, 2, intent, 0);
                return pendingIntent;
            case 3:
                // Previous tracks
                intent = new Intent("com.belnolio.mycloudplayer.action.PREV");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(mService, 3, intent, 0);
                return pendingIntent;
            case 4:
                // Stop and collapse the notification
                intent = new Intent("com.belnolio.mycloudplayer.action.STOP");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(mService, 4, intent, 0);
                return pendingIntent;
            case 5:
                // favorite track
                intent = new Intent("com.belnolio.mycloudplayer.action.FAVORITE");
                intent.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(mService, 5, intent, 0);
                return pendingIntent;
            default:
                break;
        }
        return null;
    }

    /**
     * Must run before the update methods have any effect. Example: if notification_big_icon_height
     * resolves to 128 px, a 640x480 bitmap is passed to the cast library's
     * scaleAndCenterCropBitmap with 128 for both sides.
     */
    public void buildNotification(final String title, final String subTitle,
                                  final Bitmap bitmap, final boolean isFav) {

        Bitmap artwork;
        int resize = mService.getResources().
                getDimensionPixelSize(R.dimen.notification_big_icon_height);
        // A missing or recycled bitmap falls back to the launcher icon, so artwork is never null
        // below.
        if (bitmap == null || bitmap.isRecycled()) {
            artwork = BitmapFactory.decodeResource(
                    mService.getResources(), R.mipmap.ic_launcher);
        } else {
            artwork = com.google.android.libraries.cast.companionlibrary.utils.Utils.scaleAndCenterCropBitmap(bitmap, resize, resize);
        }

        // The layout is chosen only when no template exists yet; on a rebuild the old template is
        // kept and isInit records that.
        if (mNotificationTemplate == null) {
            if (!isLightTheme()){
                mNotificationTemplate = new RemoteViews(mService.getPackageName(),
                        R.layout.notification_template_base);
            } else {
                mNotificationTemplate = new RemoteViews(mService.getPackageName(),
                        R.layout.notification_template_base_w);
            }
        } else {
            isInit = true;
        }
        // On Android O and later, a notification without a registered channel is not shown, so the
        // channel must exist before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Each view gets its own RGB_565 copy of the artwork; that format has no alpha channel.
        initCollapsedLayout(title, subTitle, artwork.copy(Bitmap.Config.RGB_565, true));

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                mService, CHANNEL_ID)

                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(getPendingIntent())

                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .extend(new NotificationCompat.WearableExtender()
                        .setContentIntentAvailableOffline(true))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle())
                .setCustomContentView(mNotificationTemplate)
                .setChannelId(CHANNEL_ID)

                .setDeleteIntent(retreivePlaybackActions(4))

                .setContentTitle(title)
                .setContentText(subTitle);

        // Category and lock-screen visibility were added in API 21, so they are set only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        mNotification = notificationBuilder.build();
        // Buttons and play/favorite icons are set after build() on the same template object, using
        // the playing state held in mcpVars rather than a parameter.
        initPlaybackActions(mcpVars.isPlaying, isFav);
        if (hasApi16()) {
            if (!isLightTheme()) {
                mExpandedView = new RemoteViews(mService.getPackageName(),
                        R.layout.notification_template_expanded_base);
            } else {
                mExpandedView = new RemoteViews(mService.getPackageName(),
                        R.layout.notification_template_expanded_base_w);
            }
            // Assigning flags replaces every flag the builder set, leaving only
            // FLAG_ONGOING_EVENT.
            mNotification.bigContentView = mExpandedView;
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;

        }

        if (hasApi16()) {
            // Set-up is done after bigContentView is assigned, so the view held by the
            // notification is the one being filled.
            initExpandedPlaybackActions(mcpVars.isPlaying, isFav);
            initExpandedLayout(title, subTitle, artwork.copy(Bitmap.Config.RGB_565, true));
        }
        // Posts the notification under MYCLOUDPLAYER_SERVICE and makes the service a foreground
        // service.
        mService.startForeground(MYCLOUDPLAYER_SERVICE, mNotification);

    }


    /**
     * stopForeground(true) also removes the notification. Nulling the field makes updateFavState
     * and updatePlayState do nothing until the next build.
     */
    public void killNotification() {
        mService.stopForeground(true);
        mNotification = null;
    }

    /**
     * Changes only the favorite icon and reposts. A favorite gets the tinted bitmap; otherwise the
     * themed resource is decoded to a bitmap so both cases use setImageViewBitmap.
     */
    public void updateFavState(final boolean isFavorite) {
        if (mNotification == null){
            return;
        }
        Bitmap icon;
        if (isFavorite) {
            icon = Utils.tintBitmap(mService,R.drawable.img_btn_fav, mcpVars.isNotificationDark);
        } else {
            icon = BitmapFactory.decodeResource(
                    mService.getResources(), isLightTheme() ?
                            R.drawable.img_btn_fav_w : R.drawable.img_btn_fav);
        }
        if (mNotificationTemplate != null) {
            mNotificationTemplate.setImageViewBitmap(R.id.ivNotiFav, icon);
        }
        // On API 16+ the expanded view is set by buildNotification before mNotification becomes
        // non-null here.
        if (hasApi16()) {
            mExpandedView.setImageViewBitmap(R.id.ivNotiFav, icon);
        }
        // Reposting the same Notification object pushes the changed RemoteViews to the shade.
        mNotificationManager.notify(MYCLOUDPLAYER_SERVICE, mNotification);
    }

    /**
     * Swaps the toggle icon, sets dismissal flags and foreground state to match playback.
     */
    public void updatePlayState(final boolean isPlaying) {
        if (mNotification == null || mNotificationManager == null) {
            return;
        }
        if (mNotificationTemplate != null) {
            if (isLightTheme()) {
                mNotificationTemplate.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                        R.drawable.img_btn_pause_w : R.drawable.img_btn_play_w);
            } else {
                mNotificationTemplate.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                        R.drawable.img_btn_pause : R.drawable.img_btn_play);
            }
        }
        if (hasApi16()) {
            if (isLightTheme()) {
                mExpandedView.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                        R.drawable.img_btn_pause_w : R.drawable.img_btn_play_w);
            } else {
                mExpandedView.setImageViewResource(R.id.ivNotiToggle, isPlaying ?
                        R.drawable.img_btn_pause : R.drawable.img_btn_play);
            }
        }

        // Example: on pause the flags become FLAG_AUTO_CANCEL, so the user can swipe the
        // notification away; on play they are FLAG_ONGOING_EVENT again.
        mNotification.flags = isPlaying ? Notification.FLAG_ONGOING_EVENT :
                Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(MYCLOUDPLAYER_SERVICE, mNotification);
        // On pause, stopForeground(false) leaves the service in the background but keeps the
        // notification shown. On play, startForeground puts the service back in the foreground.
        if (isPlaying) {
            mService.startForeground(MYCLOUDPLAYER_SERVICE, mNotification);
        } else {
            mService.stopForeground(false);
        }
    }
}
