/*
 * Holds fixed string names for analytics events and their attributes. They are grouped as launch
 * and navigation events, purchase and restore events, invariant attributes, session identifiers,
 * user-given attributes, article and paymeter data, receipt fields, and download, session and
 * consent events. Each member is a public static final String set from a literal, so it is a
 * compile-time constant that the Java compiler copies into every class that reads it. Changing a
 * value therefore takes effect only in code recompiled against the new one. Nothing here builds or
 * sends events; the class only supplies names.
 */
package fi.selbenix.common.analytics;

/**
 * Final, so it cannot be subclassed; it declares only constants and one shared instance.
 */
public final class LibraryEventKeys {

    // Library events
    public static final String EVENT_FIRST_LAUNCH = "First launch";
    /**
     * Each value is an exact, case-sensitive string. This one is title-cased while "First launch"
     * is not, so a value has to be copied character for character.
     */
    public static final String EVENT_DID_LAUNCH_TO_FOREGROUND = "Did Launch To Foreground";
    public static final String EVENT_DID_OPEN_PAGE_THROUGH_PUSH = "Did open page through push";
    public static final String EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir";
    public static final String EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful";
    public static final String EVENT_DID_UPDATE_LATEST_AVAILABLE_ISSUE = "Did update latest available issue";
    /**
     * The value says "started" though the constant name does not; code that receives the event
     * sees the value, not the constant's name.
     */
    public static final String EVENT_REGISTRATION = "Registration request started";
    public static final String EVENT_FORGOT_PASSWORD = "Forgot password request started";
    public static final String EVENT_OAUTH_FLOW_COMPLETE_LOGIN = "OAuth: login flow complete";
    public static final String EVENT_OAUTH_FLOW_COMPLETE_REGISTRATION = "OAuth: registration flow complete";
    public static final String EVENT_SETTINGS_OPEN = "Settings: open";
    public static final String EVENT_SETTINGS_LOGIN = "Settings: login";
    public static final String EVENT_SETTINGS_LOGOUT = "Settings: logout";
    /**
     * Named for settings and offline download, but the value is what any receiver of the event
     * sees.
     */
    public static final String EVENT_SETTINGS_OFFLINE_DOWNLOAD_COMPLETED = "Did Download Offline Content";
    public static final String EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid";
    public static final String EVENT_OPENED_ISSUE = "Opened issue";
    /**
     * Moving to background and moving to foreground are two separate names, both distinct from the
     * launch-to-foreground event above.
     */
    public static final String EVENT_DID_MOVE_TO_BACKGROUND = "Did Move To Background";
    public static final String EVENT_DID_MOVE_TO_FOREGROUND = "Did Move To Foreground";

    // Revenue events
    public static final String EVENT_PURCHASE_BEGAN = "IAP Purchase Began";
    /**
     * Only the began event carries the IAP prefix; the success, cancel and failure values do not.
     */
    public static final String EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful";
    public static final String EVENT_PURCHASE_CANCELLED = "Purchase Cancelled";
    public static final String EVENT_PURCHASE_FAILED = "Purchase Failed";
    public static final String EVENT_RESTORE_BEGAN = "Restore Began";
    public static final String EVENT_RESTORE_COMPLETED = "Restore Completed";
    public static final String EVENT_RESTORE_FAILED = "Restore Failed";

    // Invariant attributes
    public static final String ATTRIBUTE_TIMESTAMP = "Timestamp";
    /**
     * This name and the next join "Timestamp" above as three separate attribute keys, one each for
     * the local time zone and for UTC.
     */
    public static final String ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampLocalTZ";
    public static final String ATTRIBUTE_TIMESTAMP_UTC = "TimestampUTC";
    public static final String ATTRIBUTE_BUNDLE_ID = "BundleID";
    public static final String ATTRIBUTE_PLATFORM = "Platform";
    public static final String ATTRIBUTE_IS_ANDROID = "IsAndroid";
    public static final String ATTRIBUTE_LOCALE = "Locale";
    /**
     * The key is just "Version", while the SDK version below is "SDKVersion", so the two names
     * cannot clash.
     */
    public static final String ATTRIBUTE_APP_VERSION = "Version";
    public static final String ATTRIBUTE_APP_NAME = "AppName";
    public static final String ATTRIBUTE_SDK_VERSION = "SDKVersion";

