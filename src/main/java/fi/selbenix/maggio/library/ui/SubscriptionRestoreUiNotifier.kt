/*
 * Shows a short toast after a subscription restore attempt, unless the paywall started the restore
 * automatically and it either failed or found no subscriptions. The restorer's automatic-restore
 * flag is read and then cleared on every call, so it affects only one result. Nothing is shown
 * when no toast poster is available.
 */
package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class SubscriptionRestoreUiNotifier(
    private val automaticIapRestorer: AutomaticIapRestorer? = null,
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val toastPoster: ForegroundToastPoster?
        get() = Provider.async?.toastPoster?.get()

    fun notifyUserIfNeeded(
        inAppPurchaseDescriptions: InAppPurchaseDescriptions?,
        restoreFailed: Boolean,
    ) {
        val restorerTriggeredByPaywall = automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true
        // The flag is cleared before either early return, so the next call starts from false
        // unless the flag is set again.
        automaticIapRestorer?.restoringPaywallPurchasesAutomatically = false
        if (restorerTriggeredByPaywall && restoreFailed) {
            return
        }

        val restoredSubscriptionsList = inAppPurchaseDescriptions?.subscriptions.orEmpty()
        val didRestoreSubscription = restoredSubscriptionsList.isNotEmpty()
        if (!didRestoreSubscription && restorerTriggeredByPaywall) {
            return
        }

        // Failure takes precedence, so restoreFailed true still shows the error message even when
        // subscriptions were restored.
        val message = when {
            restoreFailed -> localeContext.getString(R.string.ui_detail_error_restore)
            didRestoreSubscription -> localeContext.getString(R.string.ui_subscription_restored)
            else -> localeContext.getString(R.string.ui_no_subscription_to_restore)
        }
        toastPoster?.post(message, Toast.LENGTH_SHORT)
    }
}
