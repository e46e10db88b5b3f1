/*
 * Implements Volley's ImageLoader.ImageCache on disk. Each URL maps to one PNG file in the given
 * directory, which is read back with BitmapFactory on lookup.
 */
package com.obvilor.noodlenews.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Keeps the images that ImageLoader fetched as PNG files in a cache directory.
 */
public class NoodleImageCache implements ImageLoader.ImageCache {

    private final String cacheDirPath;

    public NoodleImageCache(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

    @Override
    public Bitmap getBitmap(String url) {
        File file = file(url);
        // Null on a miss tells ImageLoader to fetch the image over the network.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file(url))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Timber.e(e, "Could not cache image " + url);
        }
    }

    private File file(String url) {
        // The name uses the URL's hash code, which may be negative, as in nnimg_-42.
        return new File(cacheDirPath, "nnimg_" + url.hashCode());
    }
}
