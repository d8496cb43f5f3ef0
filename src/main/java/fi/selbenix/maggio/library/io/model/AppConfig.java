/*
 * Holds the application configuration that Gson deserializes, mapping snake_case JSON keys to
 * fields through SerializedName. The ad provider and CMP settings are read into Strings through
 * RawJsonAdapter. The methods turn raw values into usable ones. Enum lookups fall back to a
 * default on missing or unknown text, and the metadata URL becomes null when it is missing or
 * malformed. Tab lookups search the tabConfigurations and tabGroups arrays, and the SDK check
 * requires the flag together with three editions fields.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {
    /**
     * Same text as the SerializedName on assetPackManifestUrl.
     */
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";
    /**
     * Declared as a String, so the ad_provider_config value is read into text through
     * RawJsonAdapter rather than into a typed object.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("ad_provider_config")
    public String adProviderConfig;
    @SerializedName("alert")
    public AlertDescription alertConfiguration;
    public AppUiConfiguration appUiConfiguration;
    /**
     * Private and read only through getAppLogoPosition, which converts it to an AppLogoPosition.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;
    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;
    @SerializedName("authentication_url")
    public String authenticationUrl;
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;
    @SerializedName("books")
    public BooksConfig booksConfig;
    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;
    public BottomTabBarConfiguration bottomTabBarConfiguration;
    public AppColorConfiguration colorsConfiguration;
    @SerializedName("news_cache_config")
    public NewsCacheConfig newsCacheConfig;
    @SerializedName("disable_android_article_swiper_overscroll_fix")
    public boolean disableArticleSwiperOverscrollFix;
    public EditionsErrorAssetMapping editionsErrorAssetMapping;
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;
    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;
    @SerializedName("entitlements_method")
    public String entitlementsMethod;
    @SerializedName("entitlements_url")
    public String entitlementsUrl;
    @SerializedName("force_foreground_restart")
    public String forceForegroundRestartIdentifier;
    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;
    @SerializedName("in_app_update_config")
    public InAppUpdateConfig inAppUpdateConfig;
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;
    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;
    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;
    @SerializedName("iv")
    public String iv;
    @SerializedName("key")
    public String key;
    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;
    public NewsConfig newsConfig;
    /**
     * Kept as raw text; getNavigationMode turns it into a NavigationMode with AUTO as the
     * fallback.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;
    @SerializedName("news_layouts")
    public LayoutSpecification news3000Config;
    @SerializedName("news_layouts_asset")
    public String news3000Asset;
    // Read from the raw JSON by AppConfigParser (OAuth2Config.parse); Gson cannot build it.
    public transient OAuth2Config oauth2Config;
    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;
    @SerializedName("registration_url")
    public String registrationUrl;
    @SerializedName("remote_reporting")
    public Collection<RemoteReporting> remoteReporting;
    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;
    @SerializedName("richie_app_id")
    public String richieAppId;
    public SpecialTabsConfiguration specialTabsConfiguration;
    @SerializedName("show_on_launch")
    public List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;
    public TopBarConfig topBarConfig;
    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;
    @SerializedName("sign_in_title")
    public String signInTitle;
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;
    public CmpConfig externalCmpConfig;
    /**
     * Read into text here, separately from the typed externalCmpConfig field, which has no
     * SerializedName.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("cmp_config")
    public String externalCmpConfigJson;
    public boolean hasBooksConfig;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground = false;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;

    /**
     * Returns true as soon as any tab carries a product tag, a product tag list, main product tags
     * or a springboard config; a missing tab array gives false. Each array element is
     * dereferenced, so the array must not contain null entries.
     */
    public boolean containsIssues() {
        TabConfiguration[] configurations = this.tabConfigurations;
        if (configurations == null) {
            return false;
        }
        for (TabConfiguration tabConfiguration : configurations) {
            if (tabConfiguration.productTag != null || tabConfiguration.getProductTags() != null || tabConfiguration.mainProductTags != null || tabConfiguration.getSpringboardConfig() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an unknown group. Otherwise it returns the tabs whose identifiers the group
     * lists, in tabConfigurations order rather than group order. It loops over tabConfigurations
     * without a null check, so the tab array must be present whenever the group is found.
     */
    public List<TabConfiguration> getTabsForGroup(String groupName) {
        TabGroupConfig groupConfig = getGroupConfig(groupName);
        if (groupConfig == null) {
            return null;
        }
        ArrayList<TabConfiguration> tabs = new ArrayList<>();
        for (TabConfiguration tabConfiguration : this.tabConfigurations) {
            if (groupConfig.hasTabId(tabConfiguration.getIdentifier())) {
                tabs.add(tabConfiguration);
            }
        }
        return tabs;
    }

    @Override // fi.selbenix.maggio.library.model.TabGroupConfigProvider
    public TabGroupConfig getGroupConfig(String groupName) {
        TabGroupConfig[] groupConfigs = this.tabGroups;
        if (groupConfigs == null) {
            return null;
        }
        for (TabGroupConfig tabGroupConfig : groupConfigs) {
            if (tabGroupConfig.getName().equals(groupName)) {
                return tabGroupConfig;
            }
        }
        return null;
    }

    public NavigationMode getNavigationMode() {
        String mode = this.navigationMode;
        if (mode != null) {
            try {
                // Upper-casing with Locale.ROOT keeps the mapping independent of the device
                // locale, so "auto" becomes "AUTO" and maps to AUTO. An unknown name makes valueOf
                // throw IllegalArgumentException, which is caught and logged, so the result
                // matches a missing value.
                return NavigationMode.valueOf(mode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + this.navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    public AppLogoPosition getAppLogoPosition() {
        String position = this.applogoPosition;
        if (position != null) {
            try {
                // Same conversion as getNavigationMode: "left" maps to LEFT, and unknown text is
                // logged as an error and falls back to LEFT.
                return AppLogoPosition.valueOf(position.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + this.applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    public boolean hasRichieAppId() {
        String appId = this.richieAppId;
        // Both a Java null and the literal string "null" count as no app id; any other string
        // counts as present.
        return (appId == null || "null".equals(appId)) ? false : true;
    }

    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        PrivacyPolicyConfiguration privacyPolicyConfiguration = this.privacyPolicyConfiguration;
        // A privacy policy prompt takes precedence over the external CMP config; the method
        // returns null only when neither is configured.
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return this.privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }
        CmpConfig cmpConfig = this.externalCmpConfig;
        if (cmpConfig != null) {
            return cmpConfig.getUiConfig();
        }
        return null;
    }

    public URL getEditionsIssueMetadataUrl() {
        if (this.editionsIssueMetadataUrl == null) {
            return null;
        }
        // Missing text gives null without logging. Text that java.net.URL rejects, such as a
        // string without a protocol, is logged and also gives null, so callers never see the
        // exception.
        try {
            return new URL(this.editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + this.editionsIssueMetadataUrl);
            return null;
        }
    }

    public boolean isEditionsSdkEnabled() {
        boolean enabled = this.enableEditionsSdk;
        // Requires the flag plus the issue list template, the orgs array and the metadata URL
        // text. It does not check that the URL parses or that the orgs array is non-empty, so
        // getEditionsIssueMetadataUrl can still return null when this returns true.
        return enabled && (this.editionsIssueListUrlTemplate != null) && (this.editionsOrgs != null) && (this.editionsIssueMetadataUrl != null);
    }
}
