package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * The "news_paywall_meter" part of the paywall config. A period is a number of days that starts
 * with the first free article read in it.
 */
data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_per_period")
    val freeArticlesPerPeriod: Int = 0,

    @SerializedName("period_days")
    val periodDays: Int = 30,

    @SerializedName("required_entitlements")
    val requiredEntitlements: List<String> = emptyList(),

    @SerializedName("show_full_paywall_when_all_articles_used")
    val showFullPaywallWhenAllArticlesUsed: Boolean = false,

    @SerializedName("hide_meter_strip")
    val hideMeterStrip: Boolean = false,

    @SerializedName("display")
    val displayConfig: MeterDisplayConfig? = null,
)
