package fi.selbenix.maggio.library

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.reviews.ReviewPromptTracker
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The review prompt from the program's start: on the configured launch the app asks for a rating, which opens the store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class ReviewPromptStartTest : ServedStartTest() {
    /**
     * Every AlertDialog shown in this test, including dismissed ones, so a later count also covers
     * prompts that have already closed.
     */
    private fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    @Test
    fun theThirdLaunchAsksForARatingThatOpensTheStoreOnce() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        // Two earlier launches, as those starts counted them; the served config asks on the third.
        ReviewPromptTracker(6, AndroidVersionUtils.legacyPreferences(app)).apply { onAppLaunch(); onAppLaunch() }
        val launch = AppStart.launch()
        val library = AppStart.library(launch).get()

        // singleOrNull gives null both when no prompt is showing and when two are, so waitFor only
        // ends on exactly one.
        val prompt = LibraryScreen.waitFor { prompts().singleOrNull { it.isShowing } }
        assertTrue(LibraryScreen.texts(prompt.window!!.decorView).contains("Enjoying Keskihame?"))
        // The returned intent is the activity that the positive button started.
        val store = LibraryScreen.started(app) { prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=fi.keskihame", store.dataString)
        // The positive button also closes the prompt.
        assertFalse(prompt.isShowing)

        // The library opened again within the configured days does not ask again.
        Robolectric.buildActivity(LibraryActivity::class.java, library.intent).setup()
        LibraryScreen.settle()
        // Still one: the first prompt stays in the shown list after closing, and a second ask
        // would have added another.
        assertEquals(1, prompts().size)
    }
}
