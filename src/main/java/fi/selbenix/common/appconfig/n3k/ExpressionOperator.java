/*
 * Names the thirteen operators an expression can use, from arithmetic and comparison to logical
 * and nil-coalescing; getEntries exposes them as Kotlin EnumEntries.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<ExpressionOperator> getEntries() {
        return ENTRIES;
    }
    // endregion
}
