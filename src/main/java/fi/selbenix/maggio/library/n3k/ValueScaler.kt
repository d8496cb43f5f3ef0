/*
 * Converts sizes by unit. PT passes through unchanged, SP is multiplied by textScale, and PX is
 * divided by screenScale.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double
) {

    fun scale(valueUnit: ValueUnit): Double =
        scale(valueUnit.value, valueUnit.unit)

    fun scale(value: Double, unit: SizeUnit): Double {
        return when (unit) {
            SizeUnit.PT -> value
            SizeUnit.SP -> scaleSP(value)
            SizeUnit.PX -> scalePixels(value)
        }
    }

    /**
     * This multiplies by screenScale, the inverse of scalePixels, and so does
     * scaleTextSizeToPixels.
     */
    fun dpToPixels(value: Double): Double =
        value * screenScale

    fun scaleTextSizeToPixels(value: Double): Double {
        return value * screenScale
    }

    fun scaleSP(value: Double): Double {
        return value * textScale
    }

    /**
     * With screenScale 2.0, 10 px becomes 5.0. A screenScale of zero gives infinity, or NaN for a
     * value of 0.
     */
    fun scalePixels(value: Double): Double {
        return value / screenScale
    }
}
