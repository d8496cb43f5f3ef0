package fi.selbenix.maggio.library

/**
 * Receives the progress messages and completed step percentages of the app launch.
 */
interface AppLaunchLogListener {
    fun onLogChanged(message: String)

    /**
     * Called as each launch step completes, with a percentage.
     */
    fun onStepCompleted(completedPercentage: Int)
}
