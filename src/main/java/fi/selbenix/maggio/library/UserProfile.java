/*
 * Persists login tokens, user settings and a server-delivered app configuration in one
 * SharedPreferences file, and derives UI, tab, analytics and push settings from that
 * configuration. setAppConfig writes the configuration JSON and its ETag. getAppConfig parses that
 * JSON lazily into a cached AppConfig that the derived getters read, and a stored value that fails
 * to parse is deleted together with its ETag. Two RxJava subjects push changes: the external user
 * id when it is set or cleared, and the configuration after each setAppConfig. All setters stage
 * edits on one shared Editor, and newInstance succeeds only once.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.EditionsConfiguration;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.Jwt;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfigurationDeserializer;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores user settings, authorization and the cached app configuration in shared preferences.
 */
public class UserProfile {
  /**
   * Every preference key below is this prefix plus a suffix, so changing it makes all previously
   * stored values unreadable.
   */
  public static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";
  /**
   * Holds a value already prefixed with MaggioBearer and a space. getAuthorization prefers it over
   * KEY_AUTHORIZATION whenever this key exists.
   */
  public static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";

  /**
   * Holds the raw distfree token.
   * @see #getAuthorization
   */
  public static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";

  /**
   * Holds the raw configuration JSON. The stored string differs from the constant's name, and
   * changing it would leave saved configurations unread.
   */
  public static final String KEY_APP_CONFIG = KEY_PREFIX + "WHO_AM_I";
  /**
   * Removed together with the JSON when the JSON fails to parse, and on its own by clearETags.
   */
  public static final String KEY_APP_CONFIG_ETAG = KEY_PREFIX + "WHO_AM_I_ETAG";
  public static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";
  public static final String KEY_EXTERNAL_USER_ID = KEY_PREFIX + "externalUserId";
  public static final String KEY_ZOOM_FACTOR = KEY_PREFIX + "ZOOM_FACTOR";
  /**
   * Stores the purchase descriptions as their own JSON representation.
   */
  private static final String KEY_IN_APP_PURCHASE_INFO = KEY_PREFIX + "inAppPurchaseInfo";
  /**
   * A missing value reads as true.
   */
  private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED = KEY_PREFIX + "USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";

  /**
   * Stores the StorageOption as its integer value.
   */
  private static final String KEY_STORAGE_LOCATION = KEY_PREFIX + "STORAGE_LOCATION";
  /**
   * Stores a Gson-serialized map from topic key to enabled flag. The key is absent whenever the
   * map is null or empty.
   */
  private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES = KEY_PREFIX + "PUSH_NOTIFICATION_TOPIC_OVERRIDES";

  private final Context mContext;
  private @NonNull final SharedPreferences mPrefs;
  /**
   * One Editor shared by every setter. Edits accumulate on it until apply or commit, so a flush in
   * one setter also writes anything another call staged but did not flush.
   */
  private @NonNull final SharedPreferences.Editor mEdit;
  /**
   * Static, so the one-instance rule in newInstance spans all callers. Nothing ever resets it.
   */
  private static boolean mUserProfileInstanceCreated = false;

  /**
   * Cache for the parsed configuration. It stays null while nothing valid is stored, so every
   * getAppConfig call retries parsing in that state.
   */
  private @Nullable AppConfig mAppConfig = null;

  /**
   * A PublishSubject only delivers to current subscribers, so a new subscriber does not receive
   * the current id. Read getExternalUserId for that.
   */
  private final PublishSubject<Optional<String>> externalUserIdSubject = PublishSubject.create();
  public final Observable<Optional<String>> externalUserIdObservable = externalUserIdSubject;
  /**
   * Emits from setAppConfig after new JSON is stored and parsed.
   */
  private final PublishSubject<AppConfig> mAppConfigUpdatedPublisher = PublishSubject.create();
  public final Observable<AppConfig> appConfigUpdated = mAppConfigUpdatedPublisher;

  public final static String MAGGIO_BEARER_KEY = "MaggioBearer";