    // Analytics session & datagroup
    public static final String ATTRIBUTE_ANALYTICS_SESSION_ID = "SessionId";
    public static final String ATTRIBUTE_ANALYTICS_SCREEN_ID = "ScreenId";
    public static final String ATTRIBUTE_ANALYTICS_EVENT_ID = "EventId";
    /**
     * The only value in this file written in lower case with underscores; the rest use spaces or
     * joined capitalized words.
     */
    public static final String ATTRIBUTE_PREVIOUS_ANALYTICS_DATA = "previous_analytics_data";

    // Attributes given by user
    public static final String ATTRIBUTE_SECTION = "Section";
    public static final String ATTRIBUTE_USER_TOKEN = "UserToken";
    public static final String ATTRIBUTE_DEVICE = "Device";
    public static final String ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType";
    public static final String ATTRIBUTE_USER_AGENT = "UserAgent";

    // Additional events
    public static final String ATTRIBUTE_DEVICE_IDENTIFIER = "RichieDeviceIdentifier";
    public static final String ATTRIBUTE_NAVIGATION_SOURCE = "NavigationSource";
    /**
     * Unlike its neighbours, this one is prefixed KEY_, not ATTRIBUTE_ or EVENT_; the prefix has
     * no effect on the value.
     */
    public static final String KEY_DURATION = "Duration";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    /**
     * Article page views have two names, one ending in "started" and one without, so each is a
     * separate event.
     */
    public static final String EVENT_ARTICLE_PAGE_VIEW = "Article: page view";
    public static final String EVENT_ARTICLE_PAGE_VIEW_STARTED = "Article: page view started";
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    public static final String ATTRIBUTE_ARTICLE_ID = "ArticleID";
    public static final String ATTRIBUTE_ARTICLE_PATH = "ArticlePath";
    public static final String ATTRIBUTE_ARTICLE_TITLE = "ArticleTitle";
    public static final String ATTRIBUTE_ARTICLE_URL = "ArticleURL";
    public static final String EVENT_ARTICLE_CLOSED = "Article: closed";
    public static final String EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE = "Articles swiper did navigate to page";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_OPEN = "Article: Open slideshow";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_CLOSE = "Article: Close slideshow";
    public static final String EVENT_ARTICLE_PHOTOGALLERY_VIEW = "Article: Slide view";
    /**
     * App set and app install identifiers are separate keys, apart from the device identifier
     * above.
     */
    public static final String ATTRIBUTE_APP_SET_IDENTIFIER = "AppSetIdentifier";
    public static final String ATTRIBUTE_APP_INSTALL_IDENTIFIER = "AppInstallIdentifier";
    public static final String ATTRIBUTE_PRIVACY_POLICY_CONSENT = "PrivacyPolicyConsentString";
    public static final String ATTRIBUTE_OS_VERSION = "OSVersion";
    public static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    public static final String ATTRIBUTE_PRODUCT_CATEGORY = "ProductCategory";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";

    // Attributes given by user
    public static final String ATTRIBUTE_ARTICLE_CATEGORY = "ArticleCategory";
    public static final String ATTRIBUTE_ACCESS_LEVEL = "AccessLevel";
    /**
     * The paymeter event name has a space and a colon, while the paymeter attribute names that
     * follow are joined words.
     */
    public static final String EVENT_PAYMETER_OVERLAY_DISPLAY = "Paymeter overlay: Display";
    public static final String ATTRIBUTE_PAYMETER_OVERLAY = "PaymeterOverlay";
    public static final String ATTRIBUTE_PAYMETER_COSUMED_COUNT = "PaymeterConsumedCount";
    public static final String ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn";
    public static final String ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD = "FreeArticlesForPeriod";
    public static final String ATTRIBUTE_PAYMETER_REMAINING_COUNT = "PaymeterRemainingCount";
    /**
     * PaymeterConsumed and PaymeterConsumedCount are different keys, as are the remaining count
     * and the free articles for a period.
     */
    public static final String ATTRIBUTE_PAYMETER_CONSUMED = "PaymeterConsumed";
    public static final String ATTRIBUTE_ALL_ACCESS_SOURCE = "AllAccessEntitlementSource";
    public static final String ATTRIBUTE_PRICE_GROSS = "PriceGross";
    public static final String ATTRIBUTE_CURRENCY = "Currency";
    public static final String ATTRIBUTE_ORIGINAL_PURCHASE_DATE = "OriginalPurchaseDate";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_ADDRESS_CITY = "PublisherExternalUserAddressCity";
    /**
     * The identifiers attribute has a second form ending in String, which is a separate key with
     * its own value.
     */
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS = "PublisherExternalUserProductIdentifiers";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS_STRING = "PublisherExternalUserProductIdentifiersString";

