/*
 * Wraps a name-to-bytes lookup for reading merge assets by file name; newWithAssetPack backs it
 * with an asset pack's getDataFile.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

data class MergeAssetAccess(private val dataForFile: (String) -> ByteArray?) {

    fun data(name: String) = dataForFile(name)

    companion object {

        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess =
            MergeAssetAccess { name -> assetPack.getDataFile(name) }
    }
}
