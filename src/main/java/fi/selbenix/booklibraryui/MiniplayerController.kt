/*
 * Drives the mini player's view. Construction adds a horizontal progress bar to the binding's
 * FrameLayout root and hides the root, applyConfiguration places that bar, and each playback state
 * then shows or hides the root.
 */
package fi.selbenix.booklibraryui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

/**
 * Shows the mini player while a book plays or is paused, with its progress bar at the configured edge.
 */
class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    data class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    /**
     * The bar has no layout parameters until applyConfiguration gives it some.
     */
    private val progressBar = ProgressBar(binding.root.context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        binding.root.addView(progressBar)
        binding.root.visibility = View.GONE
    }

    fun applyConfiguration(config: Config) {
        val gravity = if (config.progressBarPosition == Config.ProgressBarPosition.TOP) Gravity.TOP else Gravity.BOTTOM
        progressBar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity)
    }

    fun onPlaybackStateChanged(state: AudioPlayerGateway.PlaybackState) {
        // Paused counts as shown, like playing; only STOPPED hides the player.
        binding.root.visibility = if (state == AudioPlayerGateway.PlaybackState.STOPPED) View.GONE else View.VISIBLE
    }
}
