/*
 * Pulls a SectionFrontUrl parcelable out of an intent's extras and hands it to the callback given
 * at construction; the check method only tests that the key exists.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import android.os.Build
import android.os.Parcelable

import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentSectionUrlOpener(private val callback: (UniversalLinkParserResult.SectionFrontUrl) -> Unit) {
    fun checkSectionUrlFromIntent(intent: Intent): Boolean = intent.extras?.containsKey(KEY_SECTION_URL_DATA) ?: false

    fun openSectionUrlFromIntent(intent: Intent) {
        val result: UniversalLinkParserResult.SectionFrontUrl
        val bundle = intent.extras ?: return
        // API 33 and up use the typed lookup; older versions cast the untyped result, so a value
        // of another type becomes null and the callback is not called.
        result = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(KEY_SECTION_URL_DATA, UniversalLinkParserResult.SectionFrontUrl::class.java)
        } else {
            bundle.getParcelable<Parcelable>(KEY_SECTION_URL_DATA) as? UniversalLinkParserResult.SectionFrontUrl
        }) ?: return

        callback(result)
    }

    private companion object {
        const val KEY_SECTION_URL_DATA = "section-url-data"
    }
}
