package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the asset pack in use and tells observers when a new one is installed.
 */
object AssetPackHolder {
    /**
     * A BehaviorSubject replays the latest pack to new observers; there is none before the first
     * injection.
     */
    private val subject: BehaviorSubject<AssetPack> = BehaviorSubject.create()

    val assetPackObservable: Observable<AssetPack> = subject

    @get:JvmName("assetPack")
    val assetPack: AssetPack?
        get() = subject.value

    fun getAssetPack(): AssetPack? = assetPack

    private var cachingAssetAccess: Pair<AssetPack, AssetAccess>? = null

    /**
     * Asset access that caches what it reads, one for each installed asset pack.
     */
    fun getCachingAssetAccess(): AssetAccess? {
        val pack = assetPack ?: return null
        // Reused only for the same pack instance; a new pack gets a fresh cache.
        cachingAssetAccess?.takeIf { it.first === pack }?.let { return it.second }
        return AssetAccess.newCachingWithAssetPack(pack).also { cachingAssetAccess = pack to it }
    }

    fun injectAssetPack(assetPack: AssetPack) {
        subject.onNext(assetPack)
    }
}
