package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.net.URL
import java.util.Date

/**
 * An alert of the app config: shown by AlertPresenter according to its nag type, hidden from
 * app versions above maxVersion.
 */
class AlertDescription(
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("max_version") val maxVersion: Int?,
    @SerializedName("nag_type") val nagType: NagType?,
    @JsonAdapter(DateParser::class)
    @SerializedName("modified") val modified: Date?,
    @SerializedName("buttons") val buttons: List<Button>,
) {
    /**
     * A JSON value not listed here makes Gson read nagType as null.
     */
    enum class NagType {
        @SerializedName("always") ALWAYS,
        @SerializedName("once") ONCE,
        @SerializedName("always_quit") ALWAYS_QUIT,
    }

    class Button(
        @SerializedName("title") val title: String?,
        @SerializedName("action_url") val actionUrl: URL?,
    )
}
