/*
 * Holds device facts in one shared instance; setDeviceInfo sets both together, and until it is
 * called displayResolution is null and isLowMemoryDevice is false.
 */
package fi.selbenix.maggio.reader

import fi.selbenix.maggio.reader.util.DisplayResolution

/**
 * Device facts that page rendering sizes its images by.
 */
enum class MaggioGlobals {
    CANVAS;

    var isLowMemoryDevice = false
        private set
    var displayResolution: DisplayResolution? = null
        private set

    fun setDeviceInfo(isLowMemoryDevice: Boolean, displayResolution: DisplayResolution) {
        this.isLowMemoryDevice = isLowMemoryDevice
        this.displayResolution = displayResolution
    }
}
