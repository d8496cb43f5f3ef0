/*
 * Draws a filled bar along a toolbar that marks the current step among numSteps equal slots, and
 * can slide it between steps while a tab scroll is in progress. The bar's color and vertical
 * extent come from an inflated child view that is kept transparent, while the bar itself is
 * painted in onDrawForeground from the cached xIndicator and indicatorWidth. updateIndicator
 * recomputes those cached values when currentStep changes, when numSteps is set and after every
 * layout, since they depend on measuredWidth. setScrollIndicatorProgress overwrites only
 * xIndicator for positions between steps.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.floor
import kotlin.math.max

public class ToolbarScrollIndicator : RelativeLayout {

    private val scrollIndicator: View
    private var xIndicator = 0
    private var indicatorWidth = 0
    private val paint = Paint()

    public var currentStep: Int = 0
        set(value) {
            // Only a real change of step triggers a recompute and redraw.
            if (field != value) {
                field = value
                updateIndicator()
                invalidate()
            }
        }

    public var numSteps: Int = 0
        set(value) {
            field = value
            updateIndicator()
            invalidate()
        }

    public constructor(context: Context) : super(context) {
        inflate(context, R.layout.m_scroll_indicator_view, this)
        // ViewGroups skip their own draw pass by default, and clearing this flag lets
        // onDrawForeground paint the bar.
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        // The child only supplies the color and bounds, so hiding it leaves the painted rectangle
        // as the visible indicator.
        scrollIndicator.alpha = 0f
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    public constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    /**
     * Each step's equal share of the measured width, for example 300 px over 4 steps gives 75.
     */
    private fun calculateAvgIndicatorWidth(): Float = measuredWidth.toFloat() / numSteps

    private fun calculateIndicatorStepWidth(): Float {
        val avgIndicatorWidth = calculateAvgIndicatorWidth()
        // The bar takes its slot width but never less than 30 dp, floored to whole pixels.
        return floor(max(avgIndicatorWidth, Helpers.convertDpToPixels(context, 30f))).toFloat()
    }

    private fun calculateXPositionForStep(step: Int): Float {
        if (numSteps == 0) {
            return 0.0f
        }

        val avgIndicatorWidth = calculateAvgIndicatorWidth()
        val indicatorWidth = calculateIndicatorStepWidth()
        // When the bar is wider than a slot, each step is pulled left by the excess divided by
        // numSteps. Example: width 300, 4 steps, bar 90 px gives avg 75 and excess 15, so step 2
        // lands at 150 - 15/4*2 = 142.5.
        return step * avgIndicatorWidth - (indicatorWidth - avgIndicatorWidth) / numSteps * step
    }

    private fun updateIndicator() {
        xIndicator = calculateXPositionForStep(currentStep).toInt()
        indicatorWidth = calculateIndicatorStepWidth().toInt()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        // Falls back to black when the child's background is not a plain ColorDrawable.
        paint.color = (scrollIndicator.background as? ColorDrawable)?.color ?: Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawRect(
            xIndicator.toFloat(),
            scrollIndicator.top.toFloat(),
            (xIndicator + indicatorWidth).toFloat(),
            scrollIndicator.bottom.toFloat(),
            paint
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // measuredWidth may have changed, so the cached position and width are recomputed.
        updateIndicator()
    }

    /**
     * Moves xIndicator linearly between the positions of two steps by positionOffset. Either tab
     * index may be -1.
     */
    public fun setScrollIndicatorProgress(
        positionOffset: Float,
        selectedTab: Int,
        scrollingToTab: Int
    ) {
        if (numSteps == 0) {
            return
        }

        // With both indices unknown there is nothing to interpolate between.
        if (selectedTab == -1 && scrollingToTab == -1) {
            return
        }

        // A missing index (-1) is derived from the other one
        var selectedIndex = selectedTab
        var scrollingToIndex = scrollingToTab
        if (selectedIndex == -1) {
            selectedIndex = scrollingToIndex - 1
        }

        if (scrollingToIndex == -1) {
            scrollingToIndex = selectedIndex + 1
        }

        // Example: selectedTab -1 with scrollingToTab 0 leaves selectedIndex at -1, so the bar
        // starts from step -1, one slot left of step 0.
        val scrollIndicatorFrom = if (selectedIndex == -1 || scrollingToIndex == -1) {
            when {
                selectedIndex == -1 -> {
                    scrollingToIndex - 1
                }

                scrollingToIndex == -1 -> {
                    scrollingToIndex = selectedIndex + 1
                    selectedIndex
                }

                else -> 0
            }
        } else {
            selectedIndex
        }

        val scrollIndicatorFromX = calculateXPositionForStep(scrollIndicatorFrom)
        val scrollIndicatorOffset = calculateXPositionForStep(scrollingToIndex) - scrollIndicatorFromX
        // Example: from x 0 to x 75 with offset 0.4 gives xIndicator 30, while indicatorWidth
        // stays as it was.
        xIndicator = (scrollIndicatorFromX + positionOffset * scrollIndicatorOffset).toInt()

        invalidate()
    }
}
