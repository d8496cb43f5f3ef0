package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A frame holding one text label of a news list item.
 */
class LabelWrapper(context: Context) : FrameLayout(context) {
    /**
     * Added without params, the label takes FrameLayout's default match-parent size.
     */
    val label = TextView(context).also { addView(it) }
}
