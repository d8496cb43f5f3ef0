package fi.selbenix.maggio.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Lifecycle states of the app. Only OK means normal operation; RECOVERABLE_ERROR allows
 * initialization to be attempted again.
 */
public enum AppState {
    /**
     * App is not currently initialized.
     */
    UNINITIALIZED,
    /**
     * App can not access SD-card.
     */
    SD_CARD_MISSING,
    /**
     * Waiting to initialize.
     */
    WAITING,
    /**
     * An error prevented initialization of the app.
     */
    RECOVERABLE_ERROR,
    /**
     * App is properly working.
     */
    OK;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
