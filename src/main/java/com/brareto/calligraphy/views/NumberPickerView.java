/*
 * Draws the displayed values around a fractional position measured in items, and moves that
 * position by drag, by settle animation or through setValue. On release, settle animates position
 * to a whole item; finish then maps it to value through index and reports to the listener if it
 * differs from the value when the touch began. stopAnimation cancels a running settle and snaps to
 * the nearest item through finish, so setValue, refreshByNewDisplayedValues and each new touch
 * start from a wheel at rest. Wrapping happens only when it is enabled and there are more values
 * than SHOWN rows.
 */
package com.brareto.calligraphy.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

/**
 * A small wheel picker: shows the selected value in the middle with its neighbours above and
 * below, fading and shrinking with distance. Dragging (or flinging) turns the wheel and it settles
 * on a value; tapping a neighbour moves to it. The value is the index into the displayed values.
 */
public class NumberPickerView extends View {

    /** Told when the user moves the wheel to another value (not for setValue). */
    public interface OnValueChangeListener {
        /**
         * oldVal is the value when the touch began, newVal the value after settling; both index
         * the displayed values.
         */
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    /**
     * Rows in view: the middle one and two on each side. wraps() also compares the value count
     * against it.
     */
    private static final int SHOWN = 5;

    private String[] values = new String[0];
    private int value;
    /** The continuous wheel position, in items (value while at rest). */
    private float position;
    /**
     * Only a request; wraps() also needs more values than SHOWN.
     */
    private boolean wrap = true;
    private OnValueChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint divider = new Paint();
    private final float density;
    private final int touchSlop;
    private VelocityTracker velocity;
    private ValueAnimator animator;
    /**
     * lastY is the previous event's y for incremental dragging; downY is the touch-down y for the
     * slop test.
     */
    private float lastY, downY;
    private boolean dragging;
    /**
     * Old value passed to the listener; finish resets it after each report.
     */
    private int valueAtDown;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        divider.setColor(0xFFDDDDDD);
        divider.setStrokeWidth(Math.max(1, density));
    }

    public void refreshByNewDisplayedValues(String[] display) {
        stopAnimation();
        // The array is cloned, so later edits to the caller's array don't change the wheel; null
        // becomes empty, and the selection returns to 0.
        values = display == null ? new String[0] : display.clone();
        value = 0;
        position = 0;
        requestLayout();
        invalidate();
    }

    public void setContentTextTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setWrapSelectorWheel(boolean wrap) {
        this.wrap = wrap;
        invalidate();
    }

    public void setValue(int value) {
        stopAnimation();
        this.value = clamp(value);
        position = this.value;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int v) {
        // An empty list gives 0.
        return values.length == 0 ? 0 : Math.max(0, Math.min(values.length - 1, v));
    }

    private boolean wraps() {
        return wrap && values.length > SHOWN;
    }

    private int index(int i) {
        int n = values.length;
        // Java's % keeps the dividend's sign, so adding n maps negatives into range: with n=8,
        // i=-1 gives 7 and i=9 gives 1. Without wrapping, i comes back unchanged and callers check
        // bounds.
        return wraps() ? ((i % n) + n) % n : i;
    }

