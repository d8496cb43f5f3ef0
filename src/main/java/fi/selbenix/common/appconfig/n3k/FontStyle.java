/*
 * Font styles that Gson reads and writes as the strings "normal" and "italic" via SerializedName;
 * getEntries returns the cached entries.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FontStyle {
    @SerializedName("normal") NORMAL,
    @SerializedName("italic") ITALIC;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<FontStyle> getEntries() {
        return ENTRIES;
    }
    // endregion
}
