package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

/**
 * Layout of a node's children; no Gson names here, so ChildLayoutDeserializer maps the JSON keys.
 */
public enum ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL;

    private static final EnumEntries $ENTRIES = UStringsKt.enumEntries(values());

    // region Enum
    public static EnumEntries<ChildLayout> getEntries() {
        return $ENTRIES;
    }
    // endregion
}
