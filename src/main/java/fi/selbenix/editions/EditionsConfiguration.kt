/*
 * Sets the maximum zoom factor and where editions are stored.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration(
    val maxZoomFactor: Float = 1F,
    val storageLocation: StorageOption = StorageOption.INTERNAL
)