    // IAP receipt
    public static final String ATTRIBUTE_RECEIPT = "Receipt";
    public static final String ATTRIBUTE_PURCHASE_TOKEN = "PurchaseToken";
    public static final String ATTRIBUTE_ORDER_IDENTIFIER = "OrderIdentifier";
    public static final String ATTRIBUTE_PURCHASE_TYPE = "PurchaseType";

    /**
     * From here the file lists further event names with no heading: processing, purchase options
     * view, download, session and consent events follow in that order.
     */
    public static final String EVENT_PROCESSING_RESUMED = "Processing resumed";
    public static final String EVENT_PROCESSING_COMPLETED = "Processing completed";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED = "Purchase Options View Displayed";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED = "Purchase Options View Dismissed";
    public static final String EVENT_DOWNLOAD_BEGAN = "Download began";
    /**
     * One value joins two stages with a slash, separate from the "Stopped download" event below.
     */
    public static final String EVENT_DOWNLOAD_PROCESSING_STOPPED = "Download/processing stopped";
    public static final String EVENT_DOWNLOAD_RESUMED = "Download resumed";
    public static final String EVENT_DOWNLOAD_COMPLETED = "Download completed";
    public static final String EVENT_DOWNLOAD_FAILED = "Download failed";
    public static final String EVENT_DOWNLOAD_CANCELLED = "Download cancelled";
    public static final String EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read";
    public static final String EVENT_STOPPED_DOWNLOAD = "Stopped download";
    public static final String EVENT_DID_START_SESSION = "Did start session";
    public static final String EVENT_DID_RESUME_SESSION = "Did resume session";
    public static final String EVENT_DID_END_SESSION = "Did end session";
    public static final String EVENT_SETTINGS_PRIVACY_POLICY_CONSENT_BUTTON_TAPPED = "Settings: privacy policy consent button tapped";
    /**
     * The allow and disallow dismissals differ only in "with" versus "without" near the end of the
     * value.
     */
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW = "Did dismiss privacy policy consent dialog with consent";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW = "Did dismiss privacy policy consent dialog without consent";

    public static final String ATTRIBUTE_CCPA_OPT_OUT = "CCPAOptOut";
    public static final String ATTRIBUTE_IAB_TC_STRING = "IABTCString";
    public static final String ATTRIBUTE_US_TC_STRING = "USTCString";

    /**
     * The event word sits at the end of the name rather than as a prefix, unlike the other event
     * constants.
     */
    public static final String SECTION_FRONT_OPEN_EVENT = "Section front: open";

    public static final String EVENT_DOWNLOAD_BUTTON_TOUCHED = "Download button touched";

    public static final String ATTRIBUTE_URL = "URL";

    public static final String ATTRIBUTE_OFFLINE_CONTENT_CACHE_SIZE = "OfflineContentCacheSize";
    public static final String ATTRIBUTE_FIREBASE_INSTANCE_ID = "FirebaseInstanceId";

    public static final String ATTRIBUTE_GESTURE = "Gesture";
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";

    /**
     * Created once when the class is initialized; since the constructor is private, this is the
     * only instance the class itself makes.
     */
    public static final LibraryEventKeys INSTANCE = new LibraryEventKeys();

    /**
     * Empty body, because the class holds no instance state, only the constants above.
     */
    private LibraryEventKeys() {
    }
}
