package fi.selbenix.maggio.library

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.LocaleContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The storage location from the program's start: the settings toggle moves the data to the SD card; a missing card moves it back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class StorageStartTest : ServedStartTest() {
    /**
     * The newest dialog still showing; closed ones stay in the shown list.
     */
    private fun dialog() = LibraryScreen.waitFor { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing } }

    private fun restartedInto(restart: Intent): String? {
        // A restart goes through ProcessPhoenix; the intent it carries names the activity of the
        // new process.
        assertEquals(ProcessPhoenix::class.java.name, restart.component!!.className)
        // The typed getter of newer APIs is not available on all levels.
        @Suppress("DEPRECATION")
        return restart.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single().component?.className
    }

    /** The restart's new process: ProcessPhoenix ends this one, so the application starts again, free of the old process's one-time setup. */
    private fun restartProcess(app: Application) {
        // Clears the static flag so UserProfile is created again, as in a fresh process.
        UserProfile::class.java.getDeclaredField("mUserProfileInstanceCreated").apply { isAccessible = true }.setBoolean(null, false)
        // Drops the cached locale context, which a new process would not have.
        LocaleContextHolder::class.java.getDeclaredField("mLocaleContext").apply { isAccessible = true }.set(LocaleContextHolder.INSTANCE, null)
        // Runs the application's start again, which decides the state anew.
        app.onCreate()
    }

    @Test
    fun theToggleMovesTheDataToTheSdCardAndAMissingCardBringsItBack() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        // The device's SD card: removable and mounted, holding the app's external files folder.
        val sdCard = app.getExternalFilesDirs(null).filterNotNull().first()
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED)
        val profile = Provider.static.userProfile

        val library = AppStart.library(AppStart.launch()).get()
        LibraryScreen.openSettings(library)
        val screen = library.window.decorView
        LibraryScreen.find(screen, "Storage location")

        // The user asks for the SD card, then cancels: nothing changes.
        LibraryScreen.tap(screen, "SD card")
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        LibraryScreen.settle()
        // Cancelling leaves the storage location as it was.
        assertEquals(StorageOption.INTERNAL, profile.storageLocation)

        // Confirmed, the app clears its data, stores the choice and restarts.
        LibraryScreen.tap(screen, "SD card")
        val confirm = dialog()
        assertTrue(LibraryScreen.texts(confirm.window!!.decorView).contains("Change storage location?"))
        val restart = LibraryScreen.started(app) { confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals(LaunchActivity::class.java.name, restartedInto(restart))
        // The choice is stored before the restart, so the new process reads it.
        assertEquals(StorageOption.EXTERNAL, profile.storageLocation)

        // The card is taken out; the restarted process starts without it and its launch shows the alert.
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_REMOVED)
        restartProcess(app)
        // The state comes from the application's start, before any activity.
        assertEquals(AppState.SD_CARD_MISSING, MaggioStandalone.state)
        // The launch that the restarted process would open is the one that shows the alert.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val missing = dialog()
        assertTrue(LibraryScreen.texts(missing.window!!.decorView).contains("SD card missing"))
        val back = LibraryScreen.started(app) { missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals(LaunchActivity::class.java.name, restartedInto(back))
        // Read anew from Provider, because the restart created a new profile and the earlier one
        // is stale.
        assertEquals(StorageOption.INTERNAL, Provider.static.userProfile.storageLocation)
    }
}
