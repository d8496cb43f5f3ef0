package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.cardview.widget.CardView

/**
 * An image of a news list item in a card that can round it. Each use of the view has its own
 * cancel token: cancel() stops the loads of the current use and gives the next use a fresh token.
 */
class NewsImageView(context: Context) : CardView(context) {
    val imageView = ImageView(context).also { addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

    var cancelToken = CancelToken()
        private set

    /**
     * Cancels the loads of the old use before the view is reused.
     */
    fun cancel() {
        cancelToken.cancel()
        // A fresh token keeps loads started for the next use from being cancelled.
        cancelToken = CancelToken()
    }
}
