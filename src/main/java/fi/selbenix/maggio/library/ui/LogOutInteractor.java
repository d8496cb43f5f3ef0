/*
 * Signs the user out of every part of the library in a fixed order. Analytics and debug info are
 * marked signed out first. Then authorisation, entitlements, the optional book library user state,
 * the OAuth2 session and the editions state are cleared. Each service is looked up at call time
 * and skipped when it is null, so logging out does not fail when some services are not yet
 * available.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder;

public final class LogOutInteractor {
    private final UserProfile userProfile = Provider.INSTANCE.getStatic().getUserProfile();

    /**
     * Returns null when the async provider or its entitlements wrapper is missing; otherwise
     * returns whatever the wrapper holds.
     */
    private final EntitlementsProvider getEntitlementsProvider() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            ProviderSingleOptionalWrapper<EntitlementsProvider> entitlementsProviderWrapper = asyncProvider.getEntitlementsProvider();
            if (entitlementsProviderWrapper != null) {
                return entitlementsProviderWrapper.get();
            }
        }
        return null;
    }

    /**
     * Same lookup as for entitlements: null when the async provider or its login manager wrapper
     * is absent.
     */
    private final OAuth2LoginManager getOauth2LoginManager() {
        AsyncProvider asyncProvider = Provider.INSTANCE.getAsync();
        if (asyncProvider != null) {
            ProviderSingleOptionalWrapper<OAuth2LoginManager> loginProviderWrapper = asyncProvider.getOauth2LoginManager();
            if(loginProviderWrapper != null) {
                return loginProviderWrapper.get();
            }
        }
        return null;
    }

    /**
     * Unlike the two lookups above, this one does not null-check the wrapper and calls get() on it
     * directly.
     */
    private final EditionsStandalone getEditionsStandalone() {
        return Provider.INSTANCE.getEditionsStandalone().get();
    }

    /**
     * willRestartApp only decides whether the book library user state is reset in step 3; every
     * other step always runs.
     */
    public final void logOut(boolean willRestartApp) {
        LibraryAnalytics.INSTANCE.setSignedIn(false);
        AppDebugInfoProvider appDebugInfoProvider = AppDebugInfoProviderHolder.INSTANCE.getAppDebugInfoProvider();
        if (appDebugInfoProvider != null) {
            appDebugInfoProvider.setSignedIn(false);
        }

        // 1. Clear user authorization
        // Authorization goes first, so later steps run with the user already signed out.
        userProfile.clearAuthorization();

        // 2. Clear entitlements
        EntitlementsProvider entitlementsProvider = getEntitlementsProvider();
        if (entitlementsProvider != null) {
            entitlementsProvider.clearEntitlements();
        }

        // 3. Cleanup user related booklibrary parts
        if (willRestartApp) {
            // The controller is found through a static lookup and may be null, in which case the
            // reset is skipped.
            BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
            if (bookLibraryController != null) {
                bookLibraryController.resetUserState();
            }
        }

        // 4. Log out from oauth2 login manager
        OAuth2LoginManager oauth2LoginManager = getOauth2LoginManager();
        if (oauth2LoginManager != null) {
            oauth2LoginManager.logOut();
        }

        // 5. Clean up user specific state from editions standalone
        EditionsStandalone editionsStandalone = getEditionsStandalone();
        // The result is still null-checked, because the wrapper may hold nothing.
        if (editionsStandalone != null) {
            editionsStandalone.cleanupOnLogout();
        }
    }
}
