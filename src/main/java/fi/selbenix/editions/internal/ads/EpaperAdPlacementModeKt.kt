package fi.selbenix.editions.internal.ads

/**
 * Reads the appconfig's epaper_ad_placement_mode; anything but "dynamic" means preplaced ads.
 */
internal fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    if (value.equals("dynamic", ignoreCase = true)) EpaperAdPlacementMode.DYNAMIC else EpaperAdPlacementMode.PREPLACED
