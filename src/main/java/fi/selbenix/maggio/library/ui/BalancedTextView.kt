/*
 * A text view that turns off hyphenation and uses balanced line breaking, so wrapped lines come
 * out at similar lengths instead of leaving a short last line.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.text.Layout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class BalancedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): AppCompatTextView(context, attrs, defStyle) {
    init {
        hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        breakStrategy = Layout.BREAK_STRATEGY_BALANCED
    }
}
