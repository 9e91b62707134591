/*
 * Image view that lets the user pinch to zoom and drag to pan, applying both as a canvas transform
 * in onDraw rather than changing the image matrix. A ScaleGestureDetector sees every touch event
 * first; its listener multiplies mScaleFactor and records the gesture focus. onTouchEvent then
 * updates the pan offsets mPosX and mPosY from either the pinch focus or the active pointer.
 * onDraw translates by the pan offset and scales around the live or last focus point. The first
 * draw with a non-zero size resets the starting and minimum scale, overwriting any scale set
 * before layout.
 */
package com.belnolio.mycloudplayer.views;

import outline.shared.support.helpers.DebugTrace;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.belnolio.mycloudplayer.utils.Utils;

public class PanZoomImageView extends android.support.v7.widget.AppCompatImageView {
    /**
     * Set by the first sized onDraw; until then mMinScale stays 1.
     */
    public boolean init= false;
    public ScaleGestureDetector mScaleDetector;
    /**
     * Current zoom, kept between mMinScale and 10 by onScale.
     */
    public float mScaleFactor = 1.f;

    public PanZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public PanZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public float mMinScale=1f;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding the last gesture point at the pinch focus makes the first pan delta of the
            // pinch zero, so the image does not jump when two fingers land.
            mLastGestureX = detector.getFocusX();
            mLastGestureY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale steps multiply: steps of 1.1 and then 1.2 starting from 1.5 give 1.5 × 1.1 ×
            // 1.2 = 1.98 before clamping.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(mMinScale, Math.min(mScaleFactor, 10.0f));

            // Redraw so onDraw applies the new scale.
            invalidate();
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        // On the first draw with a real size, the scale and its lower bound are both set to height
        // divided by width. For example, 800 by 600 gives about 1.33.
        if(!init && getHeight() > 0 && getWidth() > 0) {
            mScaleFactor = ((float) getHeight() / getWidth());
            mMinScale = mScaleFactor;
            init = true;
        }
        // save and restore keep the translate and scale from affecting later drawing on the same
        // canvas.
        canvas.save();

        canvas.translate(mPosX, mPosY);
        // While pinching, the scale pivots on the live focus; afterwards it pivots on the last
        // recorded focus, so the image stays where the pinch left it.
        if(mScaleDetector.isInProgress()) {
            canvas.scale(mScaleFactor, mScaleFactor,mScaleDetector.getFocusX(),mScaleDetector.getFocusY());
        } else {
            canvas.scale(mScaleFactor, mScaleFactor,mLastGestureX,mLastGestureY);
        }
        super.onDraw(canvas);

        canvas.restore();
    }

    public static final int INVALID_POINTER_ID = -1;
    // The ‘active pointer’ is the one currently moving our object.
    public int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Pan offsets are in view pixels and are clamped to zero or below, so the image only moves up
     * and left from its start position.
     */
    public float mLastTouchX, mPosX;
    public float mLastTouchY, mPosY;
    public float mLastGestureX, mLastGestureY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A down that arrives while a pinch is in progress does not move the drag anchor.
                if(!mScaleDetector.isInProgress()) {
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if(mScaleDetector.isInProgress()) {
                    // While scaling, pan along with the gesture's focus point.
                    final float x = mScaleDetector.getFocusX();
                    final float y = mScaleDetector.getFocusY();

                    // Panning follows the pinch focus point. mLastGestureX and mLastGestureY are
                    // seeded when the pinch begins.
                    final float dx = x - mLastGestureX;
                    final float dy = y - mLastGestureY;

                    mPosX += dx;
                    mPosY += dy;

                    // During a pinch only the upper bound of zero applies; the lower bounds
                    // further down are applied only for one-finger drags.
                    mPosX = Math.min(mPosX, 0.f);
                    mPosY = Math.min(mPosY, 0.f);

                    invalidate();

                    mLastGestureX = x;
                    mLastGestureY = y;
                } else {
                    // The stored id is mapped to this event's index because pointer indices shift
                    // as fingers go down and up.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    Utils.l(DebugTrace.builder("pos:").append(mPosX).append(":").append(mPosY).toString());
                    String dbbg = "dim:" + (getWidth() + ":" + getHeight());

                    mPosX = Math.min(mPosX, 0.f);
                    mPosY = Math.min(mPosY, 0.f);

                    // The lower bounds are half the gap between height and width horizontally, and
                    // half the gap between scaled height and width vertically. For an 800 high,
                    // 600 wide view at scale 800/600, these give -100 and about -233.
                    mPosX = Math.max(mPosX, - Math.abs(getHeight() - getWidth())/2);
                    mPosY = Math.max(mPosY, - Math.abs((getHeight()*mScaleFactor) - getWidth())/2);

                    DebugTrace.builder("pos:").append(mPosX).append(":").append(mPosY).toString();

                    invalidate();

                    // Moving the anchor means the next move adds only the new distance.
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Clearing the id ends the drag until the next down.
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the pointer that went up from the action's index bits.
                final int pointerIndex = ((ev.getAction() &
                        MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                } else {
                    // Another finger lifted, so the active pointer's position is re-read because
                    // its index may have changed.
                    final int tempPointerIndex = ev.findPointerIndex(mActivePointerId);
                    mLastTouchX = ev.getX(tempPointerIndex);
                    mLastTouchY = ev.getY(tempPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // When a second finger lands during a pinch, the gesture point is reset to the new
                // focus so the focus shift is not applied as a pan.
                if(mScaleDetector.isInProgress()) {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();
                    mLastGestureX = gx;
                    mLastGestureY = gy;
                }
                break;
            }
        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }
}
