package fi.selbenix.common

import android.content.Context
import android.view.View

/** An ad of some provider, with the lifecycle its host drives. */
interface AdViewContainer {
    fun preload(callback: () -> Unit)

    fun load(callback: () -> Unit)

    fun didAppear()

    fun didDisappear()

    fun dispose()

    /**
     * May return null, so hosts must handle an ad without a view.
     */
    fun getView(): View?
}

/** Makes the ad views of one ad provider, with the consent strings that the provider needs. */
interface AdViewProvider {
    val id: String
    var iabConsentString: String?
    var usPrivacyConsentString: String?
    var context: Context?

    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
