/*
 * Builds an ad view from the "layers" array of a JSON config. Color and image entries become
 * full-size child views kept in the content list, and link entries become tap targets kept in a
 * separate list. Each touch goes first to an optional intercept helper that decides whether the
 * parent may take the gesture, then to a pinch detector, then to a tap detector. The pinch
 * detector updates the shared zoom fields and re-lays out the image layers. When the pinch ends,
 * an animator eases the zoom back to 1 and then resets the zoom fields, and a tap reports the
 * first link hit to the listener.
 */
package fi.selbenix.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {
    /**
     * Zoom multiplier applied to image layers; 1 means unzoomed, and pinching keeps it between 1
     * and 5.
     */
    private float mScaleFactor;
    /**
     * Pinch focus captured when a pinch begins; layout uses it as the fixed pivot point of the
     * zoom.
     */
    private float mScaleFocusX;
    private float mScaleFocusY;
    /**
     * Distance the pinch focus has moved since the pinch began, added to the layout so a
     * two-finger drag pans the zoomed image.
     */
    private float mScaleTranslationX;
    private float mScaleTranslationY;
    private final GestureDetectorCompat mGestureDetector;
    private final InterceptListener mInterceptListener;
    private final Listener mListener;
    private final ScaleGestureDetector mScaleDetector;

    public interface Listener {
        void onLinkClicked(String url);
    }

    /**
     * setupLayers runs last because it fills mLinks and mContentLayers, which must already exist;
     * the final fields declared further down are also assigned here.
     */
    public NativeView(Context context, Ad ad, JSONObject config, Listener listener, Executor executor, boolean isInterceptTouchSlopEnabled) {
        super(context);
        this.mScaleFactor = 1.0f;
        this.mScaleFocusX = 0.0f;
        this.mScaleFocusY = 0.0f;
        this.mScaleTranslationX = 0.0f;
        this.mScaleTranslationY = 0.0f;
        this.mLinks = new ArrayList();
        this.mContentLayers = new ArrayList();
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(0));
        this.mGestureDetector = new GestureDetectorCompat(context, new TapListener(0));
        this.mInterceptListener = new InterceptListener(context);
        this.mListener = listener;
        this.mIsTouchInterceptionEnabled = isInterceptTouchSlopEnabled;
        setupLayers(ad, config, executor);
    }

    /**
     * Packs 0..1 channel values into an ARGB int; out-of-range values are only logged and still
     * used, and a missing key throws JSONException, so the layer is skipped.
     */
    private void addColorLayer(JSONObject layer) {
        try {
            JSONObject colorObject = layer.getJSONObject("color");
            double red = colorObject.getDouble("red");
            if (red < 0.0d || red > 1.0d) {
                Log.error("Invalid red value: ".concat(String.valueOf(red)));
            }
            double green = colorObject.getDouble("green");
            if (green < 0.0d || green > 1.0d) {
                Log.error("Invalid green value: ".concat(String.valueOf(green)));
            }
            double blue = colorObject.getDouble("blue");
            if (blue < 0.0d || blue > 1.0d) {
                Log.error("Invalid blue value: ".concat(String.valueOf(blue)));
            }
            // Opacity is read from the layer itself, not from its color object.
            double opacity = layer.getDouble("opacity");
            if (opacity < 0.0d || opacity > 1.0d) {
                Log.error("Invalid opacity value: ".concat(String.valueOf(opacity)));
            }
            // Each channel is scaled by 255 and truncated, then shifted into its byte, e.g.
            // opacity 0.5, red 1, green 0, blue 0 gives (127<<24)+(255<<16) = 0x7FFF0000.
            addContentLayer(new NativeColorLayer(getContext(), ((int) (opacity * 255.0d) << 24) + ((int) (red * 255.0d) << 16) + ((int) (green * 255.0d) << 8) + ((int) (blue * 255.0d))));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    /**
     * Only View layers are kept; FrameLayout draws children in the order they were added, so later
     * config entries appear on top.
     */
    private void addContentLayer(NativeContentLayer layer) {
        if (layer instanceof View) {
            View layerView = (View) layer;
            // Every content layer fills the whole view; image layers are later repositioned by
            // layoutContentLayers.
            layerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(layerView);
            this.mContentLayers.add(layer);
            return;
        }
        Log.warn("Only view content layers are supported.");
    }

    private void addImageLayer(JSONObject layer, Ad ad, Executor executor) {
        try {
            // requiredOrientation stays 0 unless "landscape" (2) or "portrait" (1) is given;
            // scaleType defaults to 1 (aspect-fill), and "aspect-fit" gives 0.
            int requiredOrientation = 0;
            int scaleType = 1;
            if (layer.has("scaleType")) {
                String scaleTypeName = layer.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeName)) {
                    scaleType = 0;
                } else if (!"aspect-fill".equals(scaleTypeName)) {
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeName + ", using aspect-fill");
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }
            String imageName = layer.getString("image");
            // Image names are resolved relative to the ad's directory.
            String absolutePath = new File(ad.getDir(), imageName).getAbsolutePath();
            if (layer.has("requiredOrientation")) {
                String orientation = layer.getString("requiredOrientation");
                if ("landscape".equals(orientation)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(orientation)) {
                    requiredOrientation = 1;
                } else {
                    Log.warn("Unsupported required orientation type - " + orientation + ", using none as default");
                }
            }
            addContentLayer(new NativeImageLayer(getContext(), absolutePath, scaleType, requiredOrientation, executor));
        } catch (JSONException e) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    /**
     * Links do not become views; they are stored only for hit-testing in processTap, and a missing
     * "url" skips the layer.
     */
    private void addLinkLayer(JSONObject layer) {
        try {
            this.mLinks.add(new NativeLinkLayer(layer.getString("url")));
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    /**
     * Only NativeImageLayer children are moved, and color layers keep the plain frame layout. Each
     * image is scaled by mScaleFactor about the pinch focus and then shifted by the pan
     * translation.
     */
    private void layoutContentLayers(float width, float height) {
        for (NativeContentLayer layer : this.mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                NativeImageLayer nativeImageLayer = (NativeImageLayer) layer;
                // Offset is -(factor-1)*focus + translation, e.g. width 1000, focus x 400, factor
                // 2, no pan gives left -400 and right 1600, so x 400 still maps to 400.
                int left = (int) ((this.mScaleFactor - 1.0f) * (-this.mScaleFocusX)) + (int) this.mScaleTranslationX;
                int top = (int) ((this.mScaleFactor - 1.0f) * (-this.mScaleFocusY)) + (int) this.mScaleTranslationY;
                nativeImageLayer.layout(left, top, left + ((int) (this.mScaleFactor * width)), top + ((int) (this.mScaleFactor * height)));
            }
        }
    }

    private void openURL(String url) {
        this.mListener.onLinkClicked(url);
    }

    /**
     * Links are checked in config order, and only the first one that contains the point is opened;
     * a tap that misses every link does nothing.
     */
    private void processTap(Point point) {
        Iterator<NativeLinkLayer> it = this.mLinks.iterator();
        while (true) {
            if (it.hasNext()) {
                NativeLinkLayer nativeLinkLayer = it.next();
                if (nativeLinkLayer.pointIntersects(point)) {
                    openURL(nativeLinkLayer.getURL());
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * A JSONException, for example no "layers" array or an entry without "type", stops the loop,
     * and the layers added before it are kept.
     */
    private void setupLayers(Ad ad, JSONObject config, Executor executor) {
        try {
            JSONArray layers = config.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.getJSONObject(i);
                String layerType = layer.getString("type");
                // The switch on the string's hash is confirmed with equals so that another string
                // with the same hash is treated as unsupported.
                switch (layerType.hashCode()) {
                    case 94842723:
                        if (layerType.equals("color")) {
                            addColorLayer(layer);
                            break;
                        }
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                    case 100313435:
                        if (layerType.equals("image")) {
                            addImageLayer(layer, ad, executor);
                            break;
                        }
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                    case 3321850:
                        if (layerType.equals("link")) {
                            addLinkLayer(layer);
                            break;
                        }
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                    default:
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }
        // Layout is requested even when parsing failed, so any layers that were added are still
        // positioned.
        requestLayout();
    }

    /**
     * Releases the content layers only; the link entries are left untouched.
     */
    public void dispose() {
        for (NativeContentLayer layer : this.mContentLayers) {
            layer.dispose();
        }
    }

    /**
     * Runs the normal frame layout first, then lets the zoom geometry override where the image
     * layers sit.
     */
    @Override // android.view.ViewGroup, android.view.View
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutContentLayers(right, bottom);
    }

    @Override // android.view.View
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        // The intercept decision is made before the detectors see the event, so the parent is told
        // on each event whether it may take over the gesture.
        if (this.mIsTouchInterceptionEnabled) {
            getParent().requestDisallowInterceptTouchEvent(this.mInterceptListener.shouldDisallowTouchIntercept(event));
        }
        this.mScaleDetector.onTouchEvent(event);
        if (this.mScaleDetector.isInProgress()) {
            // Re-lays out the images on every event of an active pinch so the zoom follows the
            // fingers.
            layoutContentLayers(getRight(), getBottom());
        }
        this.mGestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of each gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Set once from the constructor flag; when false, the parent is never asked to hold back from
     * intercepting.
     */
    private final boolean mIsTouchInterceptionEnabled;
    private final List<NativeLinkLayer> mLinks;
    private final List<NativeContentLayer> mContentLayers;

    /**
     * Writes the outer view's zoom fields; its own fields keep the pinch start point, and the pan
     * translation is measured from that point.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mInitialScaleFocusX;
        private float mInitialScaleFocusY;

        @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector gives the change since the previous event, so factors multiply, e.g.
            // factor 4 times 1.5 becomes 6 and is clamped to 5.
            NativeView.this.mScaleFactor *= detector.getScaleFactor();
            NativeView.this.mScaleFactor = Math.max(1.0f, Math.min(NativeView.this.mScaleFactor, 5.0f));
            // Translation is measured from the pinch start, not from the previous event.
            NativeView.this.mScaleTranslationX = detector.getFocusX() - this.mInitialScaleFocusX;
            NativeView.this.mScaleTranslationY = detector.getFocusY() - this.mInitialScaleFocusY;
            return true;
        }

        @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The same focus is stored both as the layout pivot and as the reference point for
            // translation.
            NativeView.this.mScaleFocusX = detector.getFocusX();
            NativeView.this.mScaleFocusY = detector.getFocusY();
            this.mInitialScaleFocusX = NativeView.this.mScaleFocusX;
            this.mInitialScaleFocusY = NativeView.this.mScaleFocusY;
            return super.onScaleBegin(detector);
        }

        /**
         * Animates the scale factor and the pan back to their rest values over 200 ms. The pivot
         * stays fixed, so the image shrinks back toward the same point.
         */
        @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            this.mInitialScaleFocusX = 0.0f;
            this.mInitialScaleFocusY = 0.0f;
            PropertyValuesHolder scaleFactor = PropertyValuesHolder.ofFloat("scaleFactor", NativeView.this.mScaleFactor, 1.0f);
            PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat("translationX", NativeView.this.mScaleTranslationX, 0.0f);
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", NativeView.this.mScaleTranslationY, 0.0f);
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scaleFactor, translationX, translationY).setDuration(200L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float factor = (float) animation.getAnimatedValue("scaleFactor");
                float animatedTranslationX = (float) animation.getAnimatedValue("translationX");
                float animatedTranslationY = (float) animation.getAnimatedValue("translationY");
                NativeView.this.mScaleFactor = factor;
                NativeView.this.mScaleTranslationX = animatedTranslationX;
                NativeView.this.mScaleTranslationY = animatedTranslationY;
                // Each animation frame writes the zoom fields and repositions the image layers.
                layoutContentLayers(getRight(), getBottom());
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation resets the zoom state in the same way as one that
                    // finishes normally.
                    onAnimationEnd(animation);
                }

                @Override
                // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
                public void onAnimationEnd(Animator animation) {
                    // Sets exact rest values, because the last animated frame is not relied on to
                    // land exactly on them.
                    NativeView.this.mScaleFactor = 1.0f;
                    NativeView.this.mScaleFocusX = 0.0f;
                    NativeView.this.mScaleFocusY = 0.0f;
                    NativeView.this.mScaleTranslationX = 0.0f;
                    NativeView.this.mScaleTranslationY = 0.0f;
                    layoutContentLayers(getRight(), getBottom());
                }
            });
            animator.start();
        }

        private ScaleListener() {
        }

        public ScaleListener(int i) {
            this();
        }
    }

    /**
     * Only onSingleTapUp acts; every other callback returns false or does nothing.
     */
    public class TapListener implements GestureDetector.OnGestureListener {
        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public void onLongPress(MotionEvent event) {
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public void onShowPress(MotionEvent event) {
        }

        @Override // android.view.GestureDetector.OnGestureListener
        public boolean onSingleTapUp(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            NativeView.this.processTap(new Point(x, y));
            // After link hit-testing, the tap is also passed on as a normal click to any click
            // listener and to accessibility services.
            NativeView.this.performClick();
            return true;
        }

        private TapListener() {
        }

        public TapListener(int i) {
            this();
        }
    }

    /**
     * Decides per event whether the parent should be kept from intercepting. It holds the touch
     * here for multi-touch and for small single-finger moves, and lets the parent take over once a
     * drag passes half the paging touch slop.
     */
    public static class InterceptListener {
        private Point mInitialTouch;
        /**
         * Half of this value is the drag threshold, using integer division, so a slop of 33 gives
         * 16.
         */
        private final int mTouchSlop;

        public InterceptListener(Context context) {
            this.mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        }

        public boolean shouldDisallowTouchIntercept(MotionEvent event) {
            // Multi-touch gestures are always kept by this view
            if (event.getPointerCount() > 1) {
                return true;
            }
            // Any other action, such as pointer up or down, keeps the touch here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture records its start point and keeps the touch here.
                    this.mInitialTouch = new Point((int) event.getX(), (int) event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    this.mInitialTouch = null;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // With no start point, because the slop was already exceeded or no down was
                    // seen, every later move lets the parent intercept.
                    if (this.mInitialTouch != null) {
                        int currentX = (int) event.getX();
                        int currentY = (int) event.getY();
                        int xDifference = Math.abs(currentX - this.mInitialTouch.x);
                        int yDifference = Math.abs(currentY - this.mInitialTouch.y);
                        // Example: with slop 32 the threshold is 16, so a 17 px move in either
                        // axis releases the gesture to the parent.
                        if (xDifference > this.mTouchSlop / 2 || yDifference > this.mTouchSlop / 2) {
                            // Clearing the start point makes the release last until the next
                            // ACTION_DOWN.
                            this.mInitialTouch = null;
                        } else {
                            return true;
                        }
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    this.mInitialTouch = null;
                    return false;
                default:
                    return true;
            }
        }
    }
}
