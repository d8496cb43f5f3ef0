/*
 * Creates the external consent-management component by reflection, using a class name read from a
 * string resource. It returns null when that name is blank, construction fails, or the built
 * instance's id differs from the requested one.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.standalone.R

fun externalCmp(
    id: String,
    jsonConfig: String,
    context: Context,
    presentationHelper: CmpPresentationHelper,
): ExternalCmp? {
    val fqn = context.resources.getString(R.string.m_external_cmp)
    if (fqn.isBlank()) return null

    // Needs a public constructor taking (String, Context, CmpPresentationHelper) in that order;
    // any reflection or cast failure is logged and gives null.
    return try {
        (
                Class.forName(fqn)
                    .getConstructor(String::class.java, Context::class.java, CmpPresentationHelper::class.java)
                    .newInstance(jsonConfig, context, presentationHelper) as ExternalCmp
                ).takeIf { it.id == id }
    } catch (e: Exception) {
        Log.error(e)
        null
    }
}
