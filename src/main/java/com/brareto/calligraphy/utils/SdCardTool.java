package com.brareto.calligraphy.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The app's folder on external storage and file helpers.
 */
public class SdCardTool {

    /** The app's root folder, ending with "/". */
    public static String getPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/Calligraphy/";
    }

    /**
     * Creates the app's root folder. The caller passes its package name, which only names the owner:
     * the folder is always getPath().
     */
    public static void CreatePath(String owner) {
        File dir = new File(getPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Full paths of the image files in dir, newest first; empty if none. */
    public static List<String> getImagePathFromSD(String dir) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        List<File> images = new ArrayList<>();
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp"))) {
                images.add(f);
            }
        }
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        for (File f : images) {
            paths.add(f.getPath());
        }
        return paths;
    }

    /** Deletes everything inside dir; the folder itself goes too only when deleteSelf is true. */
    public static void delete(String dir, boolean deleteSelf) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursively(f);
            }
        }
        if (deleteSelf) {
            folder.delete();
        }
    }

    /** Deletes dir with all its content. */
    public static void deleteDir(String dir) {
        deleteRecursively(new File(dir));
    }

    public static boolean fileIsExists(String path) {
        try {
            return new File(path).exists();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Total external storage in GB (two decimals). */
    public static double getTotalSize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return toGb(stat.getBlockCountLong() * stat.getBlockSizeLong());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Free external storage in GB (two decimals). */
    public static double getAvailableSize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return toGb(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Full paths of the entries (files and folders) in dir, by name; empty if none. */
    public static List<String> getFilesAllName(String dir) {
        List<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                paths.add(f.getPath());
            }
        }
        return paths;
    }

    /** Size in bytes of a file or of everything under a folder; 0 if missing. */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /** Bytes as text: "0B", "512B", "1.5KB", "12.34MB", "1.2GB", "1.1TB". */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        if (i == 0) {
            return (long) size + "B";
        }
        return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + units[i];
    }

    private static double toGb(long bytes) {
        return Math.round(bytes / (1024.0 * 1024.0 * 1024.0) * 100) / 100.0;
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }
}
