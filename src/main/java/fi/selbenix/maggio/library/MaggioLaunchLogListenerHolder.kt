package fi.selbenix.maggio.library

/**
 * Holder class for external listeners that need to receive logs from the launch code.
 */
object MaggioLaunchLogListenerHolder : AppLaunchLogListener {

    /**
     * List of external initialization listeners
     */
    private val appLaunchLogListeners: MutableSet<AppLaunchLogListener> = mutableSetOf()

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.add(listener)
    }

    fun removeAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.remove(listener)
    }

    override fun onLogChanged(message: String) {
        // Iterates over a copy, so a listener may add or remove listeners while being notified
        // without a concurrent modification error.
        appLaunchLogListeners.toSet().forEach {listener ->
            listener.onLogChanged(message)
        }
    }

    override fun onStepCompleted(completedPercentage: Int) {
        appLaunchLogListeners.toSet().forEach { listener ->
            listener.onStepCompleted(completedPercentage)
        }
    }
}
