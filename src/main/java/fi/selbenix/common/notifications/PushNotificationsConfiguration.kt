package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration specifying how push notifications and topics are configured.
 *
 * @property appId Push notification app ID
 * @property registrationUrl URL of the push notification registration endpoint.
 * @property topicsDescription Description text of the topics screen
 * @property topicsTitle Title text of the topics screen (optional)
 * @property topics List of topics
 * @property permissionRequest Content of the permission request (optional)
 */
@Serializable
data class PushNotificationsConfiguration(
    @SerialName("push_app_id")
    @SerializedName("push_app_id")
    val appId: String,
    @Serializable(with = UrlSerializer::class)
    @SerialName("registration_url")
    @SerializedName("registration_url")
    val registrationUrl: URL,
    @SerialName("topics_description")
    @SerializedName("topics_description")
    val topicsDescription: String,
    @SerialName("topics_title")
    @SerializedName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerialName("permission_request")
    @SerializedName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?,
)
