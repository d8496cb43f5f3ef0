/*
 * Two float sides whose JSON form, through Gson's SerializedName, is "l" for LEFT and "r" for
 * RIGHT; getEntries exposes the constants.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FloatSide {
    @SerializedName("l") LEFT,
    @SerializedName("r") RIGHT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<FloatSide> getEntries() {
        return ENTRIES;
    }
    // endregion
}
