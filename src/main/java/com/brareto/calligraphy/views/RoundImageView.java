/*
 * Provides an ImageView that draws inside a rounded rectangle. onLayout caches the view's size,
 * and onDraw rebuilds a path from that size on every draw, clips the canvas to it and only then
 * lets the superclass draw the image.
 */
package com.brareto.calligraphy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundImageView extends AppCompatImageView {

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Before API 18, Canvas.clipPath is not supported on hardware-accelerated canvases, so
        // older devices draw this view in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Both are 0 until the first layout, so a draw before then skips clipping and shows square
     * corners.
     */
    float viewWidth, viewHeight;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // clip to a rectangle with corners rounded by 12px
        if (viewWidth > 12 && viewHeight > 12) {
            Path path = new Path();
            // Each corner is a quadratic curve whose control point is the true corner, with a
            // fixed 12-pixel radius that does not scale with density. For example, at width 100
            // the top edge runs from x 12 to 88 and then curves to (100, 12).
            path.moveTo(12, 0);
            path.lineTo(viewWidth - 12, 0);
            path.quadTo(viewWidth, 0, viewWidth, 12);
            path.lineTo(viewWidth, viewHeight - 12);
            path.quadTo(viewWidth, viewHeight, viewWidth - 12, viewHeight);
            path.lineTo(12, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - 12);
            path.lineTo(0, 12);
            path.quadTo(0, 0, 12, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