    private float itemHeight() {
        // The inner height is split into SHOWN rows; before layout (height 0) each row is 40 dp.
        return getHeight() > 0 ? (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / SHOWN : 40 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures at the largest size onDraw uses, so the widest value fits.
        paint.setTextSize(20 * density);
        float widest = 0;
        for (String s : values) {
            widest = Math.max(widest, paint.measureText(s == null ? "" : s));
        }
        int w = (int) (widest + 24 * density) + getPaddingLeft() + getPaddingRight();
        // Five 40 dp rows, matching itemHeight's fallback.
        int h = (int) (SHOWN * 40 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemH = itemHeight();
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(getPaddingLeft(), cy - itemH / 2, getWidth() - getPaddingRight(), cy - itemH / 2, divider);
        canvas.drawLine(getPaddingLeft(), cy + itemH / 2, getWidth() - getPaddingRight(), cy + itemH / 2, divider);
        if (values.length == 0) {
            return;
        }
        // Sizes for the middle and far rows, capped by row height so short rows still fit.
        float big = Math.min(20 * density, itemH * 0.6f);
        float small = Math.min(15 * density, itemH * 0.45f);
        // Covers two rows on each side of the fractional position plus one more, so partly
        // scrolled rows are drawn: position 3.4 gives first 0 and last 7.
        int first = (int) Math.floor(position) - SHOWN / 2 - 1;
        int last = (int) Math.ceil(position) + SHOWN / 2 + 1;
        for (int i = first; i <= last; i++) {
            int idx = index(i);
            // Without wrapping, rows past either end stay blank.
            if (idx < 0 || idx >= values.length || values[idx] == null) {
                continue;
            }
            float distance = Math.abs(i - position);
            if (distance > SHOWN / 2f + 0.5f) {
                continue;
            }
            // near is 1 at the centre and 0 from one row away, so size and grey blend only between
            // the centre and its neighbours.
            float near = Math.max(0, 1 - distance);
            paint.setTextSize(small + (big - small) * near);
            // Grey runs from 0x33 at the centre to 0x99 one row out; near 0.5 gives 0x66.
            int grey = (int) (0x99 - 0x66 * near);
            // Alpha falls linearly over 3.5 rows, with a floor of 25%: distance 2 gives 255 × (1 −
            // 2/3.5) ≈ 109.
            int alpha = (int) (255 * Math.max(0.25f, 1 - distance / (SHOWN / 2f + 1)));
            paint.setColor((alpha << 24) | (grey << 16) | (grey << 8) | grey);
            float y = cy + (i - position) * itemH;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs on y.
            canvas.drawText(values[idx], cx, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (values.length == 0 || !isEnabled()) {
            return false;
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(event);
        float itemH = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                valueAtDown = value;
                lastY = downY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Dragging down lowers position, bringing earlier values to the middle; one
                    // row height of travel moves one item.
                    position -= (event.getY() - lastY) / itemH;
                    if (!wraps()) {
                        // With wrapping, position may run past the list, and index maps it back
                        // later.
                        position = Math.max(0, Math.min(values.length - 1, position));
                    }
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float target;
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    // Projects the release velocity 0.15 s ahead: with itemH 80, position 4.2 and
                    // velocity −800 px/s, 4.2 + 1.5 = 5.7 rounds to 6.
                    target = Math.round(position - velocity.getYVelocity() * 0.15f / itemH);
                } else {
                    float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // A tap adds its row offset from the centre, so a tap one row below moves one
                    // item forward.
                    target = Math.round(position) + Math.round((event.getY() - cy) / itemH);
                }
                settle(target);
                recycleVelocity();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle(Math.round(position));
                recycleVelocity();
                return true;
            default:
                return true;
        }
    }

    private void recycleVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    /** Turns the wheel to the item at target and then reports the new value. */
    private void settle(float target) {
        if (!wraps()) {
            // With wrapping, the target may lie outside the list; finish maps it back through
            // index.
            target = Math.max(0, Math.min(values.length - 1, target));
        }
        final int end = Math.round(target);
        stopAnimation();
        animator = ValueAnimator.ofFloat(position, end);
        // 120 ms plus 60 ms per item travelled, capped at 600 ms; three items take 300 ms.
        animator.setDuration((long) Math.min(600, 120 + 60 * Math.abs(end - position)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                position = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel also calls onAnimationEnd, and this flag keeps a cancelled settle from
            // reporting.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!cancelled) {
                    finish(end);
                }
            }
        });
        animator.start();
    }

    private void finish(int end) {
        int old = valueAtDown;
        // Maps a wrapped item back into range, so position restarts inside the list.
        value = index(end);
        position = value;
        invalidate();
        if (old != value && listener != null) {
            listener.onValueChange(this, old, value);
        }
        // The next report compares against the value just reached.
        valueAtDown = value;
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            // Cleared before cancel; the cancelled settle doesn't report, so the snap to the
            // nearest item happens here instead.
            animator = null;
            a.cancel();
            // a wheel stopped mid-turn rests on the nearest item
            if (values.length > 0) {
                int near = Math.round(position);
                if (!wraps()) {
                    near = clamp(near);
                }
                finish(near);
            }
        }
    }
}
