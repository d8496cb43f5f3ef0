package fi.selbenix.maggio.library

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.view.View
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sharing from the program's start: the article's share button sends its title and link through a chooser, whose answer is
 * logged at the stand-in; an article without a share link offers no sharing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class NewsShareStartTest : ServedStartTest() {
    /**
     * Bundle.get, used to read the chooser's IntentSender, is deprecated.
     */
    @Suppress("DEPRECATION")
    @Test
    fun theShareButtonSendsTheArticleThroughAChooserAndTheChosenAppIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        val (library, front) = LibraryScreen.news()
        val swiper = LibraryScreen.openArticle(library, front, "Welcome to the reader")
        val share = library.findViewById<View>(R.id.m_articles_top_scroll_bar_share_article_button)
        // Shown and laid out in the top bar.
        until { share.isShown && share.width > 0 }

        LibraryScreen.touch(share)
        // nextStartedActivity takes one recorded start per call and null ends the sequence. Any
        // start recorded before the chooser is skipped.
        val chooser = LibraryScreen.waitFor { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER } }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Welcome to the reader", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text is the title, a blank line, then the article's share link.
        assertEquals("Welcome to the reader\n\nhttp://127.0.0.1:8099/news/articles/welcome", send.getStringExtra(Intent.EXTRA_TEXT))

        // The user picks an app in the chooser, which tells the app which one.
        val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose"))
        (chooser.extras!!.get(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER) as IntentSender).sendIntent(app, 0, chosen, null, null)
        // The event reaches the server asynchronously. single() fails on none and on duplicates,
        // so this waits first.
        until { AppStart.server.analyticsEvents.any { it.get("event").asString == "Article: shared" } }
        val event = AppStart.server.analyticsEvents.single { it.get("event").asString == "Article: shared" }
        assertEquals("welcome", event.get("article_id").asString)
        assertEquals("com.example.mail", event.get("share_target").asString)

        // The next article has no share link: its top bar offers no sharing.
        LibraryScreen.swipeLeft(swiper)
        // The share view is the same one as above; for an article without a share link it turns
        // GONE.
        until { swiper.currentItem == 1 && share.visibility == View.GONE }
    }
}
