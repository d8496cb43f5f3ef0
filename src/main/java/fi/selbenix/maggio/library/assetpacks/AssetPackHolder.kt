package fi.selbenix.maggio.library.assetpacks

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the asset pack in use and tells observers when a new one is installed.
 */
object AssetPackHolder {
    private val subject: BehaviorSubject<AssetPack> = BehaviorSubject.create()

    val assetPackObservable: Observable<AssetPack> = subject

    @get:JvmName("assetPack")
    val assetPack: AssetPack?
        get() = subject.value

    fun getAssetPack(): AssetPack? = assetPack

    fun injectAssetPack(assetPack: AssetPack) {
        subject.onNext(assetPack)
    }
}
