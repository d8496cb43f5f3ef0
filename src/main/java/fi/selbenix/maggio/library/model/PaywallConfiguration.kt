/*
 * Gson model of the paywall section, holding the in-app products and the news paywall meter;
 * either may be absent.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @field:SerializedName("iap_products") val iapProducts: IapProducts?,
    @field:SerializedName("news_paywall_meter") val newsPaywallMeterConfig: NewsPaywallMeterConfig?,
)
