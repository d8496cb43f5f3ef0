/*
 * Shows a swipeable, zoomable full-screen gallery of news photos and reports gallery analytics.
 * The companion's newInstance packs the photo list, start index, navigation source and a JSON
 * string of article attributes into the arguments; onCreate reads them back, and onCreateView
 * builds a ViewPager whose page changes update the "n/total" counter, reset zoom and send
 * photo-view events. Tapping a photo fades the toolbar and captions through the shared
 * decorationVisibility flag. Open and first-photo events are sent once per fresh creation, and a
 * back-stack listener sends the close event once the fragment leaves its FragmentManager.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

import kotlin.math.max

/**
 * Suppresses the i18n lint warning because the counter text is built by string templates such as
 * "3/5".
 */
@SuppressLint("SetTextI18n")
internal class PhotoGalleryFragment : Fragment() {

        /**
         * Zero-based page to open on; newInstance clamps negative values to 0.
         */
        private var startIndex: Int = 0
        /**
         * Photos shown by the pager, restored from arguments; while null, onCreateView returns no
         * view and the count-based helpers do nothing.
         */
        private var gallery: ArrayList<NewsPhoto>? = null
        private var containerArticleId: String? = null

        private var toolbar: Toolbar? = null
        private var viewPager: ViewPager? = null
        private var titleTextView: TextView? = null
        private var orientationControl: OrientationControlActivity? = null
        private var navigationSource: String? = null
        /**
         * Last selected page, compared with the new position to tell left swipes from right
         * swipes; it starts equal to startIndex.
         */
        private var previousIndex: Int = -1

        /**
         * Toggled between VISIBLE and GONE by photo taps; the adapter's captionAlpha lambda reads
         * it so pages bound later match the current caption state.
         */
        private var decorationVisibility = View.VISIBLE

        private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

        /**
         * Returns the photo currently visible on the page.
         */
        private fun currentPhoto(): NewsPhoto? {
                // Yields -1 when the pager does not exist yet, so the range check returns null
                // instead of indexing the list.
                val index = viewPager?.currentItem ?: -1
                if (index in 0 until (gallery?.size ?: 0))
                        return gallery?.get(index)
                return null
        }

        private fun initialPhoto(): NewsPhoto? {
                return gallery?.get(startIndex)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                // API 33 and above use the typed getParcelableArrayList overload; older versions
                // use the untyped, deprecated one.
                arguments?.let { bundle ->
                        gallery = when {
                                Build.VERSION.SDK_INT >= 33 ->
                                        bundle.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
                                else ->
                                        @Suppress("DEPRECATION") bundle.getParcelableArrayList(GALLERY_KEY)
                        }
                }

                startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
                containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
                navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
                previousIndex = startIndex

                // A null state means a fresh creation, so recreation after a configuration change
                // does not report the gallery opening a second time.
                if (savedInstanceState == null) {
                        sendGalleryOpenEvent(gesture = "tap")
                        sendGalleryPhotoViewEvent(initialPhoto(), gesture = "tap")
                }

                // Registered on every onCreate, including recreation; it needs the activity, which
                // onAttach has already set by now.
                setupSendingGalleryCloseEvent()
        }

        override fun onAttach(context: Context) {
                super.onAttach(context)
                // Only a host implementing OrientationControlActivity gets full orientation
                // support; close() restores its default through the saved reference.
                if (activity is OrientationControlActivity) {
                        orientationControl = activity as OrientationControlActivity
                        (activity as OrientationControlActivity).enableFullOrientationSupport()
                }
        }

