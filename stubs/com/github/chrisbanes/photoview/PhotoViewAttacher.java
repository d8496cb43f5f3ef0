/*
 * Stand-in for PhotoView's attacher (com.github.chrisbanes:PhotoView is not served): keeps the zoom of a
 * PhotoView as its image matrix.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;

public class PhotoViewAttacher {
    private final PhotoView view;
    private final Matrix matrix = new Matrix();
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

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        float clamped = Math.max(minimumScale, Math.min(maximumScale, scale));
        matrix.postScale(clamped / getScale(), clamped / getScale(), focalX, focalY);
        view.setImageMatrix(matrix);
    }

    public boolean setDisplayMatrix(Matrix displayMatrix) {
        matrix.set(displayMatrix);
        view.setImageMatrix(matrix);
        return true;
    }
}
