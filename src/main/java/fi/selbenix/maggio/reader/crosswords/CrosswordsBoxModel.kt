/*
 * Describes one crossword box as read from JSON: its bounds, whether it is active, indices of
 * neighboring boxes keyed by direction, and optional word start and end flags. The next and
 * previous neighbor lookups return null when the box carries the matching word end or start flag.
 * Callers can therefore walk a single word by following indices until they get null.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF

import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id") val id: String,
    @SerializedName("b") val bounds: ArrayList<Float>,
    @SerializedName("a") val active: Boolean,
    @SerializedName("n") val neighbors: Map<String, Int?>,
    @SerializedName("f") val flags: ArrayList<String>?
) {

    /**
     * bounds is read as left, top, right, bottom; a list shorter than four throws
     * IndexOutOfBoundsException.
     */
    fun rect(): RectF = RectF(bounds[0], bounds[1], bounds[2], bounds[3])

    fun upNeighbor(): Int? = neighbors["u"]

    fun downNeighbor(): Int? = neighbors["d"]

    fun leftNeighbor(): Int? = neighbors["l"]

    fun rightNeighbor(): Int? = neighbors["r"]

    /**
     * This returns null at a word end even when a right or down neighbor exists. For example, a
     * box flagged h_we gives null for HORIZONTAL.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? =
        when (orientation) {
            CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordEnd()) null else rightNeighbor()
            CrosswordsOrientation.VERTICAL -> if (isVerticalWordEnd()) null else downNeighbor()
        }

    fun prevNeighbor(orientation: CrosswordsOrientation): Int? =
        when (orientation) {
            CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordStart()) null else leftNeighbor()
            CrosswordsOrientation.VERTICAL -> if (isVerticalWordStart()) null else upNeighbor()
        }

    /**
     * A null flags list counts as no flags, so every flag check returns false.
     */
    fun isHorizontalWordStart(): Boolean =
        flags?.contains("h_ws") ?: false

    fun isHorizontalWordEnd(): Boolean =
        flags?.contains("h_we") ?: false

    fun isVerticalWordStart(): Boolean =
        flags?.contains("v_ws") ?: false

    fun isVerticalWordEnd(): Boolean =
        flags?.contains("v_we") ?: false
}
