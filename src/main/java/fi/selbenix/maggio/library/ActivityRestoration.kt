/*
 * When the activity is being restored from saved state, or MaggioStandalone is not OK, sends the
 * user back through LaunchActivity in a new task that replaces the old one and finishes the
 * calling activity; otherwise it does nothing.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import fi.selbenix.maggio.library.ui.LaunchActivity

fun Activity.startLaunchActivityIfNeeded(savedInstanceState: Bundle?) {
    if (savedInstanceState != null || MaggioStandalone.state != AppState.OK) {
        val launchIntent = Intent(this, LaunchActivity::class.java)
        launchIntent.flags = launchIntent.flags or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(launchIntent)
        finish()
    }
}
