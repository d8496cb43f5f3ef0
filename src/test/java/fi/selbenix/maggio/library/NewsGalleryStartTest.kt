package fi.selbenix.maggio.library

import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import fi.selbenix.maggio.library.LibraryScreen.fetch
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.standalone.R
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The photo gallery from the program's start: an article's gallery link opens the gallery's photos, which swipe; a link to
 * a picture of no gallery opens as a web link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsGalleryStartTest : ServedStartTest() {
    @Test
    fun theGalleryLinkOfAnArticleOpensItsPhotosWhichSwipe() {
        val (library, front) = LibraryScreen.news()
        val webView = LibraryScreen.pageWebView(LibraryScreen.openArticle(library, front, "Welcome to the reader"), 0)
        val page = shadowOf(webView).lastLoadedUrl
        val html = fetch(page)
        // The taps below need both links: list.png belongs to no gallery, and gallery-1.png is the
        // gallery's first photo.
        assertTrue(html.contains("<a href=\"list.png\">") && html.contains("<a href=\"gallery-1.png\">"))
        // The article is known to the swiper once its top bar offers sharing.
        until { library.findViewById<View>(R.id.m_articles_top_scroll_bar_share_article_button).isShown }

        // The user taps a link: the WebView asks its client before it navigates. A picture of no gallery opens as a web link.
        fun tapLink(href: String) = assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, URL(URL(page), href).toString()))
        val app = RuntimeEnvironment.getApplication()
        // A true return from shouldOverrideUrlLoading means the app handled the link itself. For
        // list.png it starts an ACTION_VIEW with the link resolved against the page's URL.
        val browser = LibraryScreen.started(app) { tapLink("list.png") }
        assertEquals(Intent.ACTION_VIEW to URL(URL(page), "list.png").toString(), browser.action to browser.dataString)
        assertNull(library.supportFragmentManager.findFragmentByTag("photo_gallery"))

        tapLink("gallery-1.png")
        val gallery = LibraryScreen.waitFor { library.supportFragmentManager.findFragmentByTag("photo_gallery")?.view }
        val pager = gallery.findViewById<ViewPager>(R.id.m_photo_gallery_view_pager)
        val count = gallery.findViewById<TextView>(R.id.m_photo_gallery_count_indicator)
        // Child order does not follow page order. A page is found by its left edge, index × pager
        // width; with a width of 480, page 1 sits at left 480.
        fun page(index: Int) = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.left == index * pager.width }
        fun photoShown(index: Int) = page(index)?.findViewById<PhotoView>(R.id.m_gallery_photo)?.drawable != null
        until { photoShown(0) }
        assertEquals("1/2", count.text.toString())
        // The photo is fitted to the page's width and centred; its caption shows over the bottom bar's place.
        val photo = page(0)!!.findViewById<PhotoView>(R.id.m_gallery_photo)
        // The drawable's bounds mapped through imageMatrix give the rectangle shown on screen. The
        // 1px tolerance absorbs rounding.
        val shownAt = RectF(photo.drawable.bounds).also { photo.imageMatrix.mapRect(it) }
        assertEquals(photo.width.toFloat(), shownAt.width(), 1f)
        assertEquals(photo.height / 2f, shownAt.centerY(), 1f)
        val caption = page(0)!!.findViewById<View>(R.id.m_gallery_photo_caption_container)
        val at = IntArray(2).also { caption.getLocationInWindow(it) }
        // This samples one pixel in from the caption's left and one up from its bottom. A red
        // value under 128 means that spot is drawn dark.
        assertTrue(Color.red(LibraryScreen.frame(library).getPixel(at[0] + 1, at[1] + caption.height - 1)) < 128)

        LibraryScreen.swipeLeft(pager)
        // The swipe settles over several frames, so this waits for both the current item and the
        // second page's drawable.
        until { pager.currentItem == 1 && photoShown(1) }
        assertEquals("2/2", count.text.toString())
        assertEquals("The press", page(1)!!.findViewById<TextView>(R.id.m_gallery_photo_caption).text.toString())
    }
}
