/*
 * Builds one equal-width TextView per title and restyles all of them whenever the selection or the
 * indicator colour changes. The selected button gets a white title on the indicator colour; the
 * others get a dark grey title on a transparent background. A tap selects the button first and
 * then tells the listener its index.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of toggle buttons of which one is selected at a time; the selected one is drawn in the
 * indicator colour.
 */
public class MultiToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var selectionListener: ((Int) -> Unit)? = null
    /**
     * -1 means nothing is selected, so every button is drawn unselected until setSelected is
     * called.
     */
    private var selectedIndex = -1
    private var indicatorColor = Color.parseColor("#1E88E5")

    init {
        orientation = HORIZONTAL
    }

    public fun setToggleButtons(titles: List<String>) {
        removeAllViews()
        titles.forEachIndexed { index, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(24, 16, 24, 16)
                setOnClickListener {
                    setSelected(index)
                    selectionListener?.invoke(index)
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        updateButtons()
    }

    public fun setSelectionListener(listener: (Int) -> Unit) {
        selectionListener = listener
    }

    public fun setSelected(index: Int) {
        selectedIndex = index
        updateButtons()
    }

    /**
     * Affects only the buttons that exist now; buttons made by a later setToggleButtons keep the
     * default typeface and size.
     */
    public fun setTypeFace(typeface: Typeface?, size: Float) {
        buttons().forEach {
            it.typeface = typeface
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        }
    }

    public fun setSelectedIndicatorColor(color: Int) {
        indicatorColor = color
        updateButtons()
    }

    /**
     * Only TextView children count as buttons.
     */
    private fun buttons(): List<TextView> = (0 until childCount).mapNotNull { getChildAt(it) as? TextView }

    private fun updateButtons() {
        buttons().forEachIndexed { index, button ->
            val selected = index == selectedIndex
            button.isSelected = selected
            // Clears any tint so the plain background colour shows as set.
            button.backgroundTintList = null
            button.setBackgroundColor(if (selected) indicatorColor else Color.TRANSPARENT)
            button.setTextColor(ColorStateList.valueOf(if (selected) Color.WHITE else Color.DKGRAY))
        }
    }
}
