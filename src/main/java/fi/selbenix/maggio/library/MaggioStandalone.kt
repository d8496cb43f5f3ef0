package fi.selbenix.maggio.library

import android.app.Application

/**
 * Wrapper class that starts Maggio Standalone application.
 */
object MaggioStandalone : MaggioStandaloneApp.AppLaunchListener {

    /**
     * Initialized only by create; while the state is SD_CARD_MISSING it stays unset.
     */
    private lateinit var maggioStandaloneApp: MaggioStandaloneApp

    /**
     * Listeners for app state change events.
     */
    private val appStateListeners: MutableSet<AppStateListener> = mutableSetOf()

    /**
     * Set of errors that have already been sent. This will be used to filter out duplicate errors. This set of unique
     * errors must persist for the whole application lifecycle.
     */
    private val initErrorsSent: MutableSet<String> = mutableSetOf()

    /**
     * The current state of the app.
     */
    var state = AppState.UNINITIALIZED
        private set

    /**
     * Starts an instance of Maggio Standalone.
     * @param application Essentially the library being developed.
     */
    fun create(application: Application) {
        this.maggioStandaloneApp = MaggioStandaloneApp(application).apply {
            setAppLaunchListener(this@MaggioStandalone)
        }
        state = AppState.WAITING
    }

    /**
     * Called when the initialization has failed.
     *
     * @param errorCode code indicating the error type.
     */
    override fun onAppInitializationFailed(errorCode: String) {
        state = AppState.RECOVERABLE_ERROR
        // Each error code is reported at most once per process, but listeners are still notified
        // every time it occurs.
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code $errorCode", null)
            initErrorsSent.add(errorCode)
        }

        notifyAppStateListeners(errorCode)
    }

    /**
     * Called when the app is ready to run.
     */
    override fun onAppReadyToLaunch() {
        state = AppState.OK
        notifyAppStateListeners(null)
    }

    /**
     * Adds a listener for app state changes.
     */
    fun addAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.add(appStateListener)
    }

    /**
     * Removes a listener for app state changes.
     */
    fun removeAppStateListener(appStateListener: AppStateListener) {
        appStateListeners.remove(appStateListener)
    }

    /**
     * Set needed values so that app will restart when user inserts SD card.
     */
    fun setSdCardMissing() {
        state = AppState.SD_CARD_MISSING
    }

    /**
     * Notifies the listeners that the app state has changed.
     *
     * @param errorDetails details of the error if applicable.
     */
    private fun notifyAppStateListeners(errorDetails: String?) {
        // A snapshot is taken so listeners can remove themselves inside the callback. The state
        // passed is the one in effect when notification runs.
        appStateListeners.toSet().forEach { appStateListener ->
            appStateListener.onAppStateChanged(state, errorDetails)
        }
    }

    /**
     * A listener for app state changes.
     */
    fun interface AppStateListener {
        fun onAppStateChanged(appState: AppState, errorDetails: String?)
    }
}
