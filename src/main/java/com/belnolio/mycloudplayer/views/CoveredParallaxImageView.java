/*
 * Shows a track's waveform, fetched as JSON samples and drawn into a bar bitmap, scrolled sideways
 * and zoomed, with the played part tinted one color and the rest another. loadWaveform fetches the
 * samples, drawWaveform builds the bitmap, and onDraw paints it. updateScrollPerc, setValue and
 * setScale set a target fraction in mPercent and reset timing. onDraw then moves left from
 * lastState toward mPercent times maxMove over mDurationMs, invalidating itself every frame until
 * the time runs out.
 */
package com.belnolio.mycloudplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.belnolio.mycloudplayer.utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ImageView that allows one image to be underneath another, parallax effect applied.
 */
public class CoveredParallaxImageView extends android.support.v7.widget.AppCompatImageView{

    /**
     * Clip rectangle for the played part, set in onDraw after the scale and translate, so it is in
     * bitmap coordinates.
     */
    public final RectF mRect = new RectF();
    public final Rect mRectS = new Rect();
    public final Path path = new Path();
    /**
     * Bar bitmap drawn by onDraw when enablePosition is true; drawWaveform recycles and replaces
     * it whenever the height is nonzero.
     */
    public Bitmap resultBitmap;
    /**
     * Vertical zoom: the bitmap is built at height / scaleY and stretched back by canvas.scale, so
     * a 200 px tall view uses a 100 px tall bitmap.
     */
    public final int scaleY = 2;
    public final Paint paint = new Paint();
    public final Paint paintW = new Paint();
    public float mPercent;
    /**
     * Horizontal zoom used in onDraw and for the visible bitmap width (view width / scaleX) in
     * maxMove; above 2 it widens each bar from 3 to 4 px.
     */
    public float scaleX = 2;
    public int mDurationMs = 1000;
    /**
     * Uptime of the animation start; UNINITIALIZED_START_TIME makes the next onDraw restart the
     * clock.
     */
    public long mStartTime;
    public Interpolator interpolator;
    public long endTime;
    public JSONObject w;
    public int mColor, mColorLoaded,loadedTrackId=0 ;
    public Handler hScrollWaveForm;
    public scrollWaveform svRunnable;
    /**
     * Current horizontal offset in bitmap pixels: 0 shows the start of the waveform and maxMove
     * shows its end.
     */
    public float left = 0;
    public boolean seeking = false;
    /**
     * Largest offset, bitmap width minus visible bitmap width, e.g. 3600 - 1080 / 2 = 3060.
     */
    public float maxMove = 0;
    public static final int UNINITIALIZED_START_TIME = -1;
    /**
     * Sample stride: drawWaveform keeps every q-th sample, so 1800 samples with q 4 give 450 bars.
     */
    public int q = 4;
    /**
     * Fraction of maxMove that the current animation starts from.
     */
    public float lastState = 0;
    /**
     * False when a new target arrived during a running animation, telling onDraw to capture the
     * current offset as the new start.
     */
    public boolean finished = true;
    public ColorFilter filter1, filter2;
    /**
     * mIsScrolling keeps onDraw stepping and invalidating; enablePosition picks manual two-color
     * drawing over a plain image.
     */
    public boolean mIsScrolling = false,enablePosition = true;
    public float mLoaded = 1;
    /**
     * View size cached on the first animating draw and used for the played-part width.
     */
    public int mw;
    public int mh;

    public CoveredParallaxImageView(Context context) {
        super(context);
    }

