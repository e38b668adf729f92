package com.brareto.calligraphy.views;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text size (down to 8sp) until its longest line fits the width,
 * and grows back to the size it was given when there is room.
 */
public class AutoScaleTextView extends AppCompatTextView {

    private final float maxSize;
    private final float minSize;
    private final Paint measurePaint = new Paint();

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxSize = getTextSize();
        minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fit(w);
        }
    }

    private void fit(int viewWidth) {
        if (maxSize <= 0) {
            return; // still inside the super constructor
        }
        float available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return;
        }
        measurePaint.set(getPaint());
        float size = maxSize;
        measurePaint.setTextSize(size);
        while (size > minSize && widest(measurePaint) > available) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private float widest(Paint paint) {
        float max = 0;
        for (String line : getText().toString().split("\n")) {
            max = Math.max(max, paint.measureText(line));
        }
        return max;
    }
}
