package com.brareto.calligraphy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A text view that justifies its text: every line except the last line of a paragraph is spread
 * to the full width, so Chinese text gets straight left and right edges.
 */
public class FullLineTextView extends AppCompatTextView {

    public FullLineTextView(Context context) {
        this(context, null);
    }

    public FullLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = layout.getText();
        float left = getCompoundPaddingLeft();
        float width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float top = getExtendedPaddingTop();
        int count = layout.getLineCount();
        for (int i = 0; i < count; i++) {
            String line = text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
            boolean paragraphEnd = i == count - 1 || line.endsWith("\n");
            line = trimEnd(line);
            float y = top + layout.getLineBaseline(i);
            float lineWidth = paint.measureText(line);
            int chars = line.codePointCount(0, line.length());
            if (paragraphEnd || chars < 2 || lineWidth >= width) {
                canvas.drawText(line, left, y, paint);
                continue;
            }
            float gap = (width - lineWidth) / (chars - 1);
            float x = left;
            for (int k = 0; k < line.length(); ) {
                int next = line.offsetByCodePoints(k, 1);
                canvas.drawText(line, k, next, x, y, paint);
                x += paint.measureText(line, k, next) + gap;
                k = next;
            }
        }
    }

    private static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }
}
