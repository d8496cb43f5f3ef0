package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object Scopes {
    /**
     * Coroutine scope bound to the main thread.
     */
    val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