    public CoveredParallaxImageView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public CoveredParallaxImageView(Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Pivot at the bottom edge, so hiding collapses the view downward and showing grows it back
     * with an overshoot.
     */
    private void animateView(boolean show) {
        setPivotY(getMeasuredHeight());
        this.animate().setDuration(1000).setInterpolator(new OvershootInterpolator()).scaleY(show?1:0);
    }

    private void drawWaveform()
    {
        // SRC_IN keeps the bitmap's alpha and turns every opaque pixel into the color, so one
        // black bar bitmap can be drawn twice in two colors.
        filter1 = new PorterDuffColorFilter(mColor,  PorterDuff.Mode.SRC_IN);
        filter2 = new PorterDuffColorFilter(mColorLoaded,  PorterDuff.Mode.SRC_IN);
        paint.setColor(Color.BLACK);
        paint.setColorFilter(null);
        paint.setStrokeWidth(1.0f);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paintW.setStrokeWidth(1.0f);
        paintW.setStyle(Paint.Style.FILL_AND_STROKE);
        JSONArray data = w.optJSONArray("samples");
        // An unmeasured view has height 0, which would give an empty bitmap, so nothing is built.
        final int h = this.getMeasuredHeight();
        if (h == 0) {
            return;
        }
        if (this.resultBitmap != null)
            this.resultBitmap.recycle();
        int wd = 3;
        if(scaleX > 2)
            wd+=1;
        // Each kept sample gets an 8 px slot, so the bitmap is 8 px wide per bar.
        final int H = ((8 * data.length()) / q);
        final Bitmap bmp = Bitmap.createBitmap(H, h / scaleY, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        final int rowHeight = (h / scaleY);
        for (int i = 0; i < data.length() / q; i++)
        {
            int startY = rowHeight;
            // A bar runs from the bottom row up to a top scaled against 140: with h 200 and scaleY
            // 2, a sample of 70 gives (200 - 100) / 2 = 50 in a 100 px bitmap, and 140 reaches 0.
            canvas.drawRect(i * 8, startY, i * 8 + wd, (h - (h * data.optInt(i * q)) / 140) / scaleY, this.paint);
        }
        // Without position display the bitmap becomes the ImageView's own image; otherwise onDraw
        // draws it manually.
        if(!enablePosition)
            setImageBitmap(bmp);
        else
            this.resultBitmap = bmp;
        // Starts the scroll so the new bitmap settles at the current mPercent.
        mIsScrolling = true;
        invalidate();
        animateView(true);
    }

    private void setWaveformData(JSONObject json) {
        w = json;
        drawWaveform();
    }

    /**
     * A track whose id is already loaded is only revealed again; a new id hides the view, stores
     * the colors and zoom, and fetches the samples.
     */
    public void loadWaveform(JSONObject track, int color,int mColorLoaded, float scaleX) {
        if(loadedTrackId ==  track.optInt("id"))
        {
            animateView(true);
            return;
        }
        animateView(false);
        mColor = color;
        this.mColorLoaded = mColorLoaded;
        this.scaleX = scaleX;
        q =  4;
        this.loadedTrackId = track.optInt("id");
        // Local copy lets the callback drop a response whose track was replaced by a later call.
        final int trackId = this.loadedTrackId;
        // The waveform image URL is rewritten into its JSON form unless the track has a
        // waveform_data URL, which takes its place.
        String url = track.optString("waveform_url")
                .replace("w1", "wis").replace(".png", ".json").replace("https:","http:");
        if(track.has("waveform_data"))
            url = track.optString("waveform_data");
        Utils.l(url);
        new AsyncHttpClient().get(getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                if (trackId == loadedTrackId)
                    setWaveformData(json);
            }
        });

    }

    @Override
    public void onDraw(Canvas canvas) {
        float drawPosition = 0;
        if (mIsScrolling) {
            // The first frame after a restart fixes the window as now to now + mDurationMs.
            if (mStartTime == UNINITIALIZED_START_TIME) {
                mStartTime = SystemClock.uptimeMillis();
                endTime = mStartTime + mDurationMs;
            }
            if(mw == 0)
            {
                mw = getMeasuredWidth();
                mh = getMeasuredHeight();
            }
            long curTime = SystemClock.uptimeMillis();
            drawPosition = 1;
            // Steps only while time remains and the target is above 0; otherwise the else branch
            // snaps to the target.
            if (curTime < endTime && mPercent > 0) {
                if (maxMove > 0 && mDurationMs > 0) {
                    // Captures how far the previous animation had got, so the new one goes on from
                    // there instead of jumping.
                    if (!finished || seeking)
                        lastState = (float) left / maxMove;
                    finished = true;
                    long fgTime = curTime - mStartTime;
                    // Elapsed fraction of the duration; ttms is 1 unless setDuration changed
                    // mDurationMs after endTime was fixed, so uAmount usually equals theTime.
                    float theTime = (fgTime / (1f * mDurationMs));
                    float xNewPosi;
                    float ttms = (endTime - mStartTime) / (1f * mDurationMs);
                    float uAmount = theTime / ttms;
                    if (interpolator != null && seeking) {
                        drawPosition = (mPercent - lastState) * interpolator.getInterpolation(uAmount) * ttms;
                        xNewPosi = lastState + drawPosition;
                        left = xNewPosi * maxMove;
                    } else {
                        // Linear step: from lastState 0.2 to mPercent 0.6 at half time gives 0.2 +
                        // 0.4 * 0.5 = 0.4, and with maxMove 3060 left becomes 1224.
                        drawPosition = (mPercent - lastState) * theTime;
                        xNewPosi = lastState + drawPosition;
                        left = xNewPosi * maxMove;
                    }
                }
            } else {
                // Time is up or the target is 0: stop, make the target the new base and place left
                // there, which leaves drawPosition at 0.
                mIsScrolling = false;
                finished = true;
                seeking = false;
                left = (lastState = mPercent) * maxMove;
                drawPosition = mPercent - lastState;
            }
        }
            if(resultBitmap != null)
            {
                if(enablePosition) {
                    // Transforms come before drawing, so both passes and the clip share bitmap
                    // coordinates.
                    canvas.scale(scaleX, scaleY);
                    canvas.translate(-left, 0);
                    // First pass paints the whole waveform in the loaded color.
                    this.paint.setColorFilter(filter2);
                    canvas.drawBitmap(resultBitmap, 0, 0, paint);
                    // Played width is the visible bitmap width times the current fraction: with mw
                    // 1080, scaleX 2 and fraction 0.5, the clip spans 270 px from left.
                    float ww = mw;
                    ww/=scaleX;
                    ww*=lastState+drawPosition;
                    mRect.set(left, 0, left+ww, mh/scaleY );
                    path.reset();
                    path.addRect(mRect, Path.Direction.CW);
                    // Clip limits the second pass, in mColor, to the played part.
                    canvas.clipPath(path);
                    this.paint.setColorFilter(filter1);
                    canvas.drawBitmap(resultBitmap, 0, 0, paint);
                }

            }
            else {
                if (getDrawable() != null) {
                    // An image set through setImageBitmap gets the same zoom and offset before
                    // super.onDraw draws it.
                    canvas.scale(scaleX, scaleY);
                    canvas.translate(-left, 0);
                }
            }
            super.onDraw(canvas);
            if (mIsScrolling) {
                invalidate(); // keep on drawing
            }
    }

