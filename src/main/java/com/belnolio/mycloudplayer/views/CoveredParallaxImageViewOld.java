/*
 * Fetches a track's waveform JSON and draws every sample as a 1 px bar in one color into a
 * half-height bitmap, set as the ImageView's image, then scrolls that image sideways.
 * updateScrollPerc sets the target fraction and resets timing. onDraw moves the whole-pixel offset
 * left from lastState toward mPercent times maxMove over mDurationMs, invalidating until time
 * ends. Drawing is not zoomed; the fixed scaleX only shrinks the visible width used for maxMove.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.belnolio.mycloudplayer.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ImageView that allows one image to be underneath another, parallax effect applied.
 */
public class CoveredParallaxImageViewOld extends android.support.v7.widget.AppCompatImageView {
    public float mPercent;
    public long mStartTime;
    /**
     * maxMove treats a quarter of the view width as visible: intrinsic width 2000 and view width
     * 800 give 2000 - 200 = 1800.
     */
    public final float scaleX = 4f;

    public Interpolator interpolator;
    public long endTime;

    public static final int UNINITIALIZED_START_TIME = -1;
    public int mDurationMs = 1000;
    public Handler hScrollWaveForm;
    public boolean mIsScrolling;
    public scrollWaveform svRunnable;
    public boolean seeking = false;
    /**
     * Offset and its bound are whole pixels, so each frame truncates the computed position.
     */
    public int left = 0, maxMove = 0;
    public Rect mRect = new Rect(),mRectSrc = new Rect();
    public float lastState = 0;
    public int mColor = Color.BLUE; // default color
    public void setColor(int color)
    {
        mColor = color;
    }

    public CoveredParallaxImageViewOld(Context context) {
        super(context);
    }

    public CoveredParallaxImageViewOld(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public CoveredParallaxImageViewOld(Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bars sit on a 2 px stride, 1 px wide, in a bitmap half the height of the view with id
     * ivWaveformParallaxLoaded; a sample of 140 reaches the top and 70 reaches the middle.
     */
    private void setWaveformData(JSONObject json) {
        Paint p1 = new Paint(mColor);
        p1.setStrokeWidth(1.0f);
        p1.setColor(mColor);
        p1.setDither(false);
        p1.setStyle(Paint.Style.FILL);
        JSONArray data = json.optJSONArray("samples");
        View pi = findViewById(R.id.ivWaveformParallaxLoaded);
        int h = pi.getHeight();
        final int H = 2 * data.length();
        final Bitmap bmp = Bitmap.createBitmap(H, h / 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        for (int i = 0; i < data.length(); i++) {
            canvas.drawRect(i * 2, (h) / 2, i * 2 + 1, (h - (h * data.optInt(i)) / 140) / 2, p1);
        }
        setImageBitmap(bmp);
        mIsScrolling = true;
        invalidate();
    }

    public void loadWaveform(JSONObject track, int color) {
        mColor = color;
        // With no track a fixed URL is used; otherwise the image URL is rewritten into its JSON
        // form.
        String url = track == null ? "http://wis.sndcdn.com/755HirZhON86_m.json" : track.optString("waveform_url").replace("w1", "wis").replace(".png", ".json").replace("https:","http:");
        new AsyncHttpClient().get(getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                setWaveformData(json);
            }
        });

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsScrolling) {
            // The first frame after a restart fixes the window as now to now + mDurationMs.
            if (mStartTime == UNINITIALIZED_START_TIME) {
                mStartTime = SystemClock.uptimeMillis();
                endTime = mStartTime + mDurationMs;
            }
            long curTime = SystemClock.uptimeMillis();
            canvas.getClipBounds(mRect);
            canvas.getClipBounds(mRectSrc);
            mRectSrc.right = mRect.right / 2;

            if (curTime < endTime) {
                // After a target change during a running animation, the current offset becomes the
                // new start, once.
                if (!finished) {
                    lastState = (float) left / maxMove;
                    finished = true;
                }
                long fgTime = curTime - mStartTime;
                float theTime = (fgTime / (1f * mDurationMs));
                float xNewPosi;
                float ttms = (endTime - mStartTime) / (1f * mDurationMs);
                float uAmount = theTime / ttms;
                if (interpolator != null && seeking) {
                    float drawPosition = (mPercent - lastState) * interpolator.getInterpolation(uAmount) * ttms;
                    xNewPosi = lastState + drawPosition;
                    left = (int) (xNewPosi * maxMove);
                } else {
                    // Linear step: from lastState 0.25 to mPercent 0.75 at half time gives 0.5, so
                    // with maxMove 1800 left becomes 900.
                    float drawPosition = (mPercent - lastState) * theTime;
                    xNewPosi = lastState + drawPosition;
                    left = (int) (xNewPosi * maxMove);
                }
                canvas.translate(-left, 0);
            } else {
                // Time is up: snap to the target, translate there and stop requesting frames.
                mIsScrolling = false;
                lastState = mPercent;
                finished = true;
                left = (int)(lastState * maxMove);
                Log.d("left", new StringBuilder(":").append(left).toString());
                canvas.translate(-left, 0);

            }
        }
        super.onDraw(canvas);
        if (mIsScrolling) {
            invalidate(); // keep on drawing
        }
    }

    public boolean finished = true;
    public void setDuration(int durationMs) {
        mDurationMs = durationMs;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Non-seek updates are dropped while an animation runs. State is set before the drawable
     * check, so with no image the next draw still animates, using the old maxMove.
     */
    public void updateScrollPerc(float transPerc, boolean toChanage) {

        if (hScrollWaveForm == null) {
            hScrollWaveForm = new Handler();
        }
        if (svRunnable == null) {
            svRunnable = new scrollWaveform();
        }
        if (mIsScrolling && !toChanage) return;
        finished = !mIsScrolling;
        seeking = toChanage;

        mPercent = transPerc;
        mIsScrolling = true;
        mStartTime = UNINITIALIZED_START_TIME;

        if (getDrawable() == null)
            return;
        maxMove = (int) (getDrawable().getIntrinsicWidth() - getMeasuredWidth() / scaleX);


        // Seek redraws are posted 150 ms later, replacing any pending one.
        if (seeking) {
            hScrollWaveForm.removeCallbacks(svRunnable);
            hScrollWaveForm.postDelayed(svRunnable, 150);
        } else {
            invalidate();
        }

    }

    /**
     * Redraws the view after a scroll position was posted.
     */
    class scrollWaveform implements Runnable {
        public scrollWaveform() {
        }

        public void run() {
            invalidate();
        }
    }
}
