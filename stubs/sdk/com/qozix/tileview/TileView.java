// Local stand-in for the TileView library (com.qozix.tileview; not served by any registry), written
// from the app's calls, including the extra members its modified copy had (setSingleSize, setmMin,
// isDrawBox, setPoint, tap and long-press callbacks). Only the members the app calls.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A pan-and-zoom view of a large image cut into tiles. The image is setSize(width, height) pixels
 * at scale 1; each detail level (addDetailLevel) is a grid of tiles of its tile size covering the
 * image at the level's scale. For the visible area at the current scale it draws the tiles of the
 * best detail level (the smallest level scale not below the current scale, else the largest),
 * asking the BitmapProvider for missing ones on worker threads and keeping recent ones in memory.
 * It can also draw a box (setPoint / isDrawBox) over a region, in scaled pixels of the content.
 */
public class TileView extends ZoomPanLayout {

    private static final int DEFAULT_TILE_SIZE = 256;

    private static class DetailLevel {
        final float scale;
        final Object data;
        final int tileWidth, tileHeight;

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private final TreeMap<Float, DetailLevel> detailLevels = new TreeMap<>();
    private int singleWidth = DEFAULT_TILE_SIZE, singleHeight = DEFAULT_TILE_SIZE;
    private BitmapProvider bitmapProvider;
    private int generation;
    private final LruCache<String, Bitmap> cache;
    private final Set<String> pending = new HashSet<>();
    private ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean paused, destroyed;
    private boolean renderWhilePanning;

    private boolean bounded;
    private double boundLeft, boundTop, boundRight, boundBottom;

    private boolean drawBox;
    private final RectF box = new RectF();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(0xFF9F191D);
        boxPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setSize(int width, int height) {
        if (width != getBaseWidth() || height != getBaseHeight()) {
            clearTiles();
        }
        super.setSize(width, height);
    }

    /** The tile size used by detail levels added without one. */
    public void setSingleSize(int tileWidth, int tileHeight) {
        singleWidth = tileWidth > 0 ? tileWidth : DEFAULT_TILE_SIZE;
        singleHeight = tileHeight > 0 ? tileHeight : DEFAULT_TILE_SIZE;
        invalidate();
    }

    /** A detail level whose tile size is the one set by setSingleSize. */
    public void addDetailLevel(float detailScale, Object data) {
        addDetailLevel(detailScale, data, 0, 0);
    }

    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        detailLevels.put(detailScale, new DetailLevel(detailScale, data, tileWidth, tileHeight));
        clearTiles();
        invalidate();
    }

    public void setBitmapProvider(BitmapProvider provider) {
        bitmapProvider = provider;
        clearTiles();
        invalidate();
    }

    /** When false, missing tiles are only asked for once the view stops moving. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
        renderWhilePanning = shouldRender;
    }

    /**
     * Gives the image a coordinate system: left/top map to its left/top edge, right/bottom to its
     * right/bottom edge. With an empty range (right == left), a coordinate past left maps to the
     * far edge.
     */
    public void defineBounds(double left, double top, double right, double bottom) {
        bounded = true;
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    private static double fraction(double value, double from, double to) {
        double f = (value - from) / (to - from);
        if (Double.isNaN(f)) {
            return 0;
        }
        if (Double.isInfinite(f)) {
            return f > 0 ? 1 : 0;
        }
        return f;
    }

    /** A coordinate (pixels at scale 1 unless defineBounds was called) as scaled pixels. */
    private int scaledX(double x) {
        double base = bounded ? fraction(x, boundLeft, boundRight) * getBaseWidth() : x;
        return (int) Math.round(base * getScale());
    }

    private int scaledY(double y) {
        double base = bounded ? fraction(y, boundTop, boundBottom) * getBaseHeight() : y;
        return (int) Math.round(base * getScale());
    }

    /** Scrolls the view's top-left corner to this coordinate. */
    public void scrollTo(double x, double y) {
        scrollTo(scaledX(x), scaledY(y));
    }

    /** Scrolls this coordinate to the middle of the view. */
    public void scrollToAndCenter(double x, double y) {
        scrollToAndCenter(scaledX(x), scaledY(y));
    }

    /** Shows or hides the box set by setPoint. */
    public void isDrawBox(boolean draw) {
        drawBox = draw;
        invalidate();
    }

    /** The box's edges, in scaled pixels of the content. */
    public void setPoint(float minX, float maxX, float minY, float maxY) {
        box.set(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY));
        invalidate();
    }

    /** Stops asking for tiles (tiles already asked for still arrive). */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    /** Stops the workers and drops every tile; the view is not used after this. */
    public void destroy() {
        destroyed = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        clearTiles();
    }

    private void clearTiles() {
        generation++;
        pending.clear();
        cache.evictAll();
    }

    private DetailLevel currentLevel() {
        if (detailLevels.isEmpty()) {
            return null;
        }
        Map.Entry<Float, DetailLevel> entry = detailLevels.ceilingEntry(getScale() - 0.0001f);
        return entry != null ? entry.getValue() : detailLevels.lastEntry().getValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DetailLevel level = currentLevel();
        if (level != null && bitmapProvider != null && getBaseWidth() > 0 && getBaseHeight() > 0) {
            drawTiles(canvas, level);
        }
        if (drawBox && !box.isEmpty()) {
            canvas.drawRect(box, boxPaint);
        }
    }

    private void drawTiles(Canvas canvas, DetailLevel level) {
        int tileW = level.tileWidth > 0 ? level.tileWidth : singleWidth;
        int tileH = level.tileHeight > 0 ? level.tileHeight : singleHeight;
        float toScreen = getScale() / level.scale;
        double levelWidth = getBaseWidth() * (double) level.scale;
        double levelHeight = getBaseHeight() * (double) level.scale;
        int columns = (int) Math.ceil(levelWidth / tileW);
        int rows = (int) Math.ceil(levelHeight / tileH);
        double left = getScrollX() / toScreen, top = getScrollY() / toScreen;
        double right = (getScrollX() + getWidth()) / toScreen, bottom = (getScrollY() + getHeight()) / toScreen;
        int firstColumn = Math.max(0, (int) Math.floor(left / tileW));
        int lastColumn = Math.min(columns - 1, (int) Math.floor((right - 1) / tileW));
        int firstRow = Math.max(0, (int) Math.floor(top / tileH));
        int lastRow = Math.min(rows - 1, (int) Math.floor((bottom - 1) / tileH));
        boolean mayLoad = !paused && !destroyed && (renderWhilePanning || !isInMotion());
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                String key = level.scale + ":" + row + ":" + column;
                Bitmap bitmap = cache.get(key);
                if (bitmap != null) {
                    dest.set(column * tileW * toScreen, row * tileH * toScreen,
                            (column + 1) * tileW * toScreen, (row + 1) * tileH * toScreen);
                    canvas.drawBitmap(bitmap, null, dest, tilePaint);
                } else if (mayLoad && !pending.contains(key)) {
                    request(key, new Tile(row, column, tileW, tileH, level.data, level.scale));
                }
            }
        }
    }

    private void request(final String key, final Tile tile) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "TileView-render");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        pending.add(key);
        final int asked = generation;
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = provider.getBitmap(tile, context);
                } catch (RuntimeException e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (asked != generation || destroyed) {
                            return;
                        }
                        pending.remove(key);
                        if (result != null) {
                            cache.put(key, result);
                            invalidate();
                        }
                    }
                });
            }
        });
    }
}
