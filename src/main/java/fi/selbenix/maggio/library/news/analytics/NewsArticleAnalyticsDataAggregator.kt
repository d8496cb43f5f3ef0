/*
 * Builds the context maps sent with analytics events. Each call makes a fresh base map of
 * entitlements, the user token and privacy-consent data, and article context adds "article" and
 * "section" entries on top of it. The companion holds a shared, settable instance that starts as
 * null.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class NewsArticleAnalyticsDataAggregator(
    private val userTokenGateway: TokenGateway,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?
) {
    fun analyticsContextJson(article: NewsArticleFeedArticle): Map<String, Any?> =
        analyticsContextJson(analyticsDataFromArticle(article)?.toMutableMap(), null)

    /**
     * Each call starts from a new base map, so callers never share a returned map. The
     * article-only overload passes a null tab configuration.
     */
    fun analyticsContextJson(articleData: Map<*, *>?, tabConfiguration: TabConfiguration?): Map<String, Any?> {
        val analyticsContextJson = analyticsContextJson()
        analyticsContextJson["article"] = articleData
        analyticsContextJson["section"] = analyticsSectionDataFromTabConfig(tabConfiguration)?.toMutableMap()
        return analyticsContextJson
    }

    fun analyticsContextJson(): MutableMap<String, Any?> {
        // With no consent object, there are no accepted keys, so privacy_policy_consent is false
        // and the key list is empty.
        val acceptedKeys = privacyPolicyConsent?.getAcceptedKeys() ?: emptyList()
        return hashMapOf<String, Any?>().also {
                // The entitlements key is left out when there is no provider. It is an empty map
                // when the provider has no analytics data.
                entitlementsProvider?.apply { it["entitlements"] = analyticsData ?: hashMapOf<Any, Any>() }
                it["richie_user_token"] = userTokenGateway.token
                it["privacy_policy_consent"] = acceptedKeys.isNotEmpty()
                it["privacy_policy_consent_keys"] = acceptedKeys
                it["iab_tc_string"] = privacyPolicyConsent?.iabString ?: ""
                it["us_tc_string"] = privacyPolicyConsent?.usString ?: ""
            }
    }

    companion object {
        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}
