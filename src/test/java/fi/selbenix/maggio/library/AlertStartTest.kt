package fi.selbenix.maggio.library

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The served alert from the program's start: shown once, when the library shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class AlertStartTest : ServedStartTest() {
    /**
     * Lists every AlertDialog shown so far, including dismissed ones, so a second showing of the
     * alert would make the count two.
     */
    private fun alerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    @Test
    fun theServedAlertShowsOnce() {
        LibraryScreen.start()

        val alert = LibraryScreen.waitFor { alerts().singleOrNull { it.isShowing } }
        assertEquals("Welcome to the new Keskihame app", shadowOf(alert).title)
        assertEquals(listOf("OK"), shadowOf(alert).items.map { it.toString() })
        shadowOf(alert).clickOnItem(0)
        LibraryScreen.settle()
        assertFalse(alert.isShowing)

        // The library shown again does not show it again.
        AppStart.library(AppStart.launch()).get()
        LibraryScreen.settle()
        assertEquals(1, alerts().size)
    }
}
