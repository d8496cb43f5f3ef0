package fi.selbenix.maggio.library.news

import android.view.View

import androidx.fragment.app.Fragment

/**
 * Dispatches clicks by clickTarget: 0 to 4 go to NewsArticleFragment handlers, any other value to
 * PhotoGalleryFragment, so the fragment must match or the cast throws.
 */
class NewsArticleFragmentClickListener(
    private val fragment: Fragment,
    private val clickTarget: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when(clickTarget) {
            0 -> (fragment as NewsArticleFragment).onBackButtonClick(view)
            1 -> (fragment as NewsArticleFragment).onCloseButtonClick(view)
            2 -> (fragment as NewsArticleFragment).onShareButtonClick(view)
            3 -> (fragment as NewsArticleFragment).onTitleClick(view)
            4 -> (fragment as NewsArticleFragment).onOverlayClick(view)
            else -> (fragment as PhotoGalleryFragment).onCloseButtonClick(view)
        }
    }
}
