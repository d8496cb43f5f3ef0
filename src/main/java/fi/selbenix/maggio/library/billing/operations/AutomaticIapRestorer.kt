/*
 * Starts an automatic restore of paywall purchases at most once per instance, flagging it as
 * automatic before handing off to the purchase manager.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

class AutomaticIapRestorer {
  private var automaticPaywallPurchasesRestorePerformed = false
  var restoringPaywallPurchasesAutomatically = false

  fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
    if (automaticPaywallPurchasesRestorePerformed) {
      return
    }
    automaticPaywallPurchasesRestorePerformed = true
    // Set before restorePurchases runs, so the flag already reads true during that call; nothing
    // here clears it.
    restoringPaywallPurchasesAutomatically = true
    purchaseManager.restorePurchases()
  }
}
