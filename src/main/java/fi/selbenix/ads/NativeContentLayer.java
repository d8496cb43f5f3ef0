package fi.selbenix.ads;

/**
 * A layer of a native ad that holds resources until it is disposed.
 */
interface NativeContentLayer {
    /**
     * Release what the layer holds; layers with nothing to free leave this empty.
     */
    void dispose();
}
