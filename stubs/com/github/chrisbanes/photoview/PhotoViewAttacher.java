/*
 * Stand-in for PhotoView's attacher (com.github.chrisbanes:PhotoView is not served): shows the image of a PhotoView
 * fitted and centred in the view (the base matrix) and keeps the user's zoom on top of it (the display matrix).
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PhotoViewAttacher {
    private final PhotoView view;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix matrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    float minimumScale = 1f;
    float mediumScale = 1.75f;
    float maximumScale = 3f;

    PhotoViewAttacher(PhotoView view) {
        this.view = view;
    }

    public float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Here animate is ignored, and an out-of-range scale is clamped; PhotoView animates, and
     * throws for such a scale.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        float clamped = Math.max(minimumScale, Math.min(maximumScale, scale));
        matrix.postScale(clamped / getScale(), clamped / getScale(), focalX, focalY);
        apply();
    }

    public boolean setDisplayMatrix(Matrix displayMatrix) {
        matrix.set(displayMatrix);
        apply();
        return true;
    }

    /** Fits the view's image into its size, centred, as the view's drawable or size changes. */
    void update() {
        Drawable drawable = view.getDrawable();
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(matrix);
        view.setImageMatrix(drawMatrix);
    }
}
