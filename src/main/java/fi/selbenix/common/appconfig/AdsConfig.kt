/*
 * Holds the ads settings; the app id comes from one nullable serialized field.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdsConfig(
        @SerialName("richie_app_id")
        override val richieAppId: String?
) : SdkConfig
