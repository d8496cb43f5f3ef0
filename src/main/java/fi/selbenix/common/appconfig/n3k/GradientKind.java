package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

/**
 * "linear" is the only kind Gson reads into this enum.
 */
public enum GradientKind {
    @SerializedName("linear") LINEAR;

    private static final EnumEntries $ENTRIES = UStringsKt.enumEntries(values());

    // region Enum
    public static EnumEntries<GradientKind> getEntries() {
        return $ENTRIES;
    }
    // endregion
}
