/*
 * Names the two kinds an ad can be: mraid or nativeType.
 */
package fi.selbenix.ads;

enum AdType {
    mraid,
    nativeType
}
