/*
 * Names the client's cache locations under the app cache directory and removes expired videos.
 * Each video file name carries its own expiry, which cleanVideoCache parses.
 */
package com.obvilor.noodlenews.common;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Where the client caches server answers and downloaded videos.
 */
public class CacheManager {

    /**
     * The video cache directory, created when missing, or null when it cannot be created.
     */
    public static Uri getVideoCacheDirectoryUri(Context context) {
        File directory = new File(context.getCacheDir(), "nnvideos");
        // An existing directory is reused. If mkdirs fails, the result is null.
        return directory.isDirectory() || directory.mkdirs() ? Uri.fromFile(directory) : null;
    }

    public static Cache getVolleyDiskCache(Context context) {
        return new DiskBasedCache(new File(context.getCacheDir(), "volley"));
    }

    /**
     * Deletes the cached videos whose expiry, the last part of the file name in milliseconds, has
     * passed.
     */
    public static void cleanVideoCache(Context context) {
        Uri directory = getVideoCacheDirectoryUri(context);
        // A missing directory and a failed listing both give a null array, and the method returns
        // early.
        File[] files = directory != null ? new File(directory.getPath()).listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Only names with the nnvid_ prefix are parsed. For nnvid_a_5000, the part after the
            // last underscore is 5000 ms, long past, so the file is deleted. A name whose last
            // part is not a number throws NumberFormatException.
            if (name.startsWith("nnvid_")
                    && Long.parseLong(name.substring(name.lastIndexOf('_') + 1)) < System.currentTimeMillis()) {
                file.delete();
            }
        }
    }
}
