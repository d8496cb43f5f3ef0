package fi.selbenix.maggio.library

import java.util.concurrent.Executor

/**
 * Runs a task once the app has launched: at once when it has, else when the launch completes.
 */
class AppStateExecutor : Executor {
    override fun execute(command: Runnable) {
        if (MaggioStandalone.state == AppState.OK) {
            // Runs synchronously on the caller's thread when the app has already launched.
            command.run()
            return
        }
        MaggioStandalone.addAppStateListener(object : MaggioStandalone.AppStateListener {
            override fun onAppStateChanged(appState: AppState, errorDetails: String?) {
                if (appState == AppState.OK) {
                    // Removed before running, so the command runs only once even if OK is reported
                    // again.
                    MaggioStandalone.removeAppStateListener(this)
                    command.run()
                }
            }
        })
    }
}
