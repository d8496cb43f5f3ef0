/*
 * Lists purchase-related flows, each paired with a lowercase string from getValue. SIGN_IN maps to
 * "signin" with no underscore, so these strings are not derived from the constant names.
 */
package fi.selbenix.maggio.library.news;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PurchaseFlowType {
    PAYWALL("paywall"),
    SIGN_IN("signin"),
    PURCHASE("purchase"),
    REGISTER("register");

    private final String value;

    PurchaseFlowType(String v) {
        value = v;
    }

    public final String getValue() {
        return value;
    }
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
