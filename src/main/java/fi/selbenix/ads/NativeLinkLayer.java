package fi.selbenix.ads;

import android.graphics.Point;

/**
 * A link that covers the whole native ad: every tap opens its URL.
 */
class NativeLinkLayer {
    private final String mUrl;

    public NativeLinkLayer(String url) {
        mUrl = url;
    }

    /**
     * The point is ignored; any tap on the ad is a hit.
     */
    public boolean pointIntersects(Point point) {
        return true;
    }

    public String getURL() {
        return mUrl;
    }
}
