package fi.selbenix.maggio.reader.model.view

/**
 * The device's screen sizes in pixels for both orientations, its heap limit in bytes and its dpi.
 */
data class DisplayEnvironment(
    val portraitScreenWidth: Int,
    val portraitScreenHeight: Int,
    val landscapeScreenWidth: Int,
    val landscapeScreenHeight: Int,
    val maxHeapBytes: Long,
    val deviceDpi: Int,
)
