/*
 * The border is drawn only when both borderColor and borderWidth are set. It is a stroke over the
 * view's full bounds using the card's corner radius, drawn after super.onDraw so it sits above the
 * content.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.cardview.widget.CardView

/**
 * CardView that draws an optional rounded border on top of its content.
 */
class PlainCardView(context: Context) : CardView(context) {
    var borderColor: Int? = null
    var borderWidth: Float? = null
    /**
     * One Paint is reused for every draw and reconfigured each time.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        borderColor?.let {
            val width = borderWidth
            if (width != null) {
                paint.color = it
                paint.strokeWidth = width
                paint.style = Paint.Style.STROKE
                canvas.drawRoundRect(0F, 0F, this.width.toFloat(), this.height.toFloat(), radius, radius, paint)
            }
        }
    }
}
