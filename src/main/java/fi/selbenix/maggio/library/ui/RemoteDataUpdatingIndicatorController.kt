/*
 * Shows or hides a refresh spinner to match the coordinator's updating flag. The view may be null,
 * and then every call does nothing.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.standalone.R

internal class RemoteDataUpdatingIndicatorController(
    private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?,
    context: Context,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
) : RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {

    /**
     * The offset comes from a dimension resource and is used as both start and end, so the spinner
     * sits at one fixed position. The first update then matches the view to whatever state the
     * coordinator already holds.
     */
    init {
        context.resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position).apply {
            remoteDataLoadingIndicatorView?.setProgressViewOffset(false, this, this)
        }

        updateIndicator()
    }

    private fun updateIndicator() {
        remoteDataLoadingIndicatorView?.apply {
            if (remoteDataUpdateCoordinator.isUpdating()) {
                visibility = View.VISIBLE
                isRefreshing = true
            } else {
                visibility = View.GONE
                isRefreshing = false
            }
        }
    }

    override fun onFinishedUpdatingData() = updateIndicator()
    override fun onStartedUpdatingData() = updateIndicator()
}
