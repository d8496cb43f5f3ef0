package fi.selbenix.maggio.library

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The library screen of the tests from the start: opened as LaunchActivity hands over, looked at and tapped as the user does. */
object LibraryScreen {
    /** Runs the main looper with its clock moving (layout, scrolling, posted work) until [value] gives something. */
    fun <T : Any> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return value() ?: throw AssertionError("not seen in time")
    }

    fun until(condition: () -> Boolean) {
        waitFor { condition().takeIf { it } }
    }

    fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The privacy consent of an earlier start, so that no consent page covers the library. */
    fun consentOfAnEarlierStart(app: Application) {
        AndroidVersionUtils.legacyPreferences(app).edit()
            .putInt("privacy_policy_consent_version", 1)
            .putStringSet("privacy_policy_consent_accepted_keys", setOf("analytics"))
            .commit()
    }

    /** Starts the LibraryActivity that the finished launch asks for. */
    fun open(launch: ActivityController<LaunchActivity>): LibraryActivity {
        AppStart.idleUntil { shadowOf(launch.get()).peekNextStartedActivity() != null }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch.get()).nextStartedActivity).setup().get()
        settle()
        return library
    }

    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }.toList()

    /** The shown view whose text starts with [text]; lists are scrolled down to it as a swipe would, from the top again at their end. */
    fun find(root: View, text: String): TextView = waitFor {
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.startsWith(text) }
            ?: null.also {
                views(root).filterIsInstance<RecyclerView>().filter { it.isShown }
                    .forEach { if (it.canScrollVertically(1)) it.scrollBy(0, it.height / 2) else if (it.canScrollVertically(-1)) it.scrollToPosition(0) }
            }
    }

    /** Taps the view that shows [text], or the item that holds it. */
    fun tap(root: View, text: String) {
        generateSequence<View>(find(root, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        settle()
    }

    /** The activity that [action] starts, after those started before it. */
    fun started(app: Application, action: () -> Unit): Intent {
        while (shadowOf(app).nextStartedActivity != null) Unit
        action()
        return waitFor { shadowOf(app).nextStartedActivity }
    }

    /** Taps the News group's last tab, the settings. */
    fun openSettings(library: LibraryActivity) {
        val tabs = waitFor {
            views(library.window.decorView).firstOrNull { it.id == R.id.m_sliding_tabs && it.isShown } as ViewGroup?
        }
        val strip = tabs.getChildAt(0) as ViewGroup
        strip.getChildAt(strip.childCount - 1).performClick()
        settle()
    }
}