    public void setLoaded(float mLoaded) {
        this.mLoaded = mLoaded;
    }

    /**
     * Sets a target without seeking. When newPosition is false the old start time is kept, so
     * after an ended animation the next draw snaps straight to the target.
     */
    public void setValue(float percentage, boolean newPosition) {
        this.mPercent = percentage;
        finished = true;
        seeking = false;
        mIsScrolling = true;
        if (newPosition) {
            mStartTime = UNINITIALIZED_START_TIME;
        }
        invalidate();
    }

    /**
     * Moves toward transPerc, and toChanage marks a seek. A non-seek call during a seek is
     * ignored, and with neither a drawable nor a bitmap nothing changes because maxMove can't be
     * found.
     */
    public void updateScrollPerc(float transPerc, boolean toChanage) {
        if(this.seeking && !toChanage)
            return;
        if(scaleX > 0)
        {
            if(getDrawable() != null)
                maxMove = getDrawable().getIntrinsicWidth() - getMeasuredWidth() / scaleX;
            else
            if(resultBitmap != null)
                maxMove = resultBitmap.getWidth() - getMeasuredWidth() / scaleX;
            else
                return;
            }
        if (hScrollWaveForm == null) {
            hScrollWaveForm = new Handler();
        }
        if (svRunnable == null) {
            svRunnable = new scrollWaveform();
        }
        // If an animation was running, finished becomes false so onDraw restarts from the current
        // offset.
        finished = !mIsScrolling;
        seeking = toChanage;
        mPercent = transPerc;
        mIsScrolling = true;
        mStartTime = UNINITIALIZED_START_TIME;


        // Seek redraws are posted 10 ms later, replacing any pending one, so rapid seeks give a
        // single redraw.
        if (seeking) {
            hScrollWaveForm.removeCallbacks(svRunnable);
            hScrollWaveForm.postDelayed(svRunnable, 10);
        } else {
            if(getDrawable()!=null)
            Log.d("updatePerc", new StringBuilder("iw:").append(getDrawable().getIntrinsicWidth())
                    .append(",mw:").append(getMeasuredWidth()).append(",trans:").append(mPercent).toString());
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
            if(getDrawable() != null)
            Log.d("runnablePerc", new StringBuilder("perc:").append(mPercent)
                    .append(",mw:").append(mw).append(",last:").append(lastState).toString());
            invalidate();
        }
    }

    public void setDuration(int durationMs) {
        Utils.l("setDur:"+durationMs);
        mDurationMs = durationMs;
    }

    /**
     * Reruns updateScrollPerc as a seek to the current target so maxMove is recomputed for the new
     * zoom.
     */
    public void setScale(float scale) {
        scaleX = scale;
        updateScrollPerc(mPercent, true);
    }

    public void setEnablePosition(boolean enablePosition) {
        this.enablePosition = enablePosition;
    }
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
