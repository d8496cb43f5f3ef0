/*
 * Holds one package constant, the SDK version string.
 */
package fi.selbenix.ads;

class RichieConstants {
    static final String SDK_VERSION = "202406018";

    public RichieConstants() {
    }
}
