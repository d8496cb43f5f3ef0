package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

/**
 * Configuration specifying the permission request dialog content.
 *
 * @property title Title of the permission request dialog.
 * @property message Message body of the permission request dialog.
 */
@Serializable
data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String,
)
