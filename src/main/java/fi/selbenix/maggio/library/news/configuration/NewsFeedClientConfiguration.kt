/*
 * Holds the settings a news feed client uses to fetch one feed: its URL, how it sends
 * authorization, optional merge and article display settings, and whether to skip background
 * refresh. The JSON form, Raw, is turned into this typed form by fromRaw. fromRaw folds two
 * booleans and a token-source string into a single sealed AuthRefreshMode. The configuration
 * crosses Android component boundaries as a Parcelable, using a hand-written CREATOR that must
 * read fields in exactly the order writeToParcel writes them.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.parcelableCreator

/**
 * articlesDisplayConfiguration is a var, so it can be replaced after construction, unlike the
 * other fields.
 */
data class NewsFeedClientConfiguration(
    val url: String,
    val authRefreshMode: AuthRefreshMode = AuthRefreshMode.NoAuthorization,
    val mergeConfig: NewsFeedMergeConfiguration? = null,
    val skipBackgroundRefresh: Boolean = false,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null
) : Parcelable {
    /**
     * True for both authorized modes, whatever their token source.
     */
    val sendAuthorizationHeader: Boolean
        get() {
            return when (authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization,
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }
        }

    /**
     * Only SendAuthorizationNoHiddenRefresh gives true. Both getters use exhaustive whens over the
     * sealed class, so a new mode will not compile until it is handled here.
     */
    val skipHiddenRefresh: Boolean
        get() {
            return when (authRefreshMode) {
                AuthRefreshMode.NoAuthorization -> false
                is AuthRefreshMode.SendAuthorization -> false
                is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> true
            }
        }

    /**
     * Each subclass is one allowed combination of the raw send_authorization_header and
     * skip_authenticated_hidden_refresh flags; fromRaw rejects the fourth combination.
     */
    sealed class AuthRefreshMode : Parcelable {
        @Parcelize
        object NoAuthorization : AuthRefreshMode()

        @Parcelize
        data class SendAuthorization(val source: AuthTokenSource) : AuthRefreshMode()

        @Parcelize
        data class SendAuthorizationNoHiddenRefresh(val source: AuthTokenSource) : AuthRefreshMode()
    }

    @Parcelize
    enum class AuthTokenSource : Parcelable {
        RICHIE_TOKEN,
        OAUTH2_ID,
        OAUTH2_ACCESS
    }

    /**
     * articlesDisplayConfiguration has no SerializedName, so Gson matches it by its field name.
     */
    data class Raw(
        @SerializedName("url")
        val url: String,
        @SerializedName("merge")
        val mergeConfig: NewsFeedMergeConfiguration? = null,
        @SerializedName("send_authorization_header")
        val sendAuthorizationHeader: Boolean = false,
        @SerializedName("skip_background_refresh")
        val skipBackgroundRefresh: Boolean = false,
        @SerializedName("skip_authenticated_hidden_refresh")
        val skipAuthenticatedHiddenRefresh: Boolean = false,
        @SerializedName("authorization_header_token_source")
        val authorizationHeaderTokenSource: String? = null,
        var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null
    )

    companion object {
        fun fromRaw(raw: Raw): NewsFeedClientConfiguration? {
            // A missing value quietly falls back to RICHIE_TOKEN, and an unknown one falls back
            // after a warning. The source is worked out even when the mode ends up as
            // NoAuthorization, which ignores it.
            val authSource = when (raw.authorizationHeaderTokenSource) {
                null,
                "richie_token" -> AuthTokenSource.RICHIE_TOKEN
                "oauth2_id" -> AuthTokenSource.OAUTH2_ID
                "oauth2_access" -> AuthTokenSource.OAUTH2_ACCESS
                else -> {
                    Log.warn("Invalid authorization_header_token_source value ${raw.authorizationHeaderTokenSource}, defaulting to richie_token")
                    AuthTokenSource.RICHIE_TOKEN
                }
            }

            // Skipping the authenticated hidden refresh makes no sense without authorization, so
            // the whole feed is rejected with null rather than corrected.
            if (!raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh) {
                Log.warn("Invalid configuration for feed: send_authorization_header was false but skip_authenticated_hidden_refresh was true")
                return null
            }

            // With (send, skip): (false, false) gives NoAuthorization, (true, true) gives
            // NoHiddenRefresh, and (true, false) gives SendAuthorization. For example, send=true,
            // skip=false with "oauth2_id" gives SendAuthorization(OAUTH2_ID).
            val authMode = if (!raw.sendAuthorizationHeader && !raw.skipAuthenticatedHiddenRefresh) {
                AuthRefreshMode.NoAuthorization
            } else if (raw.sendAuthorizationHeader && raw.skipAuthenticatedHiddenRefresh) {
                AuthRefreshMode.SendAuthorizationNoHiddenRefresh(authSource)
            } else {
                AuthRefreshMode.SendAuthorization(authSource)
            }

            return NewsFeedClientConfiguration(
                url = raw.url,
                authRefreshMode = authMode,
                mergeConfig = raw.mergeConfig,
                skipBackgroundRefresh = raw.skipBackgroundRefresh,
                articlesDisplayConfiguration = raw.articlesDisplayConfiguration
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsFeedClientConfiguration> {
            // Reads the url, the auth mode, the merge marker and body, the background flag, then
            // the display marker and body. The !! operators throw if the url or mode is missing.
            override fun createFromParcel(parcel: Parcel) = NewsFeedClientConfiguration(
                url = parcel.readString()!!,
                authRefreshMode = parcel.readParcelable(NewsFeedClientConfiguration::class.java.classLoader)!!,
                mergeConfig = parcel.readInt().let {
                    // A 0 marker means writeToParcel wrote no merge body.
                    if (it == 0) {
                        null
                    } else {
                        parcelableCreator<NewsFeedMergeConfiguration>().createFromParcel(parcel)
                    }
                },
                skipBackgroundRefresh = parcel.readInt() != 0,
                articlesDisplayConfiguration = parcel.run {
                    if (readInt() != 0) {
                        NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    }
                }
            )

            override fun newArray(size: Int) = arrayOfNulls<NewsFeedClientConfiguration>(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Each nullable nested config is preceded by a 1 or 0 presence marker, and the boolean is
     * written as 1 or 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeParcelable(authRefreshMode, flags)
        // run returns Unit for a non-null config, so the elvis writes 0 only when mergeConfig is
        // null.
        mergeConfig?.run {
            out.writeInt(1)
            writeToParcel(out, flags)
        } ?: out.writeInt(0)
        out.writeInt(if (skipBackgroundRefresh) 1 else 0)
        articlesDisplayConfiguration?.run {
            out.writeInt(1)
            writeToParcel(out, flags)
        } ?: out.writeInt(0)
    }
}
