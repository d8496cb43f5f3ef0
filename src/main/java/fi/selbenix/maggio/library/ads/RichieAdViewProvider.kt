/*
 * Turns a JSON ad description into an ad view sized for a requested width. createAdView needs the
 * context set first. It parses the JSON with Gson into size alternatives and keeps those whose
 * optional min and max widths bracket the width. It then asks the AdManager for a flight per
 * alternative until one is returned, and sizes the view with that alternative's sizeToFitInWidth.
 * Null is returned when the context is unset, the JSON has no alternatives, or no conforming
 * alternative yields a flight.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize

class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {
    override val id = AD_PROVIDER_ID
    override var iabConsentString: String? = null
    override var usPrivacyConsentString: String? = null
    override var context: Context? = null

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val context = context ?: return null

        val parsedAdData = Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java) ?: return null
        val alternatives = parsedAdData.alternatives ?: return null

        // A missing bound counts as open, so an alternative with min_width 300 and no max_width
        // accepts width 320 but not 280.
        val conformingSizeAlternatives = alternatives.filter {
            (it.maxWidth ?: Int.MAX_VALUE) >= width &&
                    (it.minWidth ?: Int.MIN_VALUE) <= width
        }

        var adFlight: SlotAdFlight? = null
        var resolvedAlternative: RichieAdViewSizeAlternative? = null
        // Conforming alternatives are tried in list order and each call may consume a flight,
        // so the first alternative with a flight wins and later alternatives are not asked.
        for (alternative in conformingSizeAlternatives) {
            adFlight = adManager.nextFlightForSlot(alternative.slotName)
            if (adFlight != null) {
                resolvedAlternative = alternative
                break
            }
        }

        if (adFlight == null || resolvedAlternative == null) return null

        val size = resolvedAlternative.sizeToFitInWidth(width)
        return RichieAdView(context, size.width, size.height, adFlight)
    }

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives") val alternatives: List<RichieAdViewSizeAlternative>?
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name") val slotName: String,
        @SerializedName("native_width") val nativeWidth: Int,
        @SerializedName("native_height") val nativeHeight: Int,
        @SerializedName("min_width") val minWidth: Int?,
        @SerializedName("max_width") val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width") val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width") val scaleUpToMaxWidth: Int,
    ) {
        /**
         * Scaling happens only when the matching scale limit is positive. The width is clamped to
         * that limit, and the height keeps the native aspect ratio, truncated to an Int. Example:
         * native 300x250 with scale_up_to_max_width 400 gives 360x300 for width 360, and 400x333
         * for width 500.
         */
        fun sizeToFitInWidth(width: Int): IntSize {
            val canScaleUp = scaleUpToMaxWidth > 0
            val canScaleDown = scaleDownToMinWidth > 0

            val currentWidthOutOfNativeBounds = (nativeWidth < width)
            val currentWidthOutOfMinBounds = (nativeWidth > width)

            return if (currentWidthOutOfNativeBounds && canScaleUp) {
                val finalWidth = minOf(width, scaleUpToMaxWidth)
                val finalHeight = ((nativeHeight * finalWidth).toFloat() / nativeWidth).toInt()

                IntSize(finalWidth, finalHeight)
            } else if (currentWidthOutOfMinBounds && canScaleDown) {
                val finalWidth = maxOf(width, scaleDownToMinWidth)
                val finalHeight = ((nativeHeight * finalWidth).toFloat() / nativeWidth).toInt()

                IntSize(finalWidth, finalHeight)
            } else {
                // Reached when the width equals nativeWidth or the needed scale direction is
                // disabled, so the view keeps its native size even when that is wider than the
                // requested width.
                IntSize(nativeWidth, nativeHeight)
            }
        }
    }
}
