package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A link in laid out text; the view that shows the text finds it by the tap location and opens the
 * url, so a click here does nothing, and the text keeps its own look.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {}

    /**
     * Left empty so the link isn't drawn with ClickableSpan's default link colour and underline.
     */
    override fun updateDrawState(ds: TextPaint) {}
}
