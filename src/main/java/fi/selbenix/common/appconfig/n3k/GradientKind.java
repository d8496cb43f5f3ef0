/*
 * Gradient kinds; the single constant LINEAR is serialized by Gson as "linear", and getEntries
 * exposes the cached entries list.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GradientKind {
    @SerializedName("linear") LINEAR;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<GradientKind> getEntries() {
        return ENTRIES;
    }
    // endregion
}
