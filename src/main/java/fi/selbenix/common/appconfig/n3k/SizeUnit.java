/*
 * Size units whose JSON names are "pt", "px" and "sp" through SerializedName; getEntries returns
 * the cached Kotlin entries built from values().
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SizeUnit {
    @SerializedName("pt") PT,
    @SerializedName("px") PX,
    @SerializedName("sp") SP;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<SizeUnit> getEntries() {
        return ENTRIES;
    }
    // endregion
}
