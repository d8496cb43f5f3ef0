/*
 * Links a swipe-to-refresh layout to the standalone editions feed. Pulling the layout starts a
 * feed update, and the feed's update cycle turns the spinner on and off. All wiring happens once,
 * inside the provider callback, and nothing is set up if no editions instance is delivered.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class RefreshableEditionsContainerController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val coroutineScope: CoroutineScope
) {
    init {
        Provider.editionsStandalone.get { (editionsStandalone) ->
            if (editionsStandalone == null) {
                return@get
            }

            swipeRefreshLayout.setOnRefreshListener {
                // The update runs in the supplied scope, so cancelling that scope cancels it.
                coroutineScope.launch {
                    editionsStandalone.suspendUpdateFeed()
                }
            }

            // The spinner follows every emitted cycle state, not only updates started by a pull.
            // States other than updating and finished leave it unchanged.
            editionsStandalone.updateCycleFlow
                .onEach { updateCycleState ->
                    when (updateCycleState) {
                        EditionsStandalone.UpdateCycleState.UPDATING -> swipeRefreshLayout.isRefreshing = true
                        EditionsStandalone.UpdateCycleState.FINISHED -> swipeRefreshLayout.isRefreshing = false
                        else -> {
                            // no-op
                        }
                    }
                }
                .launchIn(coroutineScope)
        }
    }
}
