package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * A frame of a news list item that holds the item's other views.
 */
class PlainFrameLayout(context: Context) : FrameLayout(context)
