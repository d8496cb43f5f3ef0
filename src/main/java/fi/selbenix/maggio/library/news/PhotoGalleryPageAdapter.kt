/*
 * Supplies ViewPager pages for a list of news photos, each a zoomable image with a caption.
 * instantiateItem inflates a page, adds it to the container and returns the view itself as the
 * page key. isViewFromObject compares against that view, and destroyItem removes the same view.
 * Each image loads asynchronously from the URL built by imageUrlForPhotoGallery, once the shared
 * Picasso Single succeeds. Caption opacity and single taps are left to the caller through
 * captionAlpha and tapListener.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.PicassoHolder
import io.reactivex.Single

@SuppressLint("InflateParams")
internal class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionAlpha: () -> Float,
) : PagerAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Held as a Single, so each load waits until the Picasso instance has been emitted.
     */
    private val picasso: Single<Picasso> = PicassoHolder.photoGalleryPicasso

    private fun loadImage(view: ImageView, photo: NewsPhoto) {
        val url = imageUrlForPhotoGallery(context, photo)

        // Nothing is loaded until the Single succeeds. RGB_565 uses two bytes per pixel instead of
        // four and drops alpha, which halves bitmap memory for large gallery photos.
        picasso.success { p ->
            p.load(url).config(Bitmap.Config.RGB_565).into(view)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the page view that instantiateItem returned.
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = photoGallery.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is inflated without attaching it and then added explicitly, because
        // PagerAdapter expects instantiateItem itself to put the page into the container.
        val v = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(v)

        val imageView = v.findViewById<PhotoView>(R.id.m_gallery_photo)
        val captionContainer = v.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
        val caption = v.findViewById<TextView>(R.id.m_gallery_photo_caption)

        // Read only when the page is created, so each new page takes whatever alpha the caller
        // reports at that moment.
        captionContainer.alpha = captionAlpha()

        val photo = photoGallery[position]

        // Double tap toggles between minimum and medium zoom; single tap goes to the tap listener
        imageView.apply {
            // The three scales are kept in ascending order: minimum 1, medium 3, maximum 5.
            minimumScale = 1.0f
            maximumScale = 5.0f
            mediumScale = 3.0f

            setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    imageView.apply {
                        // Any zoom above the minimum resets to it. For example, a double tap at
                        // scale 2.0 animates back to 1.0, and a double tap at 1.0 zooms to 3.0
                        // centred on the tap point.
                        if (scale > minimumScale) {
                            attacher.setScale(minimumScale, e.x, e.y, true)
                        } else {
                            attacher.setScale(mediumScale, e.x, e.y, true)
                        }
                    }
                    return true
                }

                override fun onDoubleTapEvent(e: MotionEvent): Boolean {
                    // Returning false leaves the intermediate events of a double tap unhandled
                    // here.
                    return false
                }

                // Fires only once the detector has ruled out a double tap.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    tapListener()
                    return true
                }
            })
        }

        loadImage(imageView, photo)

        caption.text = photo.caption

        return v
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Matches the page view against the key that instantiateItem returned for it.
        return view.equals(`object`)
    }
}

/**
 * When canScale is true, requests a URL scaled to FIT a square whose side is
 * getSquaredMaxDisplayResolutionDP, using the ceiled dpi scale. Otherwise the stored URL is used
 * unchanged.
 */
internal fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String {
    return if (photo.canScale) {
        ScaledImageUrlProvider.scaledImageUrl(
            photo.url,
            Helpers.getSquaredMaxDisplayResolutionDP(context).let { IntSize(it, it) },
            Helpers.getDisplayDpiScaleCeiled(context),
            ScaledImageUrlProvider.ScaledImageMode.FIT
        )
    } else {
        photo.url
    }
}
