/*
 * Describes a push topic that both Gson and kotlinx.serialization can read.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationTopic(
    @SerializedName("id") val id: String,
    @SerializedName("auto_enable") @SerialName("auto_enable") private val _autoEnable: Boolean? = false,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null
) {
    /**
     * A JSON null for auto_enable reaches _autoEnable as null, and this getter reads it as false.
     */
    val autoEnable: Boolean get() = _autoEnable ?: false
}
