// Local stand-in for the TileView library (com.qozix.tileview; not served by any registry), written
// from the app's calls, including the extra members its modified copy had (setSingleSize, setmMin,
// isDrawBox, setPoint, tap and long-press callbacks). Only the members the app calls.
package com.qozix.tileview.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A view that pans and zooms a content area of setSize(width, height) base pixels: drag and fling
 * to pan, pinch to zoom, double tap to zoom in by 2 (and back to the minimum from the maximum when
 * setShouldLoopScale(true)). The scroll position is in scaled pixels (getScrollX/getScrollY).
 * Listeners hear pans, zooms, single taps, double taps and long presses.
 */
public class ZoomPanLayout extends ViewGroup {

    /** Hears what the user (or the code) does to the view. */
    public interface ZoomPanListener {

        /** What moved the view; null for taps and for moves made by code. */
        enum Origination {
            DRAG, FLING, PINCH
        }

        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);

        void onSingleTapConfirmed(MotionEvent event, Origination origin);

        void onDoubleTap(MotionEvent event, Origination origin);

        void onLongPress(MotionEvent event, Origination origin);
    }

    private int baseWidth, baseHeight;
    private float scale = 1;
    private float minScale;
    private float maxScale = 1;
    private boolean shouldLoopScale = true;
    private boolean dragging, flinging, scaling;
    private final Set<ZoomPanListener> listeners = new LinkedHashSet<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ValueAnimator zoomAnimator;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClipChildren(false);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new Gestures());
        scaleDetector = new ScaleGestureDetector(context, new Pinch());
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private ZoomPanListener[] listeners() {
        return listeners.toArray(new ZoomPanListener[0]);
    }

    /** The size of the content at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
        constrainScroll();
        requestLayout();
        invalidate();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getScaledWidth() {
        return (int) (baseWidth * scale + 0.5f);
    }

    public int getScaledHeight() {
        return (int) (baseHeight * scale + 0.5f);
    }

    public float getScale() {
        return scale;
    }

    /** The smallest scale the user can zoom out to (0: the scale at which the content fills the view). */
    public void setmMin(float min) {
        minScale = min;
        setScale(scale);
    }

    public void setShouldLoopScale(boolean shouldLoopScale) {
        this.shouldLoopScale = shouldLoopScale;
    }

    protected float effectiveMinScale() {
        if (minScale > 0) {
            return minScale;
        }
        if (baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            return Math.max((float) getWidth() / baseWidth, (float) getHeight() / baseHeight);
        }
        return 0.01f;
    }

    /** At least 1 (full resolution), and at least twice the minimum so there is always room to zoom. */
    protected float effectiveMaxScale() {
        return Math.max(maxScale, effectiveMinScale() * 2);
    }

    private float clampScale(float value) {
        return Math.max(effectiveMinScale(), Math.min(effectiveMaxScale(), value));
    }

    /** Sets the scale, keeping the top-left point of the view on the same content point. */
    public void setScale(float value) {
        setScaleFromPosition(0, 0, value);
    }

    public void setScaleFromCenter(float value) {
        setScaleFromPosition(getWidth() / 2, getHeight() / 2, value);
    }

    /** Sets the scale, keeping the content point under view position (x, y) where it is. */
    public void setScaleFromPosition(int x, int y, float value) {
        float next = clampScale(value);
        if (next == scale) {
            return;
        }
        float ratio = next / scale;
        int scrollX = (int) ((getScrollX() + x) * ratio) - x;
        int scrollY = (int) ((getScrollY() + y) * ratio) - y;
        scale = next;
        scrollTo(scrollX, scrollY);
        if (getChildCount() > 0) {
            requestLayout();
        }
        invalidate();
    }

    /** Zooms with an animation, keeping the content point under view position (x, y) in place. */
    public void smoothScaleFromFocalPoint(final int x, final int y, float value) {
        float target = clampScale(value);
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ValueAnimator.ofFloat(scale, target);
        zoomAnimator.setDuration(300);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleFromPosition(x, y, (Float) animation.getAnimatedValue());
                for (ZoomPanListener l : listeners()) {
                    l.onZoomUpdate(scale, null);
                }
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (ZoomPanListener l : listeners()) {
                    l.onZoomEnd(scale, null);
                }
            }
        });
        for (ZoomPanListener l : listeners()) {
            l.onZoomBegin(scale, null);
        }
        zoomAnimator.start();
    }

    private int maxScrollX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    /** Scrolls, kept inside the scaled content. */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(maxScrollX(), x)), Math.max(0, Math.min(maxScrollY(), y)));
    }

    /** Scrolls so that the scaled-pixel point (x, y) is in the middle of the view. */
    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    private void constrainScroll() {
        scrollTo(getScrollX(), getScrollY());
    }

    /** True while a drag, fling or pinch is moving the view. */
    public boolean isInMotion() {
        return dragging || flinging || scaling;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
        setMeasuredDimension(resolveSize(getScaledWidth(), widthMeasureSpec), resolveSize(getScaledHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        if (changed) {
            setScale(scale);
            constrainScroll();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            for (ZoomPanListener l : listeners()) {
                l.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
            }
            if (scroller.isFinished()) {
                endFling();
            }
            postInvalidateOnAnimation();
        } else if (flinging) {
            endFling();
        }
    }

    private void endFling() {
        if (!flinging) {
            return;
        }
        flinging = false;
        for (ZoomPanListener l : listeners()) {
            l.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            for (ZoomPanListener l : listeners()) {
                l.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
            }
            invalidate();
        }
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                endFling();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (scaling) {
                return true;
            }
            if (!dragging) {
                dragging = true;
                for (ZoomPanListener l : listeners()) {
                    l.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
            }
            scrollBy((int) dx, (int) dy);
            for (ZoomPanListener l : listeners()) {
                l.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            if (scaling) {
                return false;
            }
            scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
            flinging = true;
            for (ZoomPanListener l : listeners()) {
                l.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.FLING);
            }
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (ZoomPanListener l : listeners()) {
                l.onSingleTapConfirmed(e, null);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (ZoomPanListener l : listeners()) {
                l.onDoubleTap(e, null);
            }
            float max = effectiveMaxScale();
            // Double tap multiplies the current scale by 2 and caps it at the maximum, so 0.3 goes
            // to 0.6, unlike the library, which goes to the power of two below twice the scale
            // (0.3 goes to 0.5).
            float target = shouldLoopScale && scale >= max * 0.999f ? effectiveMinScale() : Math.min(max, scale * 2);
            smoothScaleFromFocalPoint((int) e.getX(), (int) e.getY(), target);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            for (ZoomPanListener l : listeners()) {
                l.onLongPress(e, null);
            }
        }
    }

    private class Pinch extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            for (ZoomPanListener l : listeners()) {
                l.onZoomBegin(scale, ZoomPanListener.Origination.PINCH);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScaleFromPosition((int) detector.getFocusX(), (int) detector.getFocusY(), scale * detector.getScaleFactor());
            for (ZoomPanListener l : listeners()) {
                l.onZoomUpdate(scale, ZoomPanListener.Origination.PINCH);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            for (ZoomPanListener l : listeners()) {
                l.onZoomEnd(scale, ZoomPanListener.Origination.PINCH);
            }
            invalidate();
        }
    }
}
