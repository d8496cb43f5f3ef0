/*
 * Keeps one process-wide restorer: it stays null until configure runs, and each call replaces it
 * with a new instance.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import fi.selbenix.maggio.library.billing.PurchaseManager

internal object IapRestorerHolder {
    var iapRestorer: IapRestorer? = null

    fun configure(
        isNewsPaywallEnabled: Boolean,
        purchaseManager: PurchaseManager?,
        activityProvider: () -> Activity?
    ) {
        iapRestorer = IapRestorer(isNewsPaywallEnabled, purchaseManager, activityProvider)
    }
}
