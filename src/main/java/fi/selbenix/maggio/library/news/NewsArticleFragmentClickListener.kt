package fi.selbenix.maggio.library.news

import android.view.View

import androidx.fragment.app.Fragment

/**
 * Dispatches clicks by classId: 0 to 4 go to NewsArticleFragment handlers, any other value to
 * PhotoGalleryFragment, so the fragment must match or the cast throws.
 */
class NewsArticleFragmentClickListener(
    private val fragment: Fragment,
    private val classId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when(classId) {
            0 -> (fragment as NewsArticleFragment).handleClick0(view)
            1 -> (fragment as NewsArticleFragment).handleClick1(view)
            2 -> (fragment as NewsArticleFragment).handleClick2(view)
            3 -> (fragment as NewsArticleFragment).handleClick3(view)
            4 -> (fragment as NewsArticleFragment).handleClick4(view)
            else -> (fragment as PhotoGalleryFragment).handleClick5(view)
        }
    }
}
