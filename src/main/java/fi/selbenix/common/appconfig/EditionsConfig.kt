/*
 * Holds app settings decoded with kotlinx.serialization: ad placement mode, decryption key and IV,
 * issue endpoints, org and crossword rules, and analytics options, and it implements SdkConfig by
 * overriding its app id. Only the issue metadata URL is non-nullable, and the URL fields are
 * parsed by the URL serializers, while the issue list template stays a raw string.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * No property has a default value, so kotlinx.serialization treats every key as required, though
 * nullable ones may hold null; key and iv have no SerialName and are read under their property
 * names.
 */
@Serializable
data class EditionsConfig(
    @SerialName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerialName("richie_app_id")
    override val richieAppId: String?,
    //
    // Decryption parameters
    //
    val key: String?,
    val iv: String?,
    //
    // Endpoints
    //
    @Serializable(with = UrlSerializer::class)
    @SerialName("editions_issue_metadata_url")
    val editionsIssueMetadataUrl: URL,
    @Serializable(with = OptionalUrlSerializer::class)
    @SerialName("editions_issue_list_url")
    val editionsIssueListUrl: URL?,
    @SerialName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    //
    // Rules
    //
    @SerialName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerialName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
    //
    // Analytics options
    //
    @SerialName("analytics_include_pageview_duration")
    val analyticsIncludePageviewDuration: Boolean?,
    //
    // Analytics settings
    //
    @SerialName("editions_analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
) : SdkConfig
