/*
 * Wraps a JavaScriptEngine and gives its scripts a synchronous fetch(url) function. The init block
 * binds customFetchInterface as fetchObject and defines fetch, so fetch is ready before
 * evaluateScript is first called. Each fetch runs on its own thread through the Cronet engine and
 * adds a Bearer Authorization header when the URL matches a tab's news feed configuration. The
 * calling thread blocks until a JSON string is ready, holding either the response status and body
 * or an errorDescription. setJSContextObject defines script globals from JSON text.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue

class JavaScriptRuntimeWrapper(private val config: AppConfig, private val cronetEngine: CronetEngine) {
    val jsEngine = JavaScriptEngine()
    /**
     * Resolved again on each access from Provider.async; it is null when the async provider or its
     * entitlements provider is absent.
     */
    val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.let { provider -> provider.entitlementsProvider?.let { lazyProvider -> lazyProvider.get() } }

    val oauth2LoginManager: OAuth2LoginManager?
        get() = Provider.async?.let { provider -> provider.oauth2LoginManager?.let { lazyProvider -> lazyProvider.get() } }

    fun evaluateScript(script: String): Any? {
        return jsEngine.evaluate(script)
    }

    /**
     * The text is quoted as a JS string and parsed at runtime, so jsonValue.toString() must yield
     * valid JSON or JSON.parse throws in the engine.
     */
    fun setJSContextObject(jsonValue: Any, key: String) {
        val objStr: String = jsonValue.toString()
        val objJson: String = JSONObject.quote(objStr)
        // For example, key "cfg" with value {"a":1} gives: var cfg = JSON.parse("{\"a\":1}");
        val script: String = "var " + key + " = JSON.parse(" + objJson + ");"
        jsEngine.evaluate(script)
    }

    val customFetchInterface: CustomFetchInterface = object : CustomFetchInterface {
        override fun customFetch(urlString: String): String {
            // The queue passes one result from the worker thread to the caller; take() blocks
            // until the worker adds either the success JSON or the error JSON.
            val result = LinkedBlockingQueue<String>()
            Thread {
                try {
                    val url = URL(urlString)
                    val connection = connectionFromURL(url)
                    val body = downloadString(connection)
                    val statusCode: Int = connection.responseCode
                    val responseMap: Map<String, Any> = mapOf("status" to statusCode, "body" to body)
                    val returnableMap = mapOf("response" to responseMap)
                    // The result shape is {"response":{"status":200,"body":"..."}}.
                    result.add(Gson().toJson(returnableMap))
                } catch (exception: Exception) {
                    Log.error(exception)
                    val errorMap: Map<String, Any> = mapOf("errorDescription" to exception.toString())
                    val errorString: String = Gson().toJson(errorMap)
                    Log.warn("Error response from fetch: $errorString")
                    result.add(errorString)
                }
            }.start()
            return result.take()
        }

        private fun downloadString(connection: HttpURLConnection): String {
            val outputStream = ByteArrayOutputStream()
            download(connection.inputStream, outputStream)
            // The body is decoded as UTF-8 whatever charset the response declares.
            return outputStream.toByteArray().toString(StandardCharsets.UTF_8)
        }

        private fun connectionFromURL(url: URL): HttpURLConnection {
            // The Authorization header and the cache flag are set before connect(), because
            // request properties can't be changed after connecting.
            val connection: HttpURLConnection = cronetEngine.openConnection(url) as HttpURLConnection
            val authHeader = authHeader(url)
            if (authHeader != null) {
                connection.setRequestProperty("Authorization", authHeader)
            }
            connection.useCaches = true
            connection.connect()
            return connection
        }

        private fun authHeader(url: URL): String? {
            val tabCfgs = config.tabConfigurations
            val newsCfg = config.newsConfig
            // The section base URL is parsed once and used for every tab comparison below.
            val sectionBaseURL = newsCfg?.sectionBaseUrl?.let { URL(it) }

            fun compareUrl(tabConf: TabConfiguration): Boolean {
                val tabUrlString = tabConf.newsFeedConfig?.url ?: return false
                val tabUrl = URL(tabUrlString)
                return if (tabUrl.protocol != null && tabUrl.host != null) {
                    url == tabUrl
                } else if (sectionBaseURL != null) {
                    URL(sectionBaseURL, tabUrlString) == url
                } else {
                    false
                }
            }

            val tabCfg = tabCfgs.firstOrNull { compareUrl(it) }
                ?: return ""

            // NoAuthorization sends no header; both SendAuthorization modes give the token source
            // to use.
            val authMode = tabCfg.newsFeedConfig.authRefreshMode
            if (authMode == NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization) {
                return null
            }
            val authSource = when (authMode) {
                is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization -> authMode.source
                is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> authMode.source
                else -> throw NoWhenBranchMatchedException()
            }
            // The OAuth2 tokens are read with runBlocking, which holds the fetch worker thread,
            // not the script caller, until the token is ready.
            val currentToken: String? = when (authSource) {
                NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> {
                    entitlementsProvider?.jwt
                }
                NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID ->
                    runBlocking { oauth2LoginManager?.idToken() }
                NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS ->
                    runBlocking { oauth2LoginManager?.accessToken() }
            }
            // For example, token "abc" gives "Bearer abc"; with no token a warning is logged and
            // the request is sent without the header.
            return if (currentToken != null) {
                "Bearer $currentToken"
            } else {
                Log.warn("URL $url requires authorization header but we don't have a token")
                null
            }
        }
    }

    init {
        // The script receives the JSON string itself, not a Promise, so calling code must
        // JSON.parse the result of fetch.
        jsEngine.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)
        jsEngine.evaluate(
            """var fetch = function(url) {
                return fetchObject.customFetch(url);
            }"""
        )
    }
}
