/*
 * Restores in-app purchases through the purchase manager when the news paywall flag is on.
 * Otherwise it shows a long error toast on the current activity, and does nothing when there is no
 * activity.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

internal class IapRestorer(
    private val isNewsPaywallEnabled: Boolean,
    private val purchaseManager: PurchaseManager?,
    private val activityProvider: () -> Activity?
) {
    /**
     * Fetched once from the holder when the restorer is built, then reused for every toast.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun restorePurchases() {
        val activity = activityProvider.invoke()
        val showUnknownErrorToast: (Context) -> Unit = {
            Toast.makeText(
                it,
                localeContext.getString(R.string.ui_detail_error_restore),
                Toast.LENGTH_LONG
            ).show()
        }

        if (isNewsPaywallEnabled) {
            // A null purchase manager makes this a silent no-op, and no toast is shown.
            purchaseManager?.restorePurchases()
        } else {
            activity?.let(showUnknownErrorToast)
        }
    }
}
