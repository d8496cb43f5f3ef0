package fi.selbenix.maggio.reader.crosswords

import android.content.Context

/**
 * Flashes a puzzle when it appears, until the user has once filled a puzzle; that is remembered
 * across issues.
 */
class PuzzleViewHighlightCoordinator(private val view: PuzzleView, context: Context) {

    /**
     * One preferences file for all issues, so filling a puzzle once stops the flash in every
     * issue.
     */
    private val preferences = context.getSharedPreferences("fi.selbenix.maggio.reader.crosswords", Context.MODE_PRIVATE)

    fun opportunityToHighlight() {
        // Defaults to false, so a fresh install flashes.
        if (!preferences.getBoolean(KEY_HAS_INTERACTED, false)) {
            view.flash()
        }
    }

    fun userHasInteractedWithPuzzles() {
        // apply writes in the background, but later reads already see true.
        preferences.edit().putBoolean(KEY_HAS_INTERACTED, true).apply()
    }

    private companion object {
        const val KEY_HAS_INTERACTED = "userHasInteractedWithPuzzles"
    }
}
