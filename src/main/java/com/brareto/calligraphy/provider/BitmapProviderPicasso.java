package com.brareto.calligraphy.provider;

import android.content.Context;
import android.graphics.Bitmap;

import com.brareto.calligraphy.utils.UrlUtils;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the work viewer's TileView the tiles of one work. The work is a grid of columns x rows
 * tiles, listed in picList row by row (entry index = row * columns + column). Each entry is a path
 * of at least three "/"-separated parts relative to UrlUtils.URL (or a full http(s) URL), e.g.
 * "tiles/12/3.jpg"; its local file is dirPath + the parts from the third on (joined by "_"), so the
 * work's folder File_IMG/&lt;workId&gt;/ holds its tiles. A tile missing there is downloaded with
 * Picasso and kept; downList (keyed by the third part) turns from "0" to "1" once it is on disk.
 * Runs on TileView's worker threads.
 */
public class BitmapProviderPicasso implements BitmapProvider {

    private final JSONArray picList;
    private final int columns;
    private final int rows;
    private final String dirPath;
    private Map<String, String> downList = new HashMap<>();

    public BitmapProviderPicasso(JSONArray picList, int columns, int rows, String dirPath) {
        this.picList = picList == null ? new JSONArray() : picList;
        this.columns = columns;
        this.rows = rows;
        this.dirPath = dirPath;
    }

    public void setDownList(Map<String, String> downList) {
        this.downList = downList == null ? new HashMap<String, String>() : downList;
    }

    @Override
    public Bitmap getBitmap(Tile tile, Context context) {
        int row = tile.getRow();
        int column = tile.getColumn();
        if (row < 0 || column < 0 || row >= rows || column >= columns) {
            return null;
        }
        String entry = picList.optString(row * columns + column, "");
        String[] parts = entry.split("/");
        if (parts.length < 3) {
            return null;
        }
        StringBuilder name = new StringBuilder(parts[2]);
        for (int i = 3; i < parts.length; i++) {
            name.append('_').append(parts[i]);
        }
        File file = new File(dirPath, name.toString());
        Picasso picasso = Picasso.with(context);
        try {
            if (file.isFile() && file.length() > 0) {
                markDownloaded(parts[2]);
                return picasso.load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();
            }
            String url = entry.startsWith("http://") || entry.startsWith("https://") ? entry
                    : UrlUtils.URL + (entry.startsWith("/") ? entry.substring(1) : entry);
            Bitmap bitmap = picasso.load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();
            if (bitmap != null && save(bitmap, file)) {
                markDownloaded(parts[2]);
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private void markDownloaded(String key) {
        synchronized (this) {
            if (downList.containsKey(key)) {
                downList.put(key, "1");
            }
        }
    }

    /** Writes the tile next to the others (through a temporary file, so a broken write leaves none). */
    private static boolean save(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File temp = new File(file.getPath() + ".part");
        String lower = file.getName().toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(temp)) {
            if (!bitmap.compress(format, 95, out)) {
                return false;
            }
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }
}
