package fi.selbenix.maggio.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Startup milestones, numbered 1 to 7 in the order they complete. Reader-only steps are marked.
 * The numbers are used through getValue, so keep them stable when adding steps.
 */
public enum LaunchCompletedSteps {
    /**
     * Maggio's App configuration has been downloaded.
     */
    SYNC_APP_CONFIG(1),
    /**
     * Logging and other parts of app have been initialized.
     */
    INIT_APP(2),
    /**
     * User's entitlements / in-app purchases have been checked.
     */
    REFRESH_ENTITLEMENTS(3),
    /**
     * The authentication token has been retrieved or renewed if applicable.
     */
    GET_USER_TOKEN(4),
    /**
     * Reader: Firebase Installation ID has been ensured.
     */
    ENSURE_FIREBASE_ID(5),
    /**
     * Reader: the asset pack has been downloaded.
     */
    DOWNLOAD_ASSET_PACK(6),
    /**
     * The app is ready to launch.
     */
    APP_READY_TO_LAUNCH(7);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Explicit step number, independent of declaration position, so reordering constants does not
     * change it.
     */
    private final int value;

    LaunchCompletedSteps(int value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }
}
