/*
 * Picks a layout specification from the latest app config and asset access and republishes it to
 * subscribers. Each pair of inputs goes through three stages. On the io scheduler the asset named
 * by the config is read. On the computation scheduler it is parsed as JSON and resolved, with the
 * asset's specification preferred over the config's own. The result is delivered on the UI
 * executor into a BehaviorSubject. Subscribers attach to that subject, so each gets the latest
 * selection at once, and getLayoutSpec reads it synchronously; makeLive wires the inputs to a user
 * profile's app config and the shared asset pack, dropping repeated values.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/** Emits the [Selection] of the [LayoutSpecification] chosen for the current app config and asset pack. */
class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>
) : Observable<ConfigSelector.Selection>() {

    /**
     * Data-class equality lets distinctUntilChanged in makeLive skip configs whose spec and asset
     * name are unchanged, so no reload is triggered.
     */
    data class N3KConfig(val layoutSpec: LayoutSpecification?, val assetName: String?)

    sealed class Selection {
        abstract val specification: LayoutSpecification?

        data class Spec(override val specification: LayoutSpecification) : Selection()
        /**
         * Emitted when neither the asset nor the app config yields a specification; getLayoutSpec
         * cannot tell this apart from having no selection yet, since it returns null for both.
         */
        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }
    }

    fun getLayoutSpec(): LayoutSpecification? {
        return when (val current = specSubject.value) {
            // The subject holds no value until both inputs have emitted at least once.
            null -> null
            is Selection.Spec -> current.specification
            Selection.NoSpecFound -> null
        }
    }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        if (observer == null) return
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    /**
     * Must stay above the init block: property initializers and init blocks run in source order,
     * so the pipeline would otherwise subscribe a still-null subject.
     */
    private val specSubject = BehaviorSubject.create<Selection>()

    companion object {
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            val configObservable = AppConfigListenerObservable(userProfile)
                .map { appConfig -> appConfig.toN3KConfig() }
                .distinctUntilChanged()

            // Asset packs are considered the same when they share an assets directory
            val assetObservable = AssetPackHolder.assetPackObservable
                .distinctUntilChanged { assetPack: AssetPack -> assetPack.assetsDir }
                .map { assetPack ->
                    AssetAccess.newWithAssetPack(assetPack)
                }

            return ConfigSelector(configObservable, assetObservable)
        }
    }

    init {
        // combineLatest waits for one value from each source, then recomputes on every later
        // emission of either.
        Observable.combineLatest(
            appConfigObservable, assetAccessObservable,
            ::Pair
        )
            .observeOn(Schedulers.io())
            .map { (n3kConfig, assetAccess): Pair<N3KConfig, AssetAccess> ->
                loadConfigAsset(n3kConfig, assetAccess)
            }
            .observeOn(Schedulers.computation())
            .map { config -> processAsset(config) }
            .map { config: AssetProcessingResult ->
                findSpecification(config)
            }
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }
}

private fun AppConfig.toN3KConfig(): ConfigSelector.N3KConfig =
    ConfigSelector.N3KConfig(news3000Config, news3000Asset)

/**
 * Reads the asset that the config names, if it names one.
 */
private fun loadConfigAsset(config: ConfigSelector.N3KConfig, assetAccess: AssetAccess): AssetLoadResult =
    AssetLoadResult(config, config.assetName?.let { assetAccess.data(it) })

/**
 * An asset that isn't a layout specification is logged and gives no specification.
 */
private fun processAsset(result: AssetLoadResult): AssetProcessingResult {
    // With no asset name, or no data for it, spec stays null and nothing is logged.
    val spec = result.asset?.let { asset ->
        try {
            registerTypeAdapters(GsonBuilder()).create().fromJson(String(asset), LayoutSpecification::class.java)
        } catch (e: Exception) {
            Log.warn("Couldn't read the layout specification asset ${result.config.assetName}", e)
            // A failed parse gives no asset spec, so findSpecification falls back to the config's
            // layoutSpec.
            null
        }
    }
    return AssetProcessingResult(result.config, spec)
}

/**
 * The asset's specification wins over the one in the app config.
 */
private fun findSpecification(result: AssetProcessingResult): ConfigSelector.Selection =
    (result.spec ?: result.config.layoutSpec)?.let { ConfigSelector.Selection.Spec(it) }
        ?: ConfigSelector.Selection.NoSpecFound
