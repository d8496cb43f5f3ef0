/*
 * Builds every typeface from the specification once, keyed by family, weight and style. Lookups
 * then pair the typeface they find with the requested size. A key that was not declared gives
 * null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import fi.selbenix.common.appconfig.n3k.FontSpecification
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * The fonts that the specification declares; a family, weight and style it doesn't declare has no
 * font.
 */
class Fonts(specifications: List<FontSpecification>) {
    /**
     * Each typeface is first reset to NORMAL style, then given the declared weight and italic
     * flag; when two specifications share a key, associate keeps the last one.
     */
    private val typefaces: Map<TypefaceKey, Typeface> = specifications.associate {
        TypefaceKey(it.family, it.weight, it.style) to
            Typeface.create(Typeface.create(it.typeface, Typeface.NORMAL), it.weight, it.style == FontStyle.ITALIC)
    }

    /**
     * Only an exact match counts: a declared weight of 400 does not serve a request for 500.
     */
    fun fontDescriptor(family: String, fontStyle: FontStyle, weight: Int, size: Double): FontDescriptor? =
        typefaces[TypefaceKey(family, weight, fontStyle)]?.let { FontDescriptor(it, size) }

    fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? =
        fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)

    companion object {
        fun make(layoutSpec: LayoutSpecification): Fonts = Fonts(layoutSpec.fonts)
    }
}
