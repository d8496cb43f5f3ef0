package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

/**
 * Gson reads this from "normal" or "italic".
 */
public enum FontStyle {
    @SerializedName("normal") NORMAL,
    @SerializedName("italic") ITALIC;

    private static final EnumEntries $ENTRIES = UStringsKt.enumEntries(values());

    // region Enum
    public static EnumEntries<FontStyle> getEntries() {
        return $ENTRIES;
    }
    // endregion
}
