// Local stand-in for the TileView library (com.qozix.tileview; not served by any registry), written
// from the app's calls. Only the members the app calls.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/** Gives TileView the image of one tile. Called on a worker thread; null when there is none (yet). */
public interface BitmapProvider {

    Bitmap getBitmap(Tile tile, Context context);
}
