/*
 * Holds one color integer per appearance mode. It is built from config color variants or from a
 * ColorGroup, and can be converted back to a ColorGroup; color(mode) picks the light or dark
 * value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(
    val light: Int,
    val dark: Int,
) {
    companion object {
        /**
         * Both modes are set to 0.
         */
        val clear = single(0)

        fun single(color: Int): DisplayColorVariants {
			return DisplayColorVariants(color, color)
		}

        fun specColors(variants: ColorVariants): DisplayColorVariants {
			return DisplayColorVariants(
				light = variants.light.asColorInt,
				dark = variants.dark.asColorInt,
			)
		}

        fun fromColorGroup(colorGroup: ColorGroup?): DisplayColorVariants? {
			// A missing group yields null rather than a default pair.
			colorGroup ?: return null
			return DisplayColorVariants(
				light = colorGroup.light,
				dark = colorGroup.dark,
			)
		}
    }

    fun color(mode: ColorMode): Int {
        return when (mode) {
			ColorMode.LIGHT -> light
            ColorMode.DARK -> dark
		}
	}

    fun toColorGroup(): ColorGroup {
        return ColorGroup(
            light = light,
            dark = dark,
		)
	}
}
