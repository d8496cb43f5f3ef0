/*
 * Names the user gestures, each paired with the lower-case string returned by getValue, and
 * exposes all constants through a Kotlin EnumEntries list built once when the class loads.
 */
package fi.selbenix.maggio.library.event;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Gesture {
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe"),
    TAP("tap"),
    NONE("none");
    
    private static final EnumEntries<Gesture> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    Gesture(String str) {
        this.value = str;
    }

    public final String getValue() {
        return this.value;
    }

    public static EnumEntries<Gesture> getEntries() {
        return ENTRIES;
    }
}
