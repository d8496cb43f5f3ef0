package fi.selbenix.maggio.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Startup failure codes. Sub-cases share a prefix with a decimal suffix, for example 103.1 to
 * 103.3 for the Firebase ID failures.
 */
public enum LaunchError {
    /**
     * Unknown error.
     */
    UNKNOWN("-1"),
    /**
     * Downloading Maggio's App configuration failed
     */
    APP_CONFIG("100"),
    /**
     * Maggio's App configuration does not exist for the app version
     */
    APP_CONFIG_404("100.1"),
    /**
     * Reader: Download of the AssetPack failed.
     */
    ASSET_PACK("101"),
    /**
     * Creating user token failed.
     */
    USER_TOKEN("102"),
    /**
     * Getting Firebase Installation ID timed out
     */
    FIREBASE_ID_TIMEOUT("103.1"),
    /**
     * Retrieving Firebase Installation ID triggered an error
     */
    FIREBASE_ID_RETRIEVING("103.2"),
    /**
     * Result of retrieving Firebase Installation ID was null
     */
    FIREBASE_ID_NULL("103.3");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    private final String code;

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    @NotNull
    public final String getCode() {
        return this.code;
    }

    LaunchError(String code) {
        this.code = code;
    }

}
