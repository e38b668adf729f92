// Local stand-in for the TileView library (com.qozix.tileview; not served by any registry), written
// from the app's calls. Only the members the app calls.
package com.qozix.tileview.tiles;

/**
 * One tile of a detail level: its row and column in that level's grid, its size in the level's
 * pixels, the data the level was added with, and the level's scale.
 */
public class Tile {

    private final int row;
    private final int column;
    private final int width;
    private final int height;
    private final Object data;
    private final float detailLevelScale;

    public Tile(int row, int column, int width, int height, Object data, float detailLevelScale) {
        this.row = row;
        this.column = column;
        this.width = width;
        this.height = height;
        this.data = data;
        this.detailLevelScale = detailLevelScale;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Object getData() {
        return data;
    }

    public float getDetailLevelScale() {
        return detailLevelScale;
    }

    @Override
    public String toString() {
        return detailLevelScale + ":" + row + ":" + column;
    }
}
