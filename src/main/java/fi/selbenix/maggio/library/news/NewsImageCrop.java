/*
 * Names image crop shapes; through its SerializedName, Gson reads the JSON string "circle" as
 * CIRCLE, the only constant.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NewsImageCrop {
    @SerializedName("circle")
    CIRCLE;
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
