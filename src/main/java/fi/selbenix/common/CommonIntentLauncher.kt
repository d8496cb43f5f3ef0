/*
 * Opens URLs in a Custom Tab when the default browser offers a Custom Tabs service, and otherwise
 * in an external app. openUrl passes the URL through the optional analytics decorator. It then
 * uses the cached session, or binds to the service and parks the URL and context until the
 * connection callback opens them. The external path tries the default browser, then any handler,
 * and returns to a Custom Tab when this app would handle the URL itself. The allowFallback flag,
 * passed as false on the way back, stops the two paths from calling each other without end.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

object CommonIntentLauncher {
    /**
     * Together with pendingUrl, holds the one request waiting for the service to connect; a later
     * bind overwrites both, so only the last URL is opened.
     */
    private var context: Context? = null
    private var pendingUrl: Uri? = null
    private var customTabsTintColor: Int = 0
    private var session: CustomTabsSession? = null

    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            // The flags argument is 0, and the call's result is ignored.
            client.warmup(0L)
            // If no session can be created, nothing is opened and the pending request stays
            // stored.
            client.newSession(null)?.let { newSession ->
                session = newSession
                context?.also { context ->
                    pendingUrl?.also { uri ->
                        openUrlWithSession(newSession, context, uri, true)
                    }
                }
                // Cleared so a later reconnection does not reopen the same URL or keep the context
                // alive.
                context = null
                pendingUrl = null
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // With the session gone, the next openUrl binds to the service again.
            session = null
        }
    }

    /**
     * Zero means no toolbar colour is set; any other value is used with its alpha forced to
     * opaque.
     */
    fun configureCommonIntentLauncher(customTabsTintColor: Int) {
        this.customTabsTintColor = customTabsTintColor
    }

    @JvmStatic
    @JvmOverloads
    fun openUrl(url: String, context: Context, allowFallback: Boolean = true) {
        // Without a decorator, or when it returns null, the URL is used as given.
        val signedUrl = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val uri = Uri.parse(signedUrl)
        session?.let { session ->
            openUrlWithSession(session, context, uri, allowFallback)
        } ?: run {
            bindCustomTabServiceAndOpenUrl(context, uri, allowFallback)
        }
    }

    /**
     * Binds to the Custom Tabs service of the default browser and opens the url using custom tabs
     * when the service connects.
     */
    private fun bindCustomTabServiceAndOpenUrl(context: Context, pendingUrl: Uri, allowFallback: Boolean) {
        val packageManager = context.packageManager
        // Get default VIEW intent handler that can view HTTP.
        var packages = emptyList<String>()
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        packageManager.resolveActivity(activityIntent, 0)?.let {
            packages = packages + it.activityInfo.packageName
        }

        // Pick the first candidate package that provides a Custom Tabs service.
        val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val defaultPackageName = packages.find { packageName ->
            serviceIntent.setPackage(packageName)
            packageManager.resolveService(serviceIntent, 0) != null
        }
        if (defaultPackageName == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.util.Log.w(
                "CustomTabsClient",
                "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.",
            )
        }

        // Returns after logging and, if allowFallback is true, opening the external browser; the
        // service is not bound.
        val packageName = defaultPackageName ?: return Log.warn { "Custom tabs are not available" }.also {
            openUrlInExternalBrowserIfAllowed(pendingUrl, context, allowFallback)
        }
        this.pendingUrl = pendingUrl
        this.context = context

        // Bind to the service, the connection will receive a call to
        // onCustomTabsServiceConnected when it is available for use.
        CustomTabsClient.bindCustomTabsService(
            context,
            packageName,
            connection,
        )
    }

    @JvmStatic
    fun launchIntent(intent: Intent, context: Context) {
        try {
            context.startActivity(intent)
        } catch (throwable: Throwable) {
            // Any failure, including a missing activity, is logged and not rethrown.
            Log.warn(throwable)
        }
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val signedUrl = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val uri = Uri.parse(signedUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val packageManager = context.packageManager
        packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://")), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName?.let { packageName ->
            // Prefer the default browser over other handlers of the URL
            intent.setPackage(packageName)
        }
        try {
            Log.debug { "Trying with default browser" }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Unpinned, the intent may now go to any app that handles the URL.
            intent.setPackage(null)
            Log.debug { "Fallback to default handler" }
            val callingAppPackageName = packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            // If this app handles the URL itself, firing the intent would loop back here, so a
            // Custom Tab is used instead.
            if (callingAppPackageName == context.packageName) {
                Log.debug { "The URL would be opened by this app, trying custom tab instead" }
                openUrl(url, context, allowFallback = false)
            } else if (callingAppPackageName != null) {
                launchIntent(intent, context)
            } else {
                Log.warn { "No handler found for intent, uri: $uri" }
            }
        } catch (exception: Exception) {
            Log.debug { "Fallback to custom tab" }
            // Other start failures fall back to a Custom Tab, again with allowFallback false.
            openUrl(url, context, allowFallback = false)
        }
    }

    private fun openUrlInExternalBrowserIfAllowed(uri: Uri, context: Context, allowFallback: Boolean) {
        if (allowFallback) {
            openUrlInExternalBrowser(uri.toString(), context)
        } else {
            // Reached only when the external browser already failed and handed off to a Custom
            // Tab.
            Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
        }
    }

    private fun openUrlWithSession(session: CustomTabsSession, context: Context, uri: Uri, allowFallback: Boolean) {
        val builder = CustomTabsIntent.Builder(session)
        if (customTabsTintColor != 0) {
            // For example, a tint of 0x3366CC becomes 0xFF3366CC, making the toolbar fully opaque.
            val alphaColor = customTabsTintColor or (0xFF shl 24)
            builder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder().setToolbarColor(alphaColor).build(),
            )
        }
        val customTabsIntent = builder.build()
        try {
            customTabsIntent.intent.apply {
                data = uri
            }.let { ContextCompat.startActivity(context, it, customTabsIntent.startAnimationBundle) }
        } catch (exception: Exception) {
            // A failed Custom Tab launch goes to the external browser only when allowFallback
            // permits it.
            openUrlInExternalBrowserIfAllowed(uri, context, allowFallback)
        }
    }
}
