// Local stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout; not served by any registry),
// written from the app's calls, with the library's plain names. Only the members the app calls.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

/**
 * Hosts one content view (a list or grid). When the content is at its end, pulling up moves it up
 * and shows a footer; letting go past the threshold starts a load-more (OnLoadMoreListener), which
 * holds the footer until finishLoadMore. Setting a load-more listener turns load-more on. Pull-down
 * refresh has no listener in the app, so only its switch exists (setEnableRefresh).
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private boolean enableRefresh = true;
    private boolean enableLoadMore;
    private OnLoadMoreListener loadMoreListener;
    private boolean loading;
    private boolean dragging;
    private float downY;
    private float pull;
    private ValueAnimator back;
    private final int touchSlop;
    private final float footerHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        footerHeight = 60 * density;
        paint.setColor(0xFF999999);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        // Nothing reads this flag and pull-down does nothing in this stub, unlike the library,
        // where true lets a downward pull show a header.
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        // A null listener turns load-more off here, unlike the library, where it stays on once it
        // has been turned on.
        enableLoadMore = listener != null;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        // The success argument is ignored and the footer just slides back, unlike the library's
        // footer, which shows a failed state for false.
        loading = false;
        animatePull(0);
        return this;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canPullUp() {
        View content = content();
        return enableLoadMore && !loading && content != null && !content.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY - ev.getY() > touchSlop && canPullUp()) {
                    dragging = true;
                    downY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canPullUp();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downY - ev.getY() > touchSlop && canPullUp()) {
                    dragging = true;
                    downY = ev.getY();
                }
                if (dragging) {
                    setPull(Math.max(0, Math.min(footerHeight * 2, (downY - ev.getY()) / 2)));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= footerHeight && loadMoreListener != null) {
                        loading = true;
                        animatePull(footerHeight);
                        loadMoreListener.onLoadMore(this);
                    } else {
                        animatePull(0);
                    }
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void setPull(float value) {
        pull = value;
        View content = content();
        if (content != null) {
            content.setTranslationY(-pull);
        }
        invalidate();
    }

    private void animatePull(float to) {
        if (back != null) {
            back.cancel();
        }
        back = ValueAnimator.ofFloat(pull, to);
        back.setDuration(200);
        back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPull((Float) animation.getAnimatedValue());
            }
        });
        back.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pull > 0) {
            String text = loading ? "正在加载..." : pull >= footerHeight ? "释放立即加载" : "上拉加载更多";
            Paint.FontMetrics fm = paint.getFontMetrics();
            float y = getHeight() - pull / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, getWidth() / 2f, y, paint);
        }
    }
}
