package fi.selbenix.maggio.library

import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The in-app update from the program's start: the library asks Play's update manager, which this device does not have. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class InAppUpdateStartTest : ServedStartTest() {
    @Test
    fun withoutThePlayStoreTheLibraryGoesOnWithoutAnUpdate() {
        val library = LibraryScreen.start().get()

        // Play's update manager answers that its API is not available here (no Play Store): no update flow starts.
        LibraryScreen.waitFor { ShadowLog.getLogsForTag("PlayCore").firstOrNull { it.msg.contains("onError(-9)") } }
        // Gives the app time to react to the error.
        LibraryScreen.settle()
        assertFalse(library.isFinishing)
        // No Snackbar offers an update.
        assertTrue(LibraryScreen.views(library.window.decorView).none { it is Snackbar.SnackbarLayout })
    }
}
