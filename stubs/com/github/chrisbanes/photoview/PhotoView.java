/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry here serves: an ImageView
 * that shows its image fitted and centred and zooms it through the image matrix, with the members the photo gallery calls.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private final PhotoViewAttacher attacher = new PhotoViewAttacher(this);
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    public float getScale() {
        return attacher.getScale();
    }

    public float getMinimumScale() {
        return attacher.minimumScale;
    }

    public void setMinimumScale(float scale) {
        attacher.minimumScale = scale;
    }

    public float getMediumScale() {
        return attacher.mediumScale;
    }

    public void setMediumScale(float scale) {
        attacher.mediumScale = scale;
    }

    public float getMaximumScale() {
        return attacher.maximumScale;
    }

    public void setMaximumScale(float scale) {
        attacher.maximumScale = scale;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The attacher is not there yet while ImageView's constructor sets the layout's image.
        if (attacher != null) attacher.update();
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = super.setFrame(left, top, right, bottom);
        if (changed) attacher.update();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
