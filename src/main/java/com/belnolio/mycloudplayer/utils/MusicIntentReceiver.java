/*
 * Turns media-button broadcasts into start-service intents that carry playback command actions,
 * and saves a license result into shared preferences. Headset-hook presses are counted in static
 * state. The first press sends the toggle command at once, and a delayed handler message, sent
 * once the click window ends, sends skip for two presses or previous for three. Holding the play
 * or toggle key past the long-press threshold posts a message that starts the main activity once
 * per hold. Both message types are posted through acquireWakeLockAndSendMessage, so a partial wake
 * lock covers the wait, and releaseWakeLockIfHandlerIdle drops the lock once neither message type
 * is queued.
 */
package com.belnolio.mycloudplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import com.belnolio.mycloudplayer.MainActivity;

//This is used to detect a media button click
//It also is the receiver for MyCloudPro events
public class MusicIntentReceiver extends WakefulBroadcastReceiver {
    public static final String TAG = "MediaButtonReceive";
    /**
     * Shared by all receiver instances. It is created lazily on the first post and set back to
     * null when released, so the next post builds a new one.
     */
    public static PowerManager.WakeLock mWakeLock = null;
    public static final boolean DEBUG = false;

    public static final int MSG_LONGPRESS_TIMEOUT = 1;
    public static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;
    /**
     * Both values are milliseconds of KeyEvent event time. LONG_PRESS_DELAY is how long a key must
     * be held, measured from the last counted click, and DOUBLE_CLICK is the gap within which
     * headset presses are counted together.
     */
    public static final int LONG_PRESS_DELAY = 1000;
    public static final int DOUBLE_CLICK = 800;

    // Used to detect if a long press has already launched the app
    public static boolean mLaunched = false;

    /**
     * Headset presses in the current sequence. It returns to 0 after a gap of 800 ms or more, or
     * right after a third press is posted.
     */
    public static int mClickCounter = 0;
    /**
     * Event time of the last counted headset-hook press, which is also the reference point for
     * long-press detection; 0 means no press has been counted yet.
     */
    public static long mLastClickTime = 0;
    /**
     * True from a first ACTION_DOWN until the next non-down action, so any further downs in
     * between are treated as held-key repeats.
     */
    public static boolean mDown = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that runs this initializer, and
     * every message below is delivered there.
     */
    public static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                    // mLaunched keeps a long hold from opening the activity more than once; the
                    // next first press clears it.
                    if (!mLaunched) {
                        Context context = (Context)msg.obj;
                        Intent i = new Intent();
                        i.setClass(context, MainActivity.class);
                        // NEW_TASK is needed because the context here is not an Activity;
                        // CLEAR_TOP brings an existing MainActivity forward and closes activities
                        // above it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                        mLaunched = true;
                    }
                    break;

                case MSG_HEADSET_DOUBLE_CLICK_TIMEOUT:
                    // arg1 is the click count when the message was posted. For example, two
                    // presses 300 ms apart: the second press removes the first pending message and
                    // posts one with arg1 = 2, which fires 800 ms later and sends SKIP.
                    int clickCount = msg.arg1;
                    String command = null;

                    // A single click was already handled when the key went down
                    switch (clickCount) {
                        case 2:
                            command = "com.belnolio.mycloudplayer.action.SKIP";
                            break;

                        case 3:
                            command = "com.belnolio.mycloudplayer.action.PREV";
                            break;

                        // A count of 1 sends nothing here, because the first press already sent
                        // the toggle.
                        default:
                            break;
                    }

