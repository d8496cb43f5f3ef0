/*
 * Finds and decodes a fallback image for a placement, then computes where to draw it.
 * getPlaceholderImage asks getPlaceholderImageFile for a default-portrait or default-landscape
 * file in the placement's cache folder. It reads that file through a Sentry-instrumented stream
 * and decodes it. getRectForDrawingPlaceholderImage then scales the bitmap to cover a target
 * rectangle and centres it.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class PlaceholderImages {
    public PlaceholderImages() {
    }

    /**
     * Returns null when no matching file exists or it cannot be opened; BitmapFactory also returns
     * null for data it cannot decode.
     */
    public static Bitmap getPlaceholderImage(String placementID, File cacheParentDir, boolean isPortrait) {
        File imageFile = getPlaceholderImageFile(placementID, cacheParentDir, isPortrait);
        if (imageFile == null) {
            Log.warn("No placeholder image file found.");
            return null;
        }
        Log.info("Getting bitmap for '" + imageFile.getAbsolutePath() + "'.");
        FileInputStream imageStream;
        try {
            imageStream = SentryFileInputStream.Factory.create(new FileInputStream(imageFile.getAbsolutePath()), imageFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        }
        InputStream bufferedInputStream = null;
        Bitmap image;
        try {
            bufferedInputStream = new BufferedInputStream(imageStream);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and drops alpha, so transparent areas are not kept.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image = BitmapFactory.decodeStream(bufferedInputStream, null, options);
        } catch (Throwable e) {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (imageStream != null) {
                    imageStream.close();
                }
            } catch (IOException closeError) {
                Log.error(closeError);
            }
            // Streams are closed before the decode error is rethrown, and a failure while closing
            // is only logged.
            throw e;
        }
        // On success both streams are closed; close errors are logged and the decoded image is
        // still returned.
        try {
            bufferedInputStream.close();
            imageStream.close();
        } catch (IOException e) {
            Log.error(e);
        }
        return image;
    }

    private static File getPlaceholderImageFile(String placementID, File cacheParentDir, boolean isPortrait) {
        String imageFileNameWithoutExtension = isPortrait ? "default-portrait" : "default-landscape";
        String[] imageFileExtensions = {"png", "jpg", "jpeg"};
        File adDirectory = new File(cacheParentDir, placementID);
        if (!adDirectory.exists()) {
            Log.warn("Ad directory does not exist: " + adDirectory.getAbsolutePath());
            return null;
        }
        File[] files = adDirectory.listFiles();
        String placeholderImageFileName = null;
        for (File file : files) {
            // Names are lower-cased in Locale.US, so "Default-Portrait.PNG" matches, and the
            // file's original name is kept for the returned path.
            String lowerCaseName = file.getName().toLowerCase(Locale.US);
            int i = 0;
            while (true) {
                if (i >= imageFileExtensions.length) {
                    break;
                }
                // The first file in listing order with an allowed extension wins.
                if (lowerCaseName.equals(imageFileNameWithoutExtension + "." + imageFileExtensions[i])) {
                    placeholderImageFileName = file.getName();
                    break;
                }
                i++;
            }
            if (placeholderImageFileName != null) {
                break;
            }
        }
        if (placeholderImageFileName == null) {
            return null;
        }
        return new File(adDirectory, placeholderImageFileName);
    }

    /**
     * Aspect-fill: the larger scale factor is used, so the target is fully covered and any
     * overflow is split evenly on both sides.
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap image, Rect rect) {
        double widthScaleFactor = (double) rect.width() / image.getWidth();
        double heightScaleFactor = (double) rect.height() / image.getHeight();
        double scaleFactor = Math.max(widthScaleFactor, heightScaleFactor);
        // Example: a 1000x500 target and a 200x200 image give factors 5 and 2.5, so w is 1000, h
        // is 1000 and t is top-250, and the result spans top-250 to top+750.
        double w = widthScaleFactor > heightScaleFactor ? rect.width() : image.getWidth() * scaleFactor;
        double h = widthScaleFactor > heightScaleFactor ? image.getHeight() * scaleFactor : rect.height();
        int l = (int) (rect.left + ((rect.width() - w) / 2.0d));
        int t = (int) (rect.top + ((rect.height() - h) / 2.0d));
        return new Rect(l, t, (int) (l + w), (int) (t + h));
    }
}
