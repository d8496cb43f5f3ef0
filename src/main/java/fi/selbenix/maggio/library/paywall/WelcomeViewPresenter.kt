/*
 * Shows the app config's launch screens one after another, skipping screens already marked as
 * shown. A screen counts as shown if its flag is in preferences or its identifier is in a
 * process-wide session set. A screen with a JavaScript trigger is shown only when that script
 * returns shouldShow. The script also returns state, which is saved per screen and passed back on
 * the next check. Each screen runs in a PurchaseFlowViewPresenter, and closing it marks it shown
 * and presents the rest. The caller's callback fires once the list runs out.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration

import org.json.JSONObject

class WelcomeViewPresenter(
    private val httpServerPort: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile
) {

    /**
     * The session set lives in the companion object, so every presenter instance in the process
     * shares it.
     */
    companion object {
        fun preferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                "welcome_view_prefs",
                Context.MODE_PRIVATE
            )
        }

        // session-based simple cache to not show same config multiple times when
        // shouldPersistShownFlagInPreferences == false
        private val shownConfigIdentifiersForCurrentSession = mutableSetOf<String>()
    }

    /**
     * Pairs the active config with its presenter, so a purchase restore can mark the right config
     * as shown.
     */
    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter
    )

    /**
     * Created on first trigger evaluation and reused until invalidate closes it.
     */
    private var jsEngine: JavaScriptEngine? = null

    private var currentScreen: Screen? = null
    private var closeCallback: (() -> Unit)? = null

    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    /**
     * Marks the screen shown but does not move on to the next one; only the close listener does
     * that.
     */
    fun notifyOnRestoredPurchases() {
        val currentScreen = currentScreen ?: return
        currentScreen.presenter.onRestorePurchases()
        saveClosedScreen(currentScreen.screen)
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        // Stops a second chain from starting while one is running.
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        // When there is no config, or the filter below leaves nothing, the callback is never
        // stored or invoked.
        val configs = userProfile.appConfig?.showOnLaunchConfigurations ?: return

        val hasShownPromptOnPreviousVersion =
            legacyPreferences.getBoolean("welcome_view_shown_once_key", false)

        // Marking these configs as shown here means the filter below drops them unless
        // alwaysDisplay is set.
        for (config in configs) {
            if (
                config.acceptLegacyFlag && hasShownPromptOnPreviousVersion
            ) {
                // migrate legacy flag
                saveClosedScreen(config)
            }
        }

        val filteredConfigs = configs
            .filter {
                // For example, a persisted config whose "view_identifier_<id>" key already exists
                // is dropped.
                it.alwaysDisplay || when (it.shouldPersistShownFlagInPreferences) {
                    true -> !preferences.contains(prefsKeyForIdentifier(it.identifier))
                    false -> !shownConfigIdentifiersForCurrentSession.contains(it.identifier)
                }
            }
        if (filteredConfigs.isEmpty()) return

        closeCallback = callback
        presentNextViewIfAvailable(filteredConfigs)
    }

    private fun presentNextViewIfAvailable(screens: List<ShowOnLaunchConfiguration>) {
        // Each call handles the head of the list and recurses on the rest when the head is skipped
        // or closed.
        screens.firstOrNull()?.let { screenConfig ->

            val nextScreens = screens - screenConfig

            // A false trigger result or a failed evaluation skips the screen.
            if (
                // has a trigger
                screenConfig.triggerJs != null &&
                // trigger returned false
                !shouldShowScreen(screenConfig)
            ) {
                Log.debug { "Trigger JavaScript determined to not show screen: ${screenConfig.identifier}" }
                // show next
                return presentNextViewIfAvailable(nextScreens)
            }

            val file = AssetPackHtmlFile.File(screenConfig.asset)

            if (htmlProvider.file(file) == null) {
                Log.warn { "Asset not found for screen: $screenConfig" }
                // show next
                return presentNextViewIfAvailable(nextScreens)
            }

            val welcomeViewPresenter = PurchaseFlowViewPresenter(
                httpServerPort,
                htmlProvider,
                file,
                containerView,
                paywall,
                paywallIapContext,
                legacyAccessInformation()
            )
            // The close listener chains straight into the remaining screens, so they appear one
            // after another.
            welcomeViewPresenter.setListener(
                PurchaseFlowInteractor(
                    welcomeViewPresenter,
                    purchaseManager,
                    paywallIapContext,
                    closeListener = {
                        saveClosedScreen(screenConfig)
                        presentNextViewIfAvailable(nextScreens)
                    }
                )
            )
            welcomeViewPresenter.presentView()
            currentScreen = Screen(screenConfig, welcomeViewPresenter)

        } ?: run {
            // no more screens to display
            currentScreen = null
            close()
        }
    }

    private fun saveClosedScreen(screen: ShowOnLaunchConfiguration) {
        // The session set is always updated, so non-persisted screens are also skipped for the
        // rest of this process.
        shownConfigIdentifiersForCurrentSession.add(screen.identifier)

        if (screen.shouldPersistShownFlagInPreferences) {
            preferences.edit().putBoolean(prefsKeyForIdentifier(screen.identifier), true).apply()
        }
    }

    private fun shouldShowScreen(screen: ShowOnLaunchConfiguration): Boolean {
        val trigger = screen.triggerJs ?: return false

        return try {
            val engine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }
            // With no token the payload is null, and JSONObject.put with null removes the key, so
            // args becomes {}.
            val tokenJwt = userProfile.distfreeToken?.let { Jwt(it) }
            val tokenPayload = tokenJwt?.payloadJson?.let { JSONObject(it) }
            val args = JSONObject().apply {
                put("token", tokenPayload)
            }
            // escaped for embedding inside a JavaScript string literal
            val argsString = args.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            // Defaults to an empty object on the first evaluation for this screen.
            val prevState = preferences.getString(
                prefsKeyForTriggerState(screen.identifier),
                "{}"
            )
            // The script must define trigger(args, state) and return an object with shouldShow and
            // state.
            val result = engine.evaluate(
                "$trigger\n " +
                        "JSON.stringify(trigger(JSON.parse(\"$argsString\"), " +
                        "JSON.parse(\"${prevState?.replace("\\", "\\\\")?.replace("\"", "\\\"")}\")" +
                        "))"
            ) as String

            val resultJSON = JSONObject(result)

            // A missing shouldShow or state throws, which the catch turns into false.
            val shouldShow = resultJSON.getBoolean("shouldShow")
            val newState = resultJSON["state"].toString()

            // The returned state is what the next evaluation of this screen receives.
            preferences.editAndApply {
                putString(prefsKeyForTriggerState(screen.identifier), newState)
            }
            return shouldShow

        } catch (e: Exception) {
            // Any failure is logged and reported, and the screen is treated as not to be shown.
            Log.error(e)
            RichieErrorReporting.sendErrorReport(
                "Error processing launch screen trigger",
                "Context",
                mapOf(
                    "Exception class" to e::class.java.name,
                    "Exception message" to e.message,
                )
            )
            false
        }
    }

    private fun close() {
        // Cleared after invoking, so one chain fires its callback at most once.
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String): String {
        return "view_identifier_$identifier"
    }

    private fun prefsKeyForTriggerState(identifier: String): String {
        return "trigger_state_identifier_$identifier"
    }
}
