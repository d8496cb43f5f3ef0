package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

public enum TextSide {
    LEFT,
    RIGHT,
    CENTER;

    private static final EnumEntries $ENTRIES = UStringsKt.enumEntries(values());

    // region Enum
    public static EnumEntries<TextSide> getEntries() {
        return $ENTRIES;
    }
    // endregion
}
