/*
 * Shows a locally stored image as an ad layer. The file is decoded on the given executor, with the
 * decoded size bounded by the display size and the required orientation, and the bitmap is set in
 * the follow-up step. When an orientation is required, the view hides itself whenever its size
 * does not match that orientation, and shows itself again when it does. Once the layer is
 * disposed, no bitmap is set on it.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    /**
     * Upper bound passed to the sampled decode, so large files are scaled down to at most screen
     * size.
     */
    private final IntSize mMaxImageSize;
    private final int mRequiredOrientation;
    private boolean mDisposed;

    public NativeImageLayer(Context context, String imagePath, int scaleType, int requiredOrientation, Executor executor) {
        super(context, null);

        mRequiredOrientation = requiredOrientation;

        // For example, a 1080×2400 display gives a bound of 1080×2400 for portrait (1), 2400×1080
        // for landscape (2), and 1080×1080 for any other value.
        IntSize displaySize = Helpers.getDisplayResolution(context);
        int smallestSide = Math.min(displaySize.getWidth(), displaySize.getHeight());
        int biggestSide = Math.max(displaySize.getWidth(), displaySize.getHeight());

        switch (requiredOrientation) {
            case 1: // Portrait
                mMaxImageSize = new IntSize(smallestSide, biggestSide);
                break;
            case 2: // Landscape
                mMaxImageSize = new IntSize(biggestSide, smallestSide);
                break;
            default: // don't care
                mMaxImageSize = new IntSize(smallestSide, smallestSide);
                break;
        }
        setAdjustViewBounds(true);
        // Only the value 1 selects CENTER_CROP. Every other value falls back to FIT_CENTER.
        if (scaleType == 1) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
        }

        LegacyAsyncTask.asyncTask(() -> {
                    // Checking before decoding avoids reading the file for a layer that was
                    // already disposed. A missing file leaves the view empty.
                    if (mDisposed) {
                        return null;
                    }
                    File imageFile = new File(imagePath);
                    if (!imageFile.exists()) {
                        return null;
                    }
                    return BitmapUtils.decodeSampledBitmapFromFile(imageFile, mMaxImageSize.getWidth(),
                        mMaxImageSize.getHeight());
                },
                (bitmap) -> {
                    // Checked again after decoding, because dispose may have run while the bitmap
                    // was being decoded.
                    if (mDisposed) {
                        return null;
                    }
                    if (bitmap != null) {
                        setImageBitmap(bitmap);
                    }
                    return null;
                },
                executor
        );
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        // After this flag is set, neither background step sets an image on the view.
        mDisposed = true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Value 0 means no orientation requirement, so the alpha is never changed.
        if (mRequiredOrientation == 0) {
            return;
        }

        // A square size (w equal to h) counts as portrait (1), so a landscape-only layer stays
        // hidden in that case.
        int actualOrientation = w > h ? 2 : 1;
        if (actualOrientation == mRequiredOrientation) {
            setAlpha(1f);
        } else {
            setAlpha(0f);
        }
    }
}