        override fun onCreateView(
                inflater: LayoutInflater,
                container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
                val context = context ?: return null
                val gallery = gallery ?: return null

                val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

                val closeButton = view.findViewById<Button>(R.id.m_photo_gallery_close_button)
                closeButton.text = localeContext.getString(R.string.ui_close_button)
                closeButton.setOnClickListener(NewsArticleFragmentClickListener(this, 5))

                titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)
                // startIndex is zero-based, so for startIndex 2 and five photos the counter reads
                // "3/5".
                titleTextView?.text = "${startIndex + 1}/${gallery.size}"
                toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)

                viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)
                // With a limit of 1 the pager keeps only the current page and one neighbor on each
                // side, which the child-view loops in switchFullImageMode and resetZoom walk over.
                viewPager?.offscreenPageLimit = 1

                viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                        ) {
                        }

                        override fun onPageSelected(position: Int) {
                                updateUI(position)
                                // Moving from page 2 to 3 makes previousIndex less than position
                                // and gives LEFT_SWIPE; moving from 2 to 1 gives RIGHT_SWIPE.
                                val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE.value else Gesture.RIGHT_SWIPE.value
                                previousIndex = position
                                sendGalleryPhotoViewEvent(gesture = gesture)
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                })
                viewPager?.adapter = PhotoGalleryPageAdapter(
                        context = context,
                        photoGallery = gallery,
                        tapListener = { switchFullImageMode() },
                        captionAlpha = { if (decorationVisibility == View.VISIBLE) 1.0f else 0.0f })
                // Jumps without animation so the gallery opens directly on the tapped photo.
                viewPager?.setCurrentItem(startIndex, false)

                return view
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
                super.onConfigurationChanged(newConfig)
                // Reset the zoom shortly after the new configuration has been applied
                Handler(Looper.getMainLooper()).postDelayed({
                        resetZoom()
                }, 50)
        }

        fun onCloseButtonClick(view: View) = close()

        private fun close() {
                // Hands the popFragment call to Provider.fragmentPresenter.last, then returns the
                // host activity to its default orientation handling.
                Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
                orientationControl?.setDefaultOrientationSupport()
        }

        private fun switchFullImageMode() {
                val itemCount = gallery?.size ?: 0
                // The target alpha is worked out from the state before the toggle: visible
                // decorations fade to 0, hidden ones return to 1.
                val visibilityChange = (if (decorationVisibility == View.VISIBLE) 0.0f else 1.0f)
                decorationVisibility =
                        if (decorationVisibility == View.VISIBLE) View.GONE else View.VISIBLE
                // Only the toolbar's alpha is animated; clearAnimation stops an earlier fade
                // before the new 250 ms one starts.
                toolbar?.let { view ->
                        view.clearAnimation()
                        view.animate().setDuration(250)
                                .alpha(visibilityChange)
                }

                // Loops over child indexes up to the photo count; getChildAt returns null past the
                // real child count, so those indexes are skipped by the safe calls.
                for (i in 0 until itemCount) {
                        val itemAtIndex = viewPager?.getChildAt(i)
                        (itemAtIndex?.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container))?.let { captionView ->
                                captionView.clearAnimation()
                                captionView.animate().setDuration(250)
                                        .alpha(visibilityChange)
                        }
                }
        }

        private fun updateUI(index: Int) {
                // Returns before touching the counter when the gallery was never loaded.
                val itemCount = gallery?.size ?: return
                titleTextView?.text = "${index + 1}/$itemCount"
                resetZoom()
        }

        private fun resetZoom() {
                val itemCount = gallery?.size ?: return

                for (i in 0 until itemCount) {

                        val imageView = viewPager?.getChildAt(i)?.findViewById<PhotoView>(R.id.m_gallery_photo) ?: continue
                        // Only zoomed-in photos are reset; an identity Matrix puts the PhotoView
                        // back to its base fit.
                        if (imageView.scale > 1.0f) {
                                imageView.attacher.setDisplayMatrix(Matrix())
                        }
                }
        }

        override fun getDefaultViewModelCreationExtras(): CreationExtras {
                // Supplies no default creation extras to view model factories used by this
                // fragment.
                return CreationExtras.Empty
        }

        private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
                // Sends nothing unless there is a photo, decodable article attributes and a
                // navigation source.
                val photoToSend = photo ?: return
                val attributes = this.articleAttributes() ?: return
                val navigationSource = navigationSource ?: return
                onGalleryPhotoView(navigationSource, gesture, attributes, photoToSend)
        }

        private fun sendGalleryPhotoViewEvent(gesture: String) {
                // Reports whichever photo the pager now shows, so it must run after the page
                // change is applied.
                sendGalleryPhotoViewEvent(currentPhoto(), gesture)
        }

        private fun sendGalleryCloseEvent() {
                val attributes = this.articleAttributes() ?: return
                // Uses the pager's current page, so the close event names the last photo viewed,
                // not the first.
                val photo = this.currentPhoto() ?: return
                val navigationSource = navigationSource ?: return
                onGalleryClose(navigationSource, "tap", attributes, photo)
        }


        private fun sendGalleryOpenEvent(gesture: String) {
                val attributes = this.articleAttributes() ?: return
                // The open event always names the start photo, whichever page the pager is on.
                val photo = this.initialPhoto() ?: return
                val navigationSource = navigationSource ?: return
                onGalleryOpen(navigationSource, gesture, attributes, photo)
        }

        private fun setupSendingGalleryCloseEvent() {
                this.onFragmentDismissed {
                        this.sendGalleryCloseEvent()
                }
        }

        /**
         * The attributes are parsed again on each call; any missing step (no arguments, no stored
         * string) gives null, which suppresses the calling event.
         */
        private fun articleAttributes(): Map<String, Any>? {
                val objectArguments = arguments

                @Suppress("UNCHECKED_CAST")
                val attrs = if (objectArguments !== null) {
                        val jsonEncodedAttributes: String? = when {
                                // The value was stored as a Serializable String, so it is read
                                // back through getSerializable, typed on API 33 and above and cast
                                // on older versions.
                                Build.VERSION.SDK_INT >= 33 ->
                                        objectArguments.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES, String::class.java)

                                else ->
                                        @Suppress("DEPRECATION") objectArguments.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String
                        }

                        if (jsonEncodedAttributes != null) {
                                // Jackson decodes the JSON that Gson wrote in newInstance into a
                                // HashMap of attribute names to values.
                                val objectMapper = ObjectMapper()
                                val decoded = objectMapper.readValue(jsonEncodedAttributes, HashMap::class.java)
                                decoded.takeIf { it is Map<*, *> } as Map<String, Any>?
                        } else {
                                null
                        }
                } else {
                        null
                }

                return attrs
        }

        /** Executes the callback only on full fragment dismissal */
        private fun onFragmentDismissed(callback: () -> Unit) {
                // Without an attached activity no listener is registered and the callback never
                // runs.
                val fragmentManager = activity?.supportFragmentManager ?: return

                fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                        override fun onBackStackChanged() {
                                // A back-stack change alone does not mean this fragment is gone,
                                // so the callback waits until the fragment is absent from the
                                // manager's list.
                                val active = fragmentManager.fragments.contains(this@PhotoGalleryFragment)

                                if (active) return
                                callback()
                                // Unregistering after the first call makes the callback run at
                                // most once per listener.
                                fragmentManager.removeOnBackStackChangedListener(this)
                        }
                })
        }


        companion object {
                fun newInstance(
                        gallery: ArrayList<NewsPhoto>,
                        startIndex: Int,
                        containerArticle: NewsArticleFeedArticle,
                        section: String,
                        navigationSource: String
                ): PhotoGalleryFragment {
                        val fragment = PhotoGalleryFragment()
                        val args = Bundle()
                        // Stores a copy of the list so later changes to the caller's list do not
                        // reach the bundle.
                        args.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                        // A negative start index is clamped, so -3 becomes 0.
                        args.putInt(START_INDEX_KEY, max(0, startIndex))
                        args.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
                        val attributes = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
                        // Adds the section to the article's analytics parameters before the map is
                        // written out as one JSON string.
                        attributes["Section"] = section
                        args.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(attributes))
                        args.putString(NAVIGATION_SOURCE, navigationSource)
                        fragment.arguments = args
                        return fragment
                }

                const val GALLERY_KEY = "GALLERY_KEY"
                const val START_INDEX_KEY = "START_INDEX_KEY"
                const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
                const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
                const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"
        }
}
