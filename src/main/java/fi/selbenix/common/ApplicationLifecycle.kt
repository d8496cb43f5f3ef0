/*
 * Reports when the whole app process moves between foreground and background. It observes the
 * process-wide lifecycle and turns ON_STOP and ON_RESUME into onAppToBackground and
 * onAppToForeground. appInBackground acts as a latch, so a callback fires only on a real change.
 * stopListeningForApplicationLifecycleCallbacks detaches the observer.
 */
package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class ApplicationLifecycle(private val callbacks: Callbacks) : LifecycleEventObserver {
    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    private val processLifecycleOwner: LifecycleOwner

    var appInBackground = false
        private set

    init {
        processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(this)

        // Any state below RESUMED, such as STARTED, counts as background, so the next ON_RESUME
        // reports foreground.
        appInBackground = processLifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED
    }

    fun stopListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                if (!appInBackground) {
                    appInBackground = true
                    callbacks.onAppToBackground()
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                if (appInBackground) {
                    appInBackground = false
                    callbacks.onAppToForeground()
                }
            }
            else -> return
        }
    }
}
