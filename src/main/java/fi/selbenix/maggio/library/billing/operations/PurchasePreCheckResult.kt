package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingResult

/**
 * Purchase pre-check result that is used to return the result of a pre-check of the status of the
 * purchases.
 */
enum class PurchasePreCheckResult(val value: Int) {
    OK(0),
    CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    /**
     * Fallback for null results and any response code without a matching entry.
     */
    FAILED(-100);

    companion object {
        // Cache the map locally
        private val map = values().associateBy(PurchasePreCheckResult::value)

        private fun fromInt(value: Int): PurchasePreCheckResult {
            return map[value] ?: FAILED
        }

        /**
         * A null result and an unknown code both map to FAILED, so callers never get null.
         */
        fun preCheckPurchaseResult(checkResult: BillingResult?): PurchasePreCheckResult {
            if (checkResult == null) {
                return FAILED
            }
            val resultValue = checkResult.responseCode
            val result = fromInt(resultValue)
            return result
        }
    }
}