                    if (command != null) {
                        Context context = (Context)msg.obj;
                        startService(context, command);
                    }
                    break;
            }
            // Runs after either message type, so the lock is let go once nothing else is pending.
            releaseWakeLockIfHandlerIdle();
        }
    };

    /**
     * The lock is kept while either message type is still queued, because those messages still
     * need the device awake. Since the lock is not reference-counted, one release undoes all
     * earlier acquires.
     */
    public static void releaseWakeLockIfHandlerIdle() {
        if (mHandler.hasMessages(MSG_LONGPRESS_TIMEOUT)
                || mHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            return;
        }
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Reuses one shared partial wake lock across calls. Each call acquires it again with a
     * 10-second timeout and then posts the message after the given delay.
     */
    public static void acquireWakeLockAndSendMessage(Context context, Message msg, long delay) {
        if (mWakeLock == null) {
            Context appContext = context.getApplicationContext();
            PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "headset button");
            mWakeLock.setReferenceCounted(false);
        }
        // Make sure we don't indefinitely hold the wake lock under any circumstances
        mWakeLock.acquire(10000);

        mHandler.sendMessageDelayed(msg, delay);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            Utils.l("keyCode:"+event.getKeyCode());
            String command = null;
            // Headset hook and play/pause both map to the foreground toggle. Any other key leaves
            // command null, so the event is neither handled nor aborted.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    command = "com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG";
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "com.belnolio.mycloudplayer.action.STOP";
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    command = "com.belnolio.mycloudplayer.action.SKIP";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    command = "com.belnolio.mycloudplayer.action.REWIND";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "com.belnolio.mycloudplayer.action.PLAY";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    command = "com.belnolio.mycloudplayer.action.PAUSE";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG";
                    break;

                default:
                    break;
            }

            int keyAction = event.getAction();
            int keyCode = event.getKeyCode();
            long eventTime = event.getEventTime();

            if (command != null) {
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    // A down while mDown is set is a held key. For play or toggle, once more than
                    // 1000 ms have passed since mLastClickTime, a zero-delay launch message is
                    // posted. For example, last click at 5000, a repeat at 5600 does nothing, and
                    // a repeat at 6100 (1100 > 1000) launches.
                    if (mDown) {
                        if ("com.belnolio.mycloudplayer.action.TOGGLE_PLAYBACK_FG".equals(command)
                                || "com.belnolio.mycloudplayer.action.PLAY".equals(command)) {
                            if (mLastClickTime != 0 && eventTime - mLastClickTime > LONG_PRESS_DELAY) {
                                acquireWakeLockAndSendMessage(context,
                                        mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context), 0);
                            }
                        }
                    } else if (event.getRepeatCount() == 0) {
                        // Only consider the first event in a sequence, not the repeat events

                        // The service may or may not be running, but we need to send it
                        // a command
                        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // A gap of 800 ms or more starts a new sequence. For example, presses
                            // at 1000 and 1500 count 1 then 2, and a press at 2400 resets the
                            // count and counts 1.
                            if (eventTime - mLastClickTime >= DOUBLE_CLICK) {
                                mClickCounter = 0;
                            }

                            mClickCounter++;
                            // Removing the pending timeout ensures that only the latest count is
                            // delivered when the window closes.
                            mHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                            Message msg = mHandler.obtainMessage(
                                    MSG_HEADSET_DOUBLE_CLICK_TIMEOUT, mClickCounter, 0, context);

                            // The third press is sent at once with no delay, and the counter
                            // resets so that a fourth press starts a new sequence.
                            long delay = mClickCounter < 3 ? DOUBLE_CLICK : 0;
                            if (mClickCounter >= 3) {
                                mClickCounter = 0;
                            }
                            mLastClickTime = eventTime;
                            acquireWakeLockAndSendMessage(context, msg, delay);
                            // Only the first press of a sequence toggles playback; later presses
                            // act only through the delayed message.
                            if (mClickCounter == 1) {
                                startService(context, command);
                            }
                        } else {
                            // Non-headset keys send their command on every first down, with no
                            // counting.
                            startService(context, command);
                        }
                        mLaunched = false;
                        mDown = true;
                    }
                } else {
                    // Any non-down action, normally the key release, cancels a pending launch and
                    // ends the hold.
                    mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                    mDown = false;
                }
                // abortBroadcast is only allowed on ordered broadcasts; it stops lower-priority
                // receivers from also handling this button.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
                releaseWakeLockIfHandlerIdle();
            }
        }
        // License Receiver from MyCloudPro
        else if (intent.getAction().equals("com.belnolio.mycloudplayer.permission.RESPOND" )) {
            // Bundle.getInt returns 0 when the key is absent, so a missing result takes this
            // branch. Values other than 0 and 1 change nothing.
            if(intent.getExtras().getInt("licenseresult") == 0) {
                mcpVars.ProInstalled = true;
                SharedPreferences settings = context.getSharedPreferences("MyCloudPlayer", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ProInstalled", mcpVars.ProInstalled);
                editor.apply();
            }
            if(intent.getExtras().getInt("licenseresult") == 1) {
                mcpVars.ProInstalled = false;
                SharedPreferences settings = context.getSharedPreferences("MyCloudPlayer", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("ProInstalled", mcpVars.ProInstalled);
                editor.apply();
            }
        }
    }

    /**
     * The intent is matched by action within this app's own package. From API 26, which is above
     * N_MR1, it uses startForegroundService, which requires the started service to call
     * startForeground soon after starting.
     */
    public static void startService(Context context, String command) {
        Utils.l("command:" + command);
        Intent i = new Intent(command);
        i.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }
}
