/*
 * Fetches an edition's DownloadInfo from an entitlements endpoint, getting a token when needed and
 * retrying once with a fresh one. The public downloadInfo picks the starting path. Both paths
 * reach the jwt-taking fetchDownloadInfoWithJwt, which sends the HTTP request through the private
 * downloadInfo. On expired-entitlement, missing-entitlement or missing-token errors it calls
 * retryIfPossible, which requests a new token through the reason-taking overload.
 * canTryToUpdateJwt is cleared on that retry, so one call chain refreshes the token at most once.
 * HTTP status codes and parser results are mapped onto DownloadInfoException cases.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import java.net.URL
import java.util.UUID

internal class DownloadInfoProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val tokenProvider: TokenProvider,
    variants: Array<String>,
) : EditionsDownloadInfoProvider {
    /**
     * Sent as the accepted_variants query value; joinToString uses ", " as separator, so
     * arrayOf("hd", "sd") becomes "hd, sd".
     */
    private val variantsJoined = variants.joinToString()

    // When the flag is set, the first request is made without a token; otherwise a token is fetched first
    override fun downloadInfo(guid: String, retryOnMissingEntitlementWithNewToken: Boolean): Single<DownloadInfo> {
        return if (retryOnMissingEntitlementWithNewToken) {
            fetchDownloadInfoWithJwt(guid, jwt = null, canTryToUpdateJwt = true)
        } else {
            // A guid that isn't a UUID is only logged, and the token request then carries a null
            // UUID instead of failing.
            val uuid = try {
                UUID.fromString(guid)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
            fetchDownloadInfoWithJwt(guid, reason = TokenProvider.RequestReason.NoToken(uuid), canTryToUpdateJwt = true)
        }
    }

    private fun fetchDownloadInfoWithJwt(guid: String, reason: TokenProvider.RequestReason, canTryToUpdateJwt: Boolean): Single<DownloadInfo> {
        // A null jwt fails with NoToken straight from flatMap. That is outside the
        // onErrorResumeNext of the jwt overload, so this failure is never retried.
        return tokenProvider.token(reason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD)
            .flatMap { (jwt) ->
                if (jwt != null) {
                    // The String argument selects the jwt-taking overload, so this is not a call
                    // back into the same function.
                    fetchDownloadInfoWithJwt(guid, jwt, canTryToUpdateJwt)
                } else {
                    Single.error(DownloadInfoException.NoToken)
                }
            }
    }

    private fun fetchDownloadInfoWithJwt(guid: String, jwt: String?, canTryToUpdateJwt: Boolean): Single<DownloadInfo> {
        // Only these three token-related errors can lead to a retry; Network, Unknown and
        // InvalidEntitlements pass through unchanged.
        return downloadInfo(guid, jwt)
            .onErrorResumeNext { throwable ->
                when (throwable) {
                    is DownloadInfoException.EntitlementsExpired -> {
                        retryIfPossible(canTryToUpdateJwt, guid, throwable, TokenProvider.RequestReason.NoAccess)
                    }

                    is DownloadInfoException.NoEntitlements -> {
                        val uuid = try {
                            UUID.fromString(guid)
                        } catch (e: Throwable) {
                            Log.warn(e)
                            null
                        }
                        retryIfPossible(canTryToUpdateJwt, guid, throwable, TokenProvider.RequestReason.NoEntitlements(uuid))
                    }

                    is DownloadInfoException.NoToken -> {
                        // Reached on a 400 from a request sent without an Authorization header.
                        // Unlike NoEntitlements, no UUID is attached to this reason.
                        retryIfPossible(canTryToUpdateJwt, guid, throwable, TokenProvider.RequestReason.NoToken())
                    }

                    else -> {
                        Single.error(throwable)
                    }
                }
            }
    }

    private fun retryIfPossible(canTryToUpdateJwt: Boolean, guid: String, throwable: Throwable, reason: TokenProvider.RequestReason): Single<DownloadInfo> =
        if (canTryToUpdateJwt) {
            // Passing false means a failure of the request made with the refreshed token is
            // emitted as-is.
            fetchDownloadInfoWithJwt(guid, reason = reason, canTryToUpdateJwt = false)
        } else {
            Single.error(throwable)
        }

    private fun downloadInfo(guid: String, jwt: String? = null): Single<DownloadInfo> {
        // Single.create defers the work: the request is built and queued on each subscription, so
        // subscribing again sends a new request.
        return Single.create { emitter ->
            val uri = Uri.parse(url.toString()).buildUpon()
                .appendPath("$guid.json")
                .appendQueryParameter("accepted_variants", variantsJoined)
                .build()
            val request = appdataNetworking.downloadToMemory(URL(uri.toString()))
            if (jwt != null) {
                request.setBearerToken(jwt)
            }
            request.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    val response = download.responseAsUTF8String
                    // A missing body is treated as a network failure before the status is checked,
                    // so an error status with no body also yields Network.
                    if (response == null) {
                        emitter.onErrorIfNotDisposed(DownloadInfoException.Network)
                        return
                    }

                    // Integer division groups every 2xx status, e.g. 204 / 100 == 2.
                    if (download.httpStatusCode / 100 == 2) {
                        when (val result = DownloadInfoParser.parse(response)) {
                            is DownloadInfoParser.Result.Ok -> {
                                emitter.onSuccessIfNotDisposed(result.downloadInfo)
                            }

                            is DownloadInfoParser.Result.ParsingFailed -> {
                                emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                            }

                            is DownloadInfoParser.Result.InvalidEntitlement -> {
                                emitter.onErrorIfNotDisposed(DownloadInfoException.InvalidEntitlements)
                            }
                        }
                    } else {
                        if (download.httpStatusCode == 401) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.EntitlementsExpired)
                        } else if (download.httpStatusCode == 403) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.NoEntitlements)
                        } else if (download.httpStatusCode == 400 && request.getRequestHeader("Authorization") == null) {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.NoToken)
                        } else {
                            emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
                        }
                    }
                }
            })
            appdataNetworking.queueDownload(request, true)
        }
    }
}
