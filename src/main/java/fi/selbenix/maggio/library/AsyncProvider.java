/*
 * Bundles the app's lazily supplied services into one object, with one wrapper per dependency. The
 * wrappers are created with the object and never replaced. Each getter therefore hands every
 * caller the same wrapper instance, so code that fills a wrapper and code that reads it meet
 * through a shared AsyncProvider. The class itself never fills or reads any wrapper. It only
 * exposes them. There are three wrapper kinds: ProviderSingleWrapper,
 * ProviderSingleOptionalWrapper, and ProviderCurrentValueWrapper, which is used only for
 * bookmarks.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.Optional;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.promise.ProviderCurrentValueWrapper;
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper;
import fi.selbenix.common.promise.ProviderSingleWrapper;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider;
import fi.selbenix.maggio.library.entitlements.TokenGateway;
import fi.selbenix.maggio.library.event.ActivityLoggersCreator;
import fi.selbenix.maggio.library.login.LoginStateProvider;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsNetworking;
import fi.selbenix.maggio.library.news.cache.NewsCache;
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.util.ForegroundToastPoster;

import org.chromium.net.CronetEngine;
import org.jetbrains.annotations.NotNull;

/**
 * The class is final and has no constructor arguments. All of its state is the seventeen wrapper
 * fields below.
 */
public final class AsyncProvider {

    /**
     * These six fields use ProviderSingleWrapper and hold dependencies that are typed without an
     * Optional wrapper.
     */
    @NotNull
    private final ProviderSingleWrapper<TabGroupConfigProvider> tabGroupConfigProvider = new ProviderSingleWrapper<>();

    @NotNull
    private final ProviderSingleWrapper<LoginStateProvider> loginStateProvider = new ProviderSingleWrapper<>();

    @NotNull
    private final ProviderSingleWrapper<ActivityLoggersCreator> activityLoggersCreator = new ProviderSingleWrapper<>();

    @NotNull
    private final ProviderSingleWrapper<ForegroundToastPoster> toastPoster = new ProviderSingleWrapper<>();

    @NotNull
    private final ProviderSingleWrapper<AnalyticsContextProvider> analyticsContextProvider = new ProviderSingleWrapper<>();

    /**
     * The Cronet engine is kept under the news-specific name. It is exposed separately from the
     * other networking wrappers through getNewsCronetInstance.
     */
    @NotNull
    private final ProviderSingleWrapper<CronetEngine> newsCronetInstance = new ProviderSingleWrapper<>();

    /**
     * These ten fields use ProviderSingleOptionalWrapper and run through settingsNewsCache.
     */
    @NotNull
    private final ProviderSingleOptionalWrapper<SavedArticlesService> savedArticlesService = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<PurchaseInfoProvider> purchaseInfoProvider = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<TokenGateway> tokenGateway = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> privacyPolicyConsent = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProvider = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<NewsCache> newsCache = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<OAuth2LoginManager> oauth2LoginManager = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<NewsPaywall> paywall = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<NewsNetworking> newsNetworking = new ProviderSingleOptionalWrapper<>();

    @NotNull
    private final ProviderSingleOptionalWrapper<SettingsNewsCache> settingsNewsCache = new ProviderSingleOptionalWrapper<>();

    /**
     * This is the only field that uses ProviderCurrentValueWrapper, and its type argument is
     * Optional<BookmarksProvider>. Any behaviour that depends on the wrapper kind applies here
     * only.
     */
    @NotNull
    private final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> bookmarksProvider = new ProviderCurrentValueWrapper<>();

    /**
     * Each getter returns the field itself, not a copy. Because the field is final, repeated calls
     * return the same object.
     */
    @NotNull
    public final ProviderSingleWrapper<TabGroupConfigProvider> getTabGroupConfigProvider() {
        return this.tabGroupConfigProvider;
    }

    @NotNull
    public final ProviderSingleWrapper<LoginStateProvider> getLoginStateProvider() {
        return this.loginStateProvider;
    }

    @NotNull
    public final ProviderSingleWrapper<ActivityLoggersCreator> getActivityLoggersCreator() {
        return this.activityLoggersCreator;
    }

    @NotNull
    public final ProviderSingleWrapper<ForegroundToastPoster> getToastPoster() {
        return this.toastPoster;
    }

    @NotNull
    public final ProviderSingleWrapper<AnalyticsContextProvider> getAnalyticsContextProvider() {
        return this.analyticsContextProvider;
    }

    @NotNull
    public final ProviderSingleWrapper<CronetEngine> getNewsCronetInstance() {
        return this.newsCronetInstance;
    }

    /**
     * This getter and the following optional-wrapper getters match the field declarations one to
     * one and in the same order.
     */
    @NotNull
    public final ProviderSingleOptionalWrapper<SavedArticlesService> getSavedArticlesService() {
        return this.savedArticlesService;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<PurchaseInfoProvider> getPurchaseInfoProvider() {
        return this.purchaseInfoProvider;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<TokenGateway> getTokenGateway() {
        return this.tokenGateway;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<PrivacyPolicyConsentInterface> getPrivacyPolicyConsent() {
        return this.privacyPolicyConsent;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<EntitlementsProvider> getEntitlementsProvider() {
        return this.entitlementsProvider;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<NewsCache> getNewsCache() {
        return this.newsCache;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<OAuth2LoginManager> getOauth2LoginManager() {
        return this.oauth2LoginManager;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<NewsPaywall> getPaywall() {
        return this.paywall;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<NewsNetworking> getNewsNetworking() {
        return this.newsNetworking;
    }

    @NotNull
    public final ProviderSingleOptionalWrapper<SettingsNewsCache> getSettingsNewsCache() {
        return this.settingsNewsCache;
    }

    /**
     * Callers get the shared current-value wrapper for bookmarks. Whatever one caller stores in it
     * is seen by every holder of this AsyncProvider.
     */
    @NotNull
    public final ProviderCurrentValueWrapper<Optional<BookmarksProvider>> getBookmarksProvider() {
        return this.bookmarksProvider;
    }

}
