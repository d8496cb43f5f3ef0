/*
 * Keeps entitlement state in sync with a remote endpoint. A refresh reads the stored token and any
 * purchased products, sends them to the endpoint, stores the returned token and analytics data,
 * and pushes the outcome to subscribers. startNetworkUpdate gates refreshes and launches a
 * fetchEntitlements coroutine on Scopes.main only when currentEntitlementsRefresh is null; callers
 * that arrive while a refresh is running are signalled when that refresh completes.
 * fetchEntitlements maps the HTTP response to a Result, and each outcome flows through
 * updateTokenAndNotifyListeners or notifyListenersOfError to the publishers. The token itself
 * lives in tokenGateway, so jwt and getCurrentEntitlements read it directly.
 */
package fi.selbenix.maggio.library.entitlements

import android.annotation.SuppressLint
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Job
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EntitlementsProvider constructor(
  private val endpoint: EntitlementsEndpoint,
  private val downloadFactory: UrlAsyncFactory,
  private val tokenGateway: TokenGateway,
  private val purchasedProductsGateway: PurchasedProductsGateway,
  private val gson: Gson,
  private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
  private val allowNetworkUpdate: () -> Boolean
) {
  private val analyticsDataPublisher: PublishSubject<Map<String, Any>> = PublishSubject.create()
  private val unauthorizedResponsePublisher: PublishSubject<Unit> = PublishSubject.create()
  private val entitlementsUpdatePublisher: PublishSubject<EntitlementsUpdate> = PublishSubject.create()
  /**
   * Non-null while a refresh coroutine is running. The coroutine resets it to null at its end, so
   * the next startNetworkUpdate call can launch a new refresh.
   */
  private var currentEntitlementsRefresh: Job? = null

  val analyticsDataObservable: Observable<Map<String, Any>> = analyticsDataPublisher
  val unauthorizedResponseObservable: Observable<Unit> = unauthorizedResponsePublisher
  val entitlementsUpdate: Observable<EntitlementsUpdate> = entitlementsUpdatePublisher
  /**
   * Forwards only Success updates and drops failures. A Success with a null jwt, such as the one
   * clearEntitlements produces, becomes an empty Optional, so subscribers also see the token being
   * removed.
   */
  val jwtObservable: Observable<Optional<String>> = entitlementsUpdatePublisher
    .filter { it is EntitlementsUpdate.Success }
    .map { Optional((it as? EntitlementsUpdate.Success)?.jwt) }

  val analyticsData: Map<*, *>?
    get() = entitlementsAnalyticsDataStore.getAnalyticsData()

  val jwt: String?
    get() = tokenGateway.token


  private suspend fun fetchEntitlements(
    token: String?,
    purchases: InAppPurchaseDescriptions?
  ) {
    val requestUrl = endpoint.url
    val requestMethod = endpoint.method

    // Setting default 'Content-Type: application/json' header.
    val headers = mutableMapOf("Content-Type" to "application/json")
    if (token != null) {
      headers += mapOf("Authorization" to "Bearer $token")
    }

    // Purchases add the requirement for a POST request.
    val requestPayload = if (purchases != null && endpoint.method == URLDownload.RequestMethod.POST) {
      purchases.jsonRepresentation()
        ?.let { json: String -> json.toByteArray(Charsets.UTF_8) }
    } else {
      null
    }

    val request = URLDownloadRequest(
      url = requestUrl,
      method = requestMethod,
      headers = headers,
      bytesToUpload = requestPayload,
    )
    // Any throw from the download, including network errors, becomes a null response, which the
    // when below turns into a failure.
    val response = try {
      downloadFactory.makeMemory(request)
    } catch (e: Throwable) {
      Log.warn(e)
      null
    }

    // Maps each status to a Result: 200 parses the body, 401 and 413 trigger side effects before
    // failing, and any other status fails with its code in the message. The success type is
    // nullable because the parsed response may be null.
    val result: Result<EntitlementsResponse?> = when {
      response == null -> Result.failure<EntitlementsResponse>(Exception("Request failed with an exception"))
      response.statusCode == 200 -> {
        val json = String(response.bytes, Charsets.UTF_8)
        try {
          Result.success<EntitlementsResponse?>(gson.fromJson(json, EntitlementsResponse::class.java))
        } catch (e: Exception) {
          RichieErrorReporting.sendErrorReport(
            "Entitlements parsing failed",
            "Extra info",
            mapOf(
              "Response body" to String(response.bytes, Charsets.UTF_8),
              "Exception message" to e.message,
              "Exception class" to e.javaClass.name
            )
          )
          Result.failure(e)
        }
      }
      response.statusCode == 401 -> {
        // The unauthorized signal fires only when the 401 carries a richie-logout header
        // containing "1". A plain 401 only fails the refresh.
        val isLogoutMarkerExist = response.responseHeader("richie-logout")?.contains("1") ?: false
        if (isLogoutMarkerExist) {
          unauthorizedResponsePublisher.onNext(Unit)
        }

        Result.failure(Exception("HTTP 401 received"))
      }
      response.statusCode == 413 -> {
        // Reports the size of the uploaded body, or "0" when no body was sent.
        val bodySize = requestPayload?.size?.toString() ?: "0"

        RichieErrorReporting.sendErrorReport(
          "Entitlements endpoint responded with 'HTTP 413 Payload Too Large'",
          "Response",
          mapOf("Body size" to bodySize)
        )
        Result.failure(Exception("HTTP 413 received"))
      }
      else -> Result.failure(Exception("Non-200 response: ${response.statusCode}"))
    }
    // A null parsed response passes null for both the analytics data and the token, which clears
    // both.
    result
      .onSuccess {
        entitlementsAnalyticsDataStore.setAnalyticsData(it?.analyticsData)
        updateTokenAndNotifyListeners(it?.token)
      }
      .onFailure {
        Log.warn(it)
        // The cast holds because every failure built above wraps an Exception.
        notifyListenersOfError(it as Exception)
      }
  }

  private fun notifyListenersOfError(e: Exception) {
    entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Failure(e))
  }

  private fun notifyListenersOfSuccess() {
    // The Success carries the token now stored in tokenGateway, which
    // updateTokenAndNotifyListeners has just set. The analytics map is then re-read from the
    // store.
    entitlementsUpdatePublisher.onNext(EntitlementsUpdate.Success(tokenGateway.token))
    analyticsData?.let { analyticsData ->
      val filteredAnalyticsData = analyticsData.mapNotNull {
        if (it.key is String) {
          it.key as String to it.value!!
        } else {
          null
        }
      }.toMap()
      analyticsDataPublisher.onNext(filteredAnalyticsData)
    }
  }

  /**
   *  -Forces network update, skipping the [allowNetworkUpdate] check.
   *
   *  Please note that this method does not return results.
   *  If that's needed one must wrap returned [Single]
   *  in [kotlin.coroutines.suspendCoroutine] or [kotlinx.coroutines.suspendCancellableCoroutine].
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun refreshEntitlementsIgnoringExpiryWithCallback(): Single<Unit> =
    Single.create { emitter: SingleEmitter<Unit> ->
      startNetworkUpdate(force = true, emitter = emitter)
    }

  /** @return isPerformingUpdate: Boolean */
  fun refreshEntitlementsIgnoringExpiry(): Boolean = startNetworkUpdate(force = false)

  /**
   * Suspends until the forced refresh completes, or the in-flight refresh it joined. It then
   * resumes with the token stored at that moment; only onSuccess is handled.
   */
  @SuppressLint("CheckResult")
  suspend fun forceRefreshEntitlements() = suspendCoroutine<String?> { continuation ->
    refreshEntitlementsIgnoringExpiryWithCallback().subscribeBy(
      onSuccess = { continuation.resume(jwt) }
    )
  }

  /**
   *  -If force = false, checks if it's allowed to perform network request right now.
   *
   *  -Clears entitlements if there is neither a token nor purchases to send.
   *
   *  @param force = skip the [allowNetworkUpdate] check
   *
   *  @param emitter = optional network update completion callback
   *
   *  @return isPerformingUpdate = Boolean. Possible returns:
   *   - true < if a network update was started
   *   - false < otherwise
   */
  private fun startNetworkUpdate(
    force: Boolean,
    emitter: SingleEmitter<Unit>? = null
  ): Boolean {
    // With force=false and allowNetworkUpdate() returning false, this returns false with no side
    // effects. With force=true it goes straight to reading the token.
    if (!force && !allowNetworkUpdate()) return false

    val token = tokenGateway.token

    // Purchases add the requirement for a POST request.
    val purchases = purchasedProductsGateway.purchasedProducts
      ?.takeUnless { it.isEmpty() }
      ?.takeIf { endpoint.method == URLDownload.RequestMethod.POST }

    // With no token and no sendable purchases there is nothing to send, so state is cleared
    // locally. Listeners receive a Success with a null jwt, and any waiting emitter is completed.
    if (token == null && purchases == null) {
      clearEntitlements()
      emitter?.onSuccessIfNotDisposed(Unit)
      return false
    } else {
      // A refresh already in flight wins; this call's emitter is signalled when that refresh
      // completes.
      if (currentEntitlementsRefresh != null) {
        if (emitter != null) {
          currentEntitlementsRefresh?.invokeOnCompletion { emitter.onSuccessIfNotDisposed(Unit) }
        }
        return false
      } else {
        // The job clears its own reference before signalling, so an emitter resumed by this run
        // sees a provider ready to start another refresh.
        currentEntitlementsRefresh = Scopes.main.launchWithOuterScope {
          fetchEntitlements(token, purchases)
          currentEntitlementsRefresh = null
          emitter?.onSuccessIfNotDisposed(Unit)
        }
      }
    }
    return true
  }

  private fun updateTokenAndNotifyListeners(newToken: String?) {
    // The token is stored first so notifyListenersOfSuccess publishes the new value.
    tokenGateway.token = newToken
    notifyListenersOfSuccess()
  }

  fun clearEntitlements() {
    // Analytics are cleared before the notification, so notifyListenersOfSuccess finds no
    // analytics map to publish.
    entitlementsAnalyticsDataStore.setAnalyticsData(null)
    updateTokenAndNotifyListeners(null)
  }

  fun getCurrentEntitlements(): List<String> {
    // No stored token means no entitlements. A token whose entitlements come back null also gives
    // an empty list.
    val currentJwt = jwt ?: return emptyList()
    return Jwt(currentJwt).entitlements ?: emptyList()
  }
}