  /**
   * The editor is created here but not flushed here. Each setter applies or commits it later.
   */
  @SuppressLint({"CommitPrefEdits"})
  private UserProfile(@NonNull SharedPreferences sharedPreferences, Context context) {
    mPrefs = sharedPreferences;
    mEdit = mPrefs.edit();
    mContext = context;
  }

  /**
   * Throws IllegalStateException when there is no configuration or it has no UI section.
   * getUIConfiguration reaches this only after checking getAppConfig for null.
   */
  private @NonNull AppUiConfiguration getAppUIConfiguration() {
    AppUiConfiguration appUiConfiguration = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      appUiConfiguration = appConfig.appUiConfiguration;
    }

    if (appUiConfiguration == null) {
      throw new IllegalStateException("UI configuration unavailable");
    }

    return appUiConfiguration;
  }

  /**
   * Builds a new ColorConfiguration from the app resources on each call. Throws when the
   * configuration or its colors section is missing.
   */
  private @NonNull ColorConfiguration getColorsConfiguration() {
    AppConfig appConfig = getAppConfig();

    if (appConfig == null || appConfig.colorsConfiguration == null) {
      throw new IllegalStateException("Colors configuration unavailable");
    }

    return new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
  }

  /**
   * Requires a parsed configuration and a raw token that Jwt reads with a non-null subject. The
   * bearer value under KEY_AUTH_TOKEN plays no part here.
   */
  private boolean isAuthenticated() {
    final AppConfig appConfig = getAppConfig();
    if (appConfig == null) {
      return false;
    }

    /** If the token cannot be obtained or the token is invalid, user is unauthenticated */
    final String distfreeTokenHeader = getDistfreeToken();
    if (distfreeTokenHeader == null) {
      return false;
    }

    final Jwt token = new Jwt(distfreeTokenHeader);
    if (token.getSub() == null) {
      return false;
    }

    return true;
  }

  /**
   * Creates the single instance. Later calls throw, use the instance exposed by {@link Provider}
   * instead.
   */
  public static UserProfile newInstance(@NonNull Context context) throws IllegalStateException {
    // Any second call throws, so every other caller must use the instance the first call returned.
    if (mUserProfileInstanceCreated) {
      throw new IllegalStateException("Use Provider.userProfile instead");
    } else {
      mUserProfileInstanceCreated = true;
    }

    return new UserProfile(AndroidVersionUtils.legacyPreferences(context), context);
  }

  /**
   * Any Gson exception is logged and turned into null, which updateAppConfig treats as a corrupt
   * cache.
   */
  private static @Nullable AppConfig parseAppConfig(@NonNull String jsonContent, @NonNull Gson gson) {
    try {
      return gson.fromJson(jsonContent, AppConfig.class);
    } catch (Exception e) {
      Log.error(e);

      return null;
    }
  }

  /**
   * Parses the stored JSON with Gson plus the shared type adapters and the news feed deserializer.
   * Null or empty JSON changes nothing, and a parse failure leaves mAppConfig at its previous
   * value.
   */
  private void updateAppConfig() {
    String jsonContent = mPrefs.getString(KEY_APP_CONFIG, null);

    if (jsonContent != null && !jsonContent.isEmpty()) {
      GsonBuilder builder = new GsonBuilder();
      GsonSetupKt.registerTypeAdapters(builder);
      builder.registerTypeAdapter(NewsFeedClientConfiguration.class, new NewsFeedClientConfigurationDeserializer());
      Gson gson = builder.create();
      AppConfig appConfig = parseAppConfig(jsonContent, gson);

      if (appConfig == null) {
        // clear the application config cache
        mPrefs.edit().remove(KEY_APP_CONFIG).remove(KEY_APP_CONFIG_ETAG).apply();
      } else {
        // Post-processes the Gson result using the same raw JSON. The object is cached only after
        // this step.
        AppConfigParser appConfigParser = new AppConfigParser(mContext);
        appConfigParser.parse(jsonContent, appConfig);

        mAppConfig = appConfig;
      }
    }
  }

  /**
   * Removes the username, both tokens and the external user id, then emits an empty Optional. The
   * configuration, its ETag, the zoom factor and the other settings are kept.
   */
  public void clearAuthorization() {
    mEdit.remove(KEY_USERNAME)
      .remove(KEY_AUTH_TOKEN)
      .remove(KEY_AUTHORIZATION)
      .remove(KEY_EXTERNAL_USER_ID)
      .apply();

    externalUserIdSubject.onNext(new Optional<>(null));
  }

  public void clearETags() {
    // Uses commit, so the removal is written synchronously before returning.
    mEdit.remove(KEY_APP_CONFIG_ETAG).commit();
  }

  /**
   * Parses only while nothing is cached. After that, a new stored JSON is picked up only through
   * setAppConfig, which calls updateAppConfig directly.
   */
  public @Nullable AppConfig getAppConfig() {
    if (mAppConfig == null) {
      updateAppConfig();
    }

    return mAppConfig;
  }

  public @Nullable String getAppConfigETag() {
    return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
  }

  /**
   * Returns whether user have enabled all push notifications displayed in Notification Center
   * @return true if all push notifications are enabled, false otherwise
   */
  public boolean getAreUserVisiblePushNotificationsEnabled() {
    return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
  }

  /**
   * @return Token authorization if set, otherwise the raw distfree token
   */
  public @Nullable String getAuthorization() {
    // If KEY_AUTH_TOKEN holds "MaggioBearer abc" and KEY_AUTHORIZATION holds a JWT, this returns
    // "MaggioBearer abc". Otherwise it returns the raw JWT or null.
    if (mPrefs.contains(KEY_AUTH_TOKEN)) {
      return mPrefs.getString(KEY_AUTH_TOKEN, null);
    }

    return mPrefs.getString(KEY_AUTHORIZATION, null);
  }

  /**
   * @return Raw distfree token
   * @see #getAuthorization
   * @see #isAuthenticated
   */
  public @Nullable String getDistfreeToken() {
    return mPrefs.getString(KEY_AUTHORIZATION, null);
  }

  public String getExternalUserId() {
    return mPrefs.getString(KEY_EXTERNAL_USER_ID, null);
  }

  public @Nullable HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
    HttpAnalyticsConfiguration result = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      result = appConfig.httpAnalyticsConfiguration;
    }

    return result;
  }

  public @Nullable InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
    InAppPurchaseDescriptions result = null;
    String jsonValue = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);

    if (jsonValue != null) {
      // Decoding is delegated to the companion's fromJson. Nothing is cached, so each call decodes
      // again.
      result = InAppPurchaseDescriptions.Companion.fromJson(jsonValue);
    }

    return result;
  }

  /**
   * @return Push notifications configuration, or null if not ready
   */
  public @Nullable PushNotificationsConfiguration getPushNotificationsConfiguration() {
    PushNotificationsConfiguration result = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      result = appConfig.pushNotificationsConfiguration;
    }

    return result;
  }

  public @Nullable Map<String, Boolean> getPushTopicEnableOverrides() {
    String json = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
    // An empty map is never stored, because the setter removes the key instead. So null here means
    // no overrides at all.
    if (json == null) {
      return null;
    }
    Gson gson = new Gson();
    Type overridesType = new TypeToken<Map<String, Boolean>>(){}.getType();
    return gson.fromJson(json, overridesType);
  }

  public @Nullable SettingsViewConfiguration getSettingsViewConfiguration() {
    SettingsViewConfiguration result = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      result = appConfig.settingsViewConfiguration;
    }

    return result;
  }

  /**
   * Returns where Editions Standalone should store its files. Default it internal storage.
   */
  public @NonNull StorageOption getStorageLocation() {
    // When nothing is stored, INTERNAL's integer is passed to enumValue as the default.
    return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
  }

  /**
   * Returns null for a missing configuration, a missing tab array or an empty one, so callers
   * never receive a zero-length array.
   */
  public @Nullable TabConfiguration[] getTabConfigurations() {
    TabConfiguration[] result = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      TabConfiguration[] tabConfigs = appConfig.tabConfigurations;
      if (tabConfigs != null) {
        if (tabConfigs.length != 0) {
          result = tabConfigs;
        }
      }
    }

    return result;
  }

  /**
   * With no tab groups, or an empty group array, returns the full tab array. Otherwise it returns
   * tabs in the order their names appear across all groups. Example: tabs A, B, C with groups [B,
   * _x] and [A, B] give B, A, B. _x is skipped and C is left out, and a name repeated across
   * groups yields the tab twice.
   */
  public @Nullable TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {
    TabConfiguration[] result = null;
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      TabConfiguration[] tabConfigs = appConfig.tabConfigurations;
      if (tabConfigs != null) {
        if (tabConfigs.length != 0) {
          // Keyed by identifier. If two tabs share an identifier, the later one replaces the
          // earlier.
          HashMap<String, TabConfiguration> tabConfigurationHashMap = new HashMap<>();

          for (TabConfiguration item : tabConfigs) {
            tabConfigurationHashMap.put(item.getIdentifier(), item);
          }

          TabGroupConfig[] tabGroups = appConfig.tabGroups;
          if (tabGroups != null) {
            if (tabGroups.length != 0) {
              ArrayList<String> tabNames = new ArrayList<>();
              for (TabGroupConfig group : appConfig.tabGroups) {
                ArrayList<String> tabNamesInGroup = group.getTabs();
                if (tabNamesInGroup != null) {
                  tabNames.addAll(tabNamesInGroup);
                }
              }

              ArrayList<TabConfiguration> filteredTabConfigurations = new ArrayList<>();
              for (String tabName : tabNames) {
                // Skip tabs whose names start with an underscore
                if (tabName.startsWith("_")) {
                  continue;
                }
                // Names with no matching tab identifier are dropped silently.
                if (tabConfigurationHashMap.get(tabName) != null) {
                  filteredTabConfigurations.add(tabConfigurationHashMap.get(tabName));
                }
              }
              // Can be a zero-length array when no group names match. Unlike getTabConfigurations,
              // that is not turned into null.
              result = filteredTabConfigurations.toArray(new TabConfiguration[0]);
            } else {
              result = appConfig.tabConfigurations;
            }
          } else {
            result = appConfig.tabConfigurations;
          }
        }
      }
    }

    return result;

  }

  public @NonNull UiConfiguration getUIConfiguration() {
    if (getAppConfig() == null) {
      // return defaults (if an invalid/modified json value is stored in cache at least it wont crash)

      AppConfig appConfig = new AppConfig();
      AppConfigParser appConfigParser = new AppConfigParser(mContext);
      appConfigParser.parse("{}", appConfig);

      ColorConfiguration colorConfiguration = new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);

      return new UiConfiguration(mContext, colorConfiguration, appConfig.appUiConfiguration);
    } else {
      // Both helpers still throw when the configuration exists but lacks its UI or colors section.
      return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
    }
  }

  /**
   * @return Username, or null if user isn't authenticated
   */
  public @Nullable String getUserName() {
    // The stored name is returned only while isAuthenticated holds. It stays in preferences
    // otherwise.
    if (isAuthenticated()) {
      return mPrefs.getString(KEY_USERNAME, null);
    } else {
      return null;
    }
  }

  public float getZoomFactor() {
    // Defaults to 1.0 when never set.
    return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.f);
  }

  public boolean hasAppConfig() {
    return getAppConfig() != null;
  }

  public boolean isIapEnabled() {
    AppConfig appConfig = getAppConfig();

    if (appConfig != null) {
      return appConfig.isIapEnabled;
    } else {
      return false;
    }
  }

  /**
   * Returns whether user has settings that indicate user authentication, but tokens may not be
   * valid
   */
  public boolean isLegacyAuthenticated() {
    // Checks only that the keys exist, not what they hold. It also needs no configuration, unlike
    // isAuthenticated.
    return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
  }

  public boolean isUserLoginEnabled() {
    AppConfig appConfig = getAppConfig();

    if (appConfig == null) {
      return false;
    } else {
      return appConfig.isUserLoginEnabled;
    }
  }

  /**
   * Re-parses even when a configuration is already cached. It then emits whatever getAppConfig
   * returns, if that is non-null. A null ETag passed to putString removes the stored ETag.
   */
  public void setAppConfig(@NonNull String json, @Nullable String ETag) {
    mEdit.putString(KEY_APP_CONFIG, json);
    mEdit.putString(KEY_APP_CONFIG_ETAG, ETag);
    // apply updates the in-memory preferences at once, so updateAppConfig on the next line reads
    // the new JSON while the disk write runs asynchronously.
    mEdit.apply();

    updateAppConfig();
    AppConfig appConfig = getAppConfig();
    if (appConfig != null) {
      mAppConfigUpdatedPublisher.onNext(appConfig);
    }
  }

  /**
   * Saves whether user have enabled all push notifications displayed in Notification Center
   */
  public void setAreUserVisiblePushNotificationsEnabled(boolean areEnabled) {
    mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, areEnabled).apply();
  }

  /**
   * Stores the raw distfree JWT token
   */
  public void setDistfreeToken(String token) {
    mEdit.putString(KEY_AUTHORIZATION, token).apply();
  }

  /**
   * Null removes the stored id and emits an empty Optional, the same signal clearAuthorization
   * sends.
   */
  public void setExternalUserId(@Nullable String externalUserId) {
    if (externalUserId != null) {
      mEdit.putString(KEY_EXTERNAL_USER_ID, externalUserId);
      mEdit.apply();
      externalUserIdSubject.onNext(new Optional<>(externalUserId));
    } else {
      mEdit.remove(KEY_EXTERNAL_USER_ID);
      mEdit.apply();
      externalUserIdSubject.onNext(new Optional<>(null));
    }
  }

  public void setInAppPurchaseDescriptions(@Nullable InAppPurchaseDescriptions inAppPurchaseDescriptions) {
    // Null removes the key, so getInAppPurchaseDescriptions then returns null.
    if (inAppPurchaseDescriptions != null) {
      mEdit.putString(KEY_IN_APP_PURCHASE_INFO, inAppPurchaseDescriptions.jsonRepresentation());
    } else {
      mEdit.remove(KEY_IN_APP_PURCHASE_INFO);
    }

    mEdit.apply();
  }

  public void setPushTopicEnableOverrides(@Nullable Map<String, Boolean> enableMap) {
    // An empty map is handled like null and removes the key rather than storing "{}".
    if (enableMap != null && !enableMap.isEmpty()) {
      Gson gson = new Gson( );
      String json = gson.toJson(enableMap);
      mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, json).apply();
    } else {
      mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
    }
  }

  public void setStorageLocation(@NonNull StorageOption storageOption) {
    // Uses commit, so the value is on disk on return. The Editions configuration is refreshed with
    // it only when setZoomFactor runs.
    mEdit.putInt(KEY_STORAGE_LOCATION, storageOption.integerValue()).commit();
  }

  /**
   * Stores the token prefixed with MaggioBearer, or removes it when null
   * @param value to save
   */
  public void setTokenAuthorization(@Nullable String value) {
    if (value != null) {
      // For example, "abc" is stored as "MaggioBearer abc", and getAuthorization returns it
      // unchanged.
      mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + value);
    } else {
      mEdit.remove(KEY_AUTH_TOKEN);
    }

    mEdit.apply();
  }

  /**
   * Name of the user
   * @param value to set
   */
  public void setUserName(String value) {
    mEdit.putString(KEY_USERNAME, value).apply();
  }

  /**
   * Updates the zoom factor.
   */
  public void setZoomFactor(float factor) {
    // The factor is persisted first. If EditionsStandalone is available, Editions then receives it
    // together with the current storage location.
    mEdit.putFloat(KEY_ZOOM_FACTOR, factor).apply();

    EditionsStandalone editionsStandalone = Provider.INSTANCE.getEditionsStandalone().get();

    /** Update zoom factor also for Editions */
    if (editionsStandalone != null) {
      editionsStandalone.getEditions().setConfiguration(new EditionsConfiguration(factor, getStorageLocation()));
    }
  }
}
