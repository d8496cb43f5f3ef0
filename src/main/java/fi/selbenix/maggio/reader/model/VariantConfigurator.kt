package fi.selbenix.maggio.reader.model

import android.content.Context

/**
 * The edition variants (the XML's display_type) that suit this device, best first.
 */
object VariantConfigurator {
    private const val TABLET = "tablet"
    private const val PHONE = "phone"

    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) arrayOf(TABLET, PHONE) else arrayOf(PHONE, TABLET)
}
