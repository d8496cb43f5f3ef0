/*
 * On each call, builds a MergeAssetAccess for the given asset pack by delegating to the
 * companion's newWithAssetPack.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.MergeAssetAccess

internal class MergeCallerFactory(
    private val receiver: MergeAssetAccess.Companion
) : (AssetPack) -> MergeAssetAccess {

    override fun invoke(assetPack: AssetPack) = receiver.newWithAssetPack(assetPack)
}
