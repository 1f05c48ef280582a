/*
 * Helpers for the slideshow's images: listFiles gathers files from a folder tree through a
 * FileFilter, makeBitmapFromAsset decodes an asset at a power-of-two sample size in two passes
 * that share one Options object, and transform scales and crops a bitmap to an exact size. The
 * methods are static and keep no state. makeBitmapFromAsset reads its asset twice through decode,
 * which opens and closes a fresh stream each time.
 */
package com.cyvemex.pugglepupslwp;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap and file helpers for the slideshow.
 */
public class BitmapUtil {

    /**
     * The entries of dir that the filter accepts, those of its sub-folders too when recurse is set;
     * null when dir is not a readable folder.
     */
    public static File[] listFiles(File dir, boolean recurse, FileFilter filter) {
        // File.listFiles gives null when dir is missing, is not a folder or can't be read, and
        // that null is passed on as the method's result.
        File[] entries = dir.listFiles();
        if (entries == null) {
            return null;
        }
        List<File> files = new ArrayList<File>();
        for (File entry : entries) {
            // Folders go through the filter too: a folder it accepts is listed itself and is still
            // descended into when recurse is set, so its files follow it in the result.
            if (filter.accept(entry)) {
                files.add(entry);
            }
            if (recurse && entry.isDirectory()) {
                File[] inner = listFiles(entry, true, filter);
                // A sub-folder that can't be read gives null and adds nothing, and the rest of the
                // listing goes on.
                for (int i = 0; inner != null && i < inner.length; i++) {
                    files.add(inner[i]);
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    /**
     * Decodes an asset, sub-sampled by the largest power of two that keeps both sides at least
     * minSideLength, or further while it has more than maxNumOfPixels pixels. Null when the asset
     * can't be read or decoded.
     */
    public static Bitmap makeBitmapFromAsset(int minSideLength, int maxNumOfPixels, AssetManager assets,
                                             String path, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        try {
            // The first pass only fills outWidth and outHeight. Both passes change the caller's
            // Options object in place.
            options.inJustDecodeBounds = true;
            decode(assets, path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // A stream that isn't an image leaves the sizes unset, so the method gives null before
            // any sampling.
            if (width <= 0 || height <= 0) {
                return null;
            }
            int sampleSize = 1;
            // Example: a 480 x 800 image with minSideLength 200 and maxNumOfPixels 384000 goes to
            // 2 (240 x 400) and stops there, since 480/4 = 120 is below 200. With maxNumOfPixels
            // 10000 it goes on through 4 (24000 pixels) to 8 (60 x 100 = 6000). The long cast
            // keeps the product from overflowing int.
            while ((width / (sampleSize * 2) >= minSideLength && height / (sampleSize * 2) >= minSideLength)
                    || (long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return decode(assets, path, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(AssetManager assets, String path, BitmapFactory.Options options) throws IOException {
        InputStream in = assets.open(path);
        // The finally closes the stream whether decoding returns or throws.
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Scales source to cover targetWidth x targetHeight (a smaller source only when scaleUp is
     * set; otherwise it is centred on a blank bitmap) and crops the middle of it. The scaler is
     * left unused: createScaledBitmap does the scaling.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight,
                                   boolean scaleUp, boolean recycle) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Taking the larger ratio makes both scaled sides reach the target, so one side fits
        // exactly and the other overhangs and is cropped.
        float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
        Bitmap result;
        if (scale > 1 && !scaleUp) {
            result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            // The offsets are halved differences. They go negative when a side of source is longer
            // than the target, and that side is then clipped equally at both edges. Example: 300 x
            // 100 into 400 x 200 is drawn at (50, 50).
            new Canvas(result).drawBitmap(source, (targetWidth - width) / 2, (targetHeight - height) / 2, null);
        } else {
            // Math.max stops rounding from leaving a side one pixel short, which would make the
            // crop below reach outside scaled. Example: 300 x 100 to 100 x 200 gives scale 2,
            // scaled 600 x 200, and a crop starting at x 250.
            int scaledWidth = Math.max(targetWidth, Math.round(width * scale));
            int scaledHeight = Math.max(targetHeight, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
            result = Bitmap.createBitmap(scaled, (scaledWidth - targetWidth) / 2,
                    (scaledHeight - targetHeight) / 2, targetWidth, targetHeight);
            // createScaledBitmap may hand back source itself and createBitmap may hand back scaled
            // itself, so only a separate intermediate bitmap is recycled.
            if (scaled != source && scaled != result) {
                scaled.recycle();
            }
        }
        // source is recycled only on request, and never when it is the returned bitmap.
        if (recycle && result != source) {
            source.recycle();
        }
        return result;
    }
}
