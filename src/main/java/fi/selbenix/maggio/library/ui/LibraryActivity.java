/*
 * Hosts the library screen and wires app-wide services to it for as long as this activity lives.
 * onCreate reads the stored app config once and sets up the fragment presenter and alerts. When a
 * news paywall is available and its HTML is configured, it also starts a local paywall HTTP server
 * and builds the purchase-flow presenters. The library view controller and navigation coordinator
 * are built inside a config-spec subscription, then published through Provider registries. That
 * lets static helpers such as goToTab, universal links and notification intents reach them later.
 * onDestroy disposes the subscriptions first, then stops the server and releases the controllers
 * and presenters.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.event.ActivityLoggersCreator;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Acts as the app's universal-link opener. isUniversalLink and tryToOpenUniversalLink each run the
 * JavaScript link parser from the news config against a URL, and both give up at once when the app
 * config, news config or parser script is missing.
 */
public class LibraryActivity extends OrientationControlActivity implements IUniversalLinkOpener {

    private final LocaleContext mLocaleContext;
    private final UserProfile mUserProfile;

    private NavigationCoordinator mNavigationCoordinator;
    /**
     * Random per instance; keys the external analytics loggers registered in onCreate so that
     * onDestroy removes only this activity's set.
     */
    private final UUID mActivityId;
    private final NotificationsManager mNotificationsManager;
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider;
    private NewsArticleHttpServer mPaywallHttpServer;
    private PurchaseManager mPurchaseManager;
    private final PurchaseManagerProvider mPurchaseManagerProvider;
    /**
     * Collects the app-config, config-spec and saved-articles subscriptions; disposing it in
     * onDestroy stops their callbacks from touching fields that are being cleared.
     */
    private final CompositeDisposable mDisposeBag;
    /**
     * Guards the notification-intent check so that it runs on the first onResume only, not on
     * every return to the foreground.
     */
    private final Once mTasksAfterCreation;
    private LibraryViewController mLibraryViewController;
    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;
    private FragmentPresenter mFragmentPresenter;
    private StandaloneAlertPresenter mStandaloneAlertPresenter;
    private InAppUpdater mInAppUpdater;
    private final ScreenTracker mScreenTracker;
    private final AsyncProvider mProvider;

    /**
     * Created in onCreate before the paywall branch so the PaywallIapContext lambdas can read its
     * automatic-restore flag; stays set even when no paywall exists.
     */
    private AutomaticIapRestorer mAutomaticIapRestorer;
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier;
    /**
     * Built only when the user profile returns filtered tab configurations; otherwise it stays
     * null and is passed as null to IntentChecker and UniversalLinkOpener.
     */
    private PushNewsArticleProvider mNewsArticleProvider;

    // Constructor
    public LibraryActivity() {
        super();

        // These collaborators are fetched from singletons when the object is constructed, before
        // onCreate, so they are available to every lifecycle method.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
        mActivityId = UUID.randomUUID();
        mNotificationsManager = Provider.INSTANCE.getStatic().getNotificationsManager();
        mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
        mPurchaseManagerProvider = PurchaseManagerProvider.INSTANCE;
        mDisposeBag = new CompositeDisposable();
        mTasksAfterCreation = new Once();
        mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();
        mProvider = Provider.INSTANCE.getAsync();

        // The notifier exists only after onCreate creates it; the paywall purchase callback
        // null-checks it for that reason.
        mSubscriptionRestoreUiNotifier = null;
    }

    // region Intent handling

    private void checkForNotificationIntent(@Nullable AppConfig appConfig) {
        // A remote-article presenter is created only when the config carries a remote-articles
        // section; with a null config, null news config or no remote config, IntentChecker
        // receives null.
        NewsRemoteArticlePresenter remoteArticlePresenter;
        if (appConfig != null && appConfig.newsConfig != null && appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        } else {
            remoteArticlePresenter = null;
        }

        // Each callback adapts an IntentChecker request to this activity and returns null as its
        // Kotlin Unit result: tab ids go through the static goToTab, section fronts through
        // openSectionUrl and asset names to an asset web-view fragment.
        new IntentChecker(
                        this,
                        mNewsArticleProvider,
                        mUserProfile,
                        mNotificationsManager,
                        tabId -> {
                            goToTab(tabId);
                            return null;
                        },
                        sectionFront -> {
                            // Sections opened from a notification intent are reported with the
                            // UniversalLink navigation source, the same source
                            // tryToOpenUniversalLink passes in when its caller supplies it.
                            openSectionUrl(sectionFront, NavigationSource.UniversalLink.INSTANCE);
                            return null;
                        },
                        remoteArticlePresenter,
                        assetName -> {
                            openAssetWebViewFragment(assetName);
                            return null;
                        })
                .checkIntent(getIntent());
    }

    // endregion

    // region Helper functions

    private void configureUI() {
        // Runs from onCreate and again on each app-config update, so the status bar and window
        // background follow the latest colour configuration.
        ColorConfiguration colors = mUserProfile.getUIConfiguration().getColorsConfiguration();

        Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        // The colour is resolved for the current theme through this activity, so the same config
        // can give different colours in light and dark themes.
        window.setBackgroundDrawable(new ColorDrawable(colors.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    /**
     * Static so it can be called without an activity reference; the controller is resolved
     * asynchronously, on a later turn of the main thread, so that a tab asked for while the activity
     * resumes (a link or a notification) finds its swiper resumed as well. The one-off subscription
     * disposes itself after its first result, whether value or error.
     */
    public static void goToTab(@NonNull String tabID) {
        final CompositeDisposable disposeBag = new CompositeDisposable();
        disposeBag.add(Provider.INSTANCE.getLibraryViewController().getSingle().observeOn(AndroidSchedulers.mainThread()).subscribe((controller, error) -> {
            // On error the controller argument is null, so no tab is shown and the subscription is
            // still disposed below.
            if (controller != null) {
                controller.showTab(tabID);
            }
            disposeBag.dispose();
        }));
    }

    /**
     * Does nothing before onCreate has built the fragment presenter or after onDestroy has cleared
     * it.
     */
    private void openAssetWebViewFragment(String assetName) {
        if (mFragmentPresenter != null) {
            final AssetWebViewFragment fragment = AssetWebViewFragment.Companion.create(assetName);
            mFragmentPresenter.presentFragment(fragment, "section asset");
        }
    }

    /**
     * Static so the link and intent callbacks can share it. Every missing piece (a null URL, an
     * unregistered factory, or a factory that returns no opener) makes the call a silent no-op.
     */
    private static void openSectionUrl(UniversalLinkParserResult.SectionFrontUrl sectionUrl, NavigationSource navigationSource) {
        if (sectionUrl == null) return;

        // The factory is registered in onCreate only when the app config has a news config, so
        // without one this value is null and nothing opens.
        final NewsSectionOpenerFactory factory = Provider.INSTANCE.getNewsSectionOpenerFactory().getValue();
        if (factory != null) {
            final NewsSectionOpener opener = factory.newSectionOpener();
            if (opener != null) {
                opener.openSection(sectionUrl, navigationSource);
            }
        }
    }

    /**
     * Privacy policy first, then the welcome view, each only if the coordinator decides it is
     * needed. Called from onResume and after each coordinator rebuild, so it does nothing until
     * the config spec has emitted at least once.
     */
    private void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                // Checked again because this completion can run later, after onDestroy has set the
                // coordinator to null.
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                }
                return null;
            });
        }
    }

    /**
     * Returns true only when the parser yields a result other than None. For example, a missing
     * app config, news config or parser script gives false without parsing at all.
     */
    @Override
    public boolean isUniversalLink(@NonNull String stringUrl) {
        final AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }

        final NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }

        final String universalLinkParser = newsConfig.getUniversalLinkParserJs();

        if (universalLinkParser == null) {
            return false;
        }

        // A fresh parser is built from the script on each call and invalidated in the finally
        // block, even if parse throws.
        final UniversalLinkParser parser = new UniversalLinkParser(universalLinkParser);
        try {
            return parser.parse(stringUrl) != UniversalLinkParserResult.None.INSTANCE;
        } finally {
            parser.invalidate();
        }
    }

    // endregion

    // region Overrides

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its request and result codes, is recorded as a return to
        // the front section before the superclass dispatches it.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Invoked from the appConfigUpdated subscription made in onCreate. Only colours, the config
     * alert and notification registration are refreshed; the tabs, paywall and presenters built in
     * onCreate keep the config read at that time.
     */
    public void onAppConfigUpdated() {
        configureUI();

        if (mStandaloneAlertPresenter != null) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        mNotificationsManager.updateRegistration();
    }

    @Override
    public void onBackPressed() {
        // The book library gets first claim on Back; the default handling runs only when there is
        // no controller or it reports the press as unhandled.
        final BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //  Test if we need to restart as part of a process restore.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        // Passing null instead of the saved bundle stops the framework from restoring fragments or
        // view state. This matches onSaveInstanceState, which writes nothing.
        super.onCreate(null);
        hideActionBar();

        // Without the async provider none of the services below can be fetched, so the activity
        // finishes immediately.
        if (mProvider == null) {
            finish();
            return;
        }

        // Skips all setup if an earlier step has already asked the activity to finish.
        if (isFinishing()) {
            return;
        }

        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this);

        // External loggers are created against this activity and stored under mActivityId;
        // onDestroy removes them under the same id.
        final ActivityLoggersCreator activityLoggersCreator = mProvider.getActivityLoggersCreator().get();
        if (activityLoggersCreator != null) {
            final List<LibraryEventLogger> activityLoggers = activityLoggersCreator.createExternalLoggers(this);
            LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, activityLoggers);
        }

        // Registrations on the Provider singletons are passed this activity as the first argument,
        // along with the object that other code reaches through them.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        Provider.INSTANCE.getActivityScope().update(this, LifecycleOwnerKt.getLifecycleScope(this));

        AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(this, this);

        // Each later app-config change reapplies UI colours and alerts through onAppConfigUpdated;
        // the subscription is disposed with the bag in onDestroy.
        mDisposeBag.add(mUserProfile.appConfigUpdated.subscribe(newValue -> onAppConfigUpdated()));

        // Read once here and captured by the lambdas below; later config updates do not change the
        // value those lambdas see.
        AppConfig appConfig = mUserProfile.getAppConfig();
        setContentView(R.layout.m_activity_library);

        final SwipeRefreshLayout remoteDataLoadingIndicator = findViewById(R.id.m_remote_data_loading_indicator);
        RemoteDataUpdateCoordinator remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.INSTANCE.getRemoteDataUpdateCoordinator();
        this.mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(remoteDataLoadingIndicator, this, remoteDataUpdateCoordinator);
        // The listener is removed in onDestroy, so the global coordinator keeps no reference to
        // the indicator after this activity is gone.
        remoteDataUpdateCoordinator.addListener(this.mRemoteDataUpdatingIndicatorController);

        configureUI();

        ViewGroup fragmentContainer = findViewById(R.id.m_library_fragment_container);
        // The fragment presenter places fragments into the library fragment container; it is
        // shared with the consent helper, the navigation coordinator and the Provider registry.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, fragmentContainer, getSupportFragmentManager());

        // The consent-management helper presents its screens through this activity's fragment
        // presenter.
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);

        NewsPaywall newsPaywall = mProvider.getPaywall().get();

        // The in-app updater exists only when the config has an update section; onResume and
        // onDestroy check it for null.
        if (appConfig != null && appConfig.inAppUpdateConfig != null) {
            mInAppUpdater = new InAppUpdater(this, appConfig.inAppUpdateConfig, fragmentContainer, mLocaleContext);
        }

        WelcomeViewPresenter welcomeViewPresenter = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenterSignIn = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenterRegister = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenterEdition = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenterPurchase = null;
        PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory = null;

        // Restorer and notifier are created before the paywall branch because the
        // PaywallIapContext lambdas read them through the fields.
        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);

        // The paywall path needs both a NewsPaywall from the provider and configured asset-pack
        // HTML; otherwise the else branch registers the IAP restorer with no purchase manager.
        if (newsPaywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // The server reads two suppliers each time it needs them: the current asset pack's
            // directory, and the MRAID file from the news feed factory. Either supplier returns
            // null while its source is absent.
            mPaywallHttpServer = new NewsArticleHttpServer(
                    () -> AssetPackHolder.INSTANCE.getAssetPack() != null ? AssetPackHolder.INSTANCE.getAssetPack().getAssetsDir() : null,
                    () -> {
                        final NewsFeedProviderFactory newsFeedProviderFactory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                        return newsFeedProviderFactory == null ? null : newsFeedProviderFactory.getMraidFileProvider().invoke();
                    },
                    Executors.newSingleThreadScheduledExecutor(),
                    ExecutorPool.INSTANCE.getCpuExecutor(),
                    0);

            // Started before any presenter is built, because each presenter and the factory read
            // its listening port.
            mPaywallHttpServer.start();

            // The first lambda reports whether restore messages may be shown: true when there is
            // no restorer or it is not restoring paywall purchases automatically. The second
            // forwards restored purchase descriptions to the UI notifier.
            final PaywallIapContext paywallIapContext = new PaywallIapContext(
                    () -> mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically(),
                    (inAppPurchaseDescriptions, isRestoringPaywallPurchasesAutomatically) -> {

                        if (mSubscriptionRestoreUiNotifier != null) {
                            mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(inAppPurchaseDescriptions, isRestoringPaywallPurchasesAutomatically);
                        }

                        return null;
                    });

            // The purchase manager is owned by this activity and disposed in onDestroy; it can be
            // null, which the next check allows for.
            mPurchaseManager = mPurchaseManagerProvider.productDetailManager(this, paywallIapContext);

            // An automatic restore of paywall purchases starts as soon as a purchase manager
            // exists.
            if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
                mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
            }

            // Registers the restorer globally with paywall support enabled; the activity is
            // supplied lazily through a lambda.
            IapRestorerHolder.INSTANCE.configure(true, mPurchaseManager, () -> LibraryActivity.this);

            // The welcome view is built only when the config has show-on-launch configurations;
            // otherwise it stays null and the restored-subscription callback below skips it.
            if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
                welcomeViewPresenter = new WelcomeViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        fragmentContainer,
                        WelcomeViewPresenter.Companion.preferences(this),
                        AndroidVersionUtils.legacyPreferences(this),
                        mPurchaseManager,
                        paywallIapContext,
                        newsPaywall,
                        mUserProfile);
            }

            final WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
            // One-shot callback: after notifying the welcome view, if one exists, it clears itself
            // from the IAP context so later restores do not notify again.
            paywallIapContext.setRestoredActiveSubscriptionCallback(() -> {
                if (finalWelcomeViewPresenter != null) {
                    finalWelcomeViewPresenter.notifyOnRestoredPurchases();
                }
                paywallIapContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });
            // Sign-in and register presenters are always built on the paywall path. Each gets an
            // interactor wrapping itself, the shared purchase manager and the same IAP context.
            purchaseFlowViewPresenterSignIn = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.SignInScreen.INSTANCE,
                    fragmentContainer,
                    newsPaywall,
                    paywallIapContext,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    ""
            );
            purchaseFlowViewPresenterSignIn.setListener(new PurchaseFlowInteractor(purchaseFlowViewPresenterSignIn, mPurchaseManager, paywallIapContext, null));

            purchaseFlowViewPresenterRegister = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.Register.INSTANCE,
                    fragmentContainer,
                    newsPaywall,
                    paywallIapContext,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    ""
            );

            purchaseFlowViewPresenterRegister.setListener(new PurchaseFlowInteractor(purchaseFlowViewPresenterRegister, mPurchaseManager, paywallIapContext, null));

            // The edition paywall presenter exists only when the config has an editions issue
            // metadata URL; otherwise the navigation coordinator receives null for it.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                purchaseFlowViewPresenterEdition = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                        mNewsPaywallHtmlProvider,
                        AssetPackHtmlFile.PaywallScreen.INSTANCE,
                        fragmentContainer,
                        newsPaywall,
                        paywallIapContext,
                        Single.just("unknown"),
                        ""
                );

                purchaseFlowViewPresenterEdition.setListener(new PurchaseFlowInteractor(purchaseFlowViewPresenterEdition, mPurchaseManager, paywallIapContext, null));
            }
            // Same paywall screen as the edition presenter, but tagged with the PURCHASE flow type
            // value instead of an empty string.
            purchaseFlowViewPresenterPurchase = new PurchaseFlowViewPresenter(mPaywallHttpServer.getListeningPort(),
                    mNewsPaywallHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen.INSTANCE,
                    fragmentContainer,
                    newsPaywall,
                    paywallIapContext,
                    Single.just("unknown"),
                    PurchaseFlowType.PURCHASE.getValue()
            );
            purchaseFlowViewPresenterPurchase.setListener(new PurchaseFlowInteractor(purchaseFlowViewPresenterPurchase, mPurchaseManager, paywallIapContext, null));

            // The factory holds the same port, HTML provider, container, paywall and IAP context,
            // so other code can build further purchase-flow presenters.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(
                    mPaywallHttpServer.getListeningPort(),
                    AssetPackHtmlProvider.INSTANCE,
                    fragmentContainer,
                    newsPaywall,
                    paywallIapContext,
                    Single.just("unknown"),
                    mPurchaseManager
            );

            // Published through the Provider registry so code outside this activity can obtain the
            // factory.
            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);
        } else {
            // Without a paywall the restorer is still configured, but disabled and with no
            // purchase manager.
            IapRestorerHolder.INSTANCE.configure(false, null, () -> LibraryActivity.this);
        }

        final ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        // Tab groups stay null when the config has none, while raw tab configurations fall back to
        // an empty list; the library view controller receives both.
        List<TabGroupConfig> tabGroups = null;
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroups = Arrays.asList(appConfig.tabGroups);
        }
        final List<TabGroupConfig> finalTabGroups = tabGroups;

        final List<TabConfiguration> rawTabConfigs;
        if (appConfig != null && appConfig.tabConfigurations != null) {
            rawTabConfigs = Arrays.asList(appConfig.tabConfigurations);
        } else {
            rawTabConfigs = new ArrayList<>();
        }

        // The user profile supplies tab configurations already filtered by tab groups; the push
        // article provider is built from that result, not from rawTabConfigs.
        final TabConfiguration[] filteredTabConfigurations = mUserProfile.getTabConfigurationsFilteredWithTabGroups();

        if (filteredTabConfigurations != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(filteredTabConfigurations);
        }

        // Article and section openers are registered only with a news config; without one,
        // openSectionUrl finds no factory and does nothing.
        if (appConfig != null && appConfig.newsConfig != null) {
            final NewsArticleOpenerController controller = new NewsArticleOpenerController(this, mUserProfile);
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(this, controller);

            final NewsSectionOpenerController newsSectionOpenerController = new NewsSectionOpenerController(appConfig.newsConfig.getSectionBaseUrl());
            Provider.INSTANCE.getNewsSectionOpenerFactory().update(this, newsSectionOpenerController);
        }

        PrivacyPolicyPresenterInterface privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(
                mFragmentPresenter,
                appConfig
        );

        // Effectively final copies are needed because Java lambdas can only capture effectively
        // final locals, and the presenter variables above are reassigned.
        final WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
        final PurchaseFlowViewPresenter finalPurchaseFlowViewPresenterSignIn = purchaseFlowViewPresenterSignIn;
        final PurchaseFlowViewPresenter finalPurchaseFlowViewPresenterRegister = purchaseFlowViewPresenterRegister;
        final PurchaseFlowViewPresenter finalPurchaseFlowViewPresenterEdition = purchaseFlowViewPresenterEdition;
        final PurchaseFlowViewPresenter finalPurchaseFlowViewPresenterPurchase = purchaseFlowViewPresenterPurchase;
        final PurchaseFlowViewPresenterFactory finalPurchaseFlowViewPresenterFactory = purchaseFlowViewPresenterFactory;
        // The emitted spec value is not read. Each emission rebuilds the library view controller
        // and navigation coordinator, republishes them and reruns the initial privacy and welcome
        // views. Errors are only logged.
        final Disposable disposable = ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe((spec) -> {
            FragmentManager supportFragmentManager = getSupportFragmentManager();

            // Computed from the appConfig captured in onCreate; a null config counts as no
            // downloaded issue.
            final boolean isDownloadedIssueAvailable = appConfig != null && appConfig.containsIssues();

            // The bottom tab bar falls back to the default configuration when the config is null
            // or has none.
            mLibraryViewController = new LibraryViewController(
                    LibraryActivity.this,
                    supportFragmentManager,
                    findViewById(R.id.m_bottom_navigation_bar),
                    appConfig != null && appConfig.bottomTabBarConfiguration != null
                            ? appConfig.bottomTabBarConfiguration
                            : BottomTabBarConfiguration.Companion.defaultConfig(),
                    rawTabConfigs,
                    finalTabGroups,
                    isDownloadedIssueAvailable
            );

            // Publishing the controller here is what lets the static goToTab resolve it later.
            Provider.INSTANCE.getLibraryViewController().update(LibraryActivity.this, mLibraryViewController);

            mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter,
                    finalWelcomeViewPresenter,
                    finalPurchaseFlowViewPresenterSignIn,
                    finalPurchaseFlowViewPresenterRegister,
                    finalPurchaseFlowViewPresenterEdition,
                    finalPurchaseFlowViewPresenterPurchase,
                    finalPurchaseFlowViewPresenterFactory,
                    mFragmentPresenter,
                    mUserProfile,
                    mProvider.getOauth2LoginManager().get(),
                    LibraryActivity.this
            );
            Provider.INSTANCE.getNavigationCoordinator().update(LibraryActivity.this, mNavigationCoordinator);
            // Runs once the coordinator exists; onResume's own call does nothing until this point
            // has been reached.
            showInitialViewsFromNavigation();

            Provider.INSTANCE.getFragmentPresenter().update(LibraryActivity.this, mFragmentPresenter);

        }, throwable -> Log.error(throwable));

        // Disposed with the bag in onDestroy, so spec emissions after destruction do not rebuild
        // controllers for a dead activity.
        mDisposeBag.add(disposable);

        // The service arrives asynchronously. If this callback runs after onDestroy, the bag is
        // already disposed, and RxJava's CompositeDisposable disposes anything added to it
        // straight away.
        mProvider.getSavedArticlesService().get(optionalSavedArticlesService -> {
            final SavedArticlesService savedArticlesService = optionalSavedArticlesService.getValue();
            if (savedArticlesService != null) {
                final io.reactivex.disposables.Disposable loginRequiredDisposable = savedArticlesService.getLoginRequired().subscribe(ignored -> {
                    if (mNavigationCoordinator != null) {
                        // A login-required signal opens the sign-in view with an empty header map
                        // and no article context.
                        mNavigationCoordinator.showModalSignInView(new HashMap<>());
                    }
                });

                mDisposeBag.add(loginRequiredDisposable);
            }
            return null;
        });

        // Asks the notifications manager to request permission if needed, after the rest of setup
        // has run.
        mNotificationsManager.requestNotificationPermissionIfNeeded(this);

    }

    @Override
    public void onDestroy() {
        // Disposed first so no subscription callback runs while the fields below are being
        // released and nulled.
        mDisposeBag.dispose();

        // Removes only the loggers registered under this instance's id, leaving those of any other
        // activity instance in place.
        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        if (mPurchaseManager != null) {
            mPurchaseManager.dispose();
        }

        // The server exists only if the paywall path ran in onCreate.
        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }

        // Passing null clears the context that onCreate gave the ad registry for this activity.
        AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry().updateContext(this, null);

        // Each controller is released and then set to null, so callbacks that arrive later and
        // check for null skip their work.
        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }

        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }

        // Clearing the coordinator makes pending link callbacks, sign-in requests and the welcome
        // completion in showInitialViewsFromNavigation no-ops.
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }

        // Matches the addListener in onCreate; the field is null when onCreate returned early, so
        // nothing is removed then.
        if (mRemoteDataUpdatingIndicatorController != null) {
            RemoteDataUpdateCoordinatorHolder.INSTANCE.getRemoteDataUpdateCoordinator().removeListener(mRemoteDataUpdatingIndicatorController);
            mRemoteDataUpdatingIndicatorController = null;
        }

        // The book library is told its views are going away, with this activity as argument.
        final BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            bookLibraryController.onDestroyView(this);
        }

        // The superclass is destroyed last, after every collaborator has been released.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        // Sets the global main-activity-shown flag the first time any instance resumes; later
        // resumes leave it as it is.
        if (!HelperProvider.INSTANCE.getMainActivityShown().isSet()) {
            HelperProvider.INSTANCE.getMainActivityShown().set(true);
        }

        // The notification intent is checked only once per activity instance.
        mTasksAfterCreation.run(() -> checkForNotificationIntent(mUserProfile.getAppConfig()));

        // Run on every resume, so an alert needed by the stored config can be shown again after
        // returning to the app.
        if (mStandaloneAlertPresenter != null) {
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        // Privacy policy and welcome views are checked again on each resume, once the coordinator
        // exists.
        showInitialViewsFromNavigation();

        // The update check happens on each resume, but only when onCreate built an updater from
        // the config.
        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    /**
     * The missing super call is suppressed on purpose: writing nothing pairs with
     * super.onCreate(null), so the activity always starts fresh.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Instance state is intentionally not saved in the library activity.
    }

    // endregion

    @NonNull
    @Override
    public SelectionItemAction tryToOpenUniversalLink(@NonNull String stringUrl,
                                                      @NonNull NavigationSource navigationSource,
                                                      @Nullable NewsArticleIdentification originArticle,
                                                      @NonNull Function1<? super Boolean, Unit> completion) {

        // Each early return calls completion with false before returning NOT_HANDLED, so callers
        // get the callback on these paths too.
        final AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        final NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        final String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            completion.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        // As in checkForNotificationIntent, remote articles are supported only when the news
        // config has a remote-articles section.
        NewsRemoteArticlePresenter remoteArticlePresenter;
        if (newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig());
        } else {
            remoteArticlePresenter = null;
        }

        // Origin context exists only when the caller passes the article the link came from; it is
        // forwarded to the sign-in and register views, not to the paywall.
        final ArticleContext articleContext;
        if (originArticle != null) {
            articleContext = new ArticleContext(originArticle, navigationSource);
        } else {
            articleContext = null;
        }

        // A single-use opener built from the parser script. Its callbacks route tabs, sections,
        // sign-in, registration, the IAP paywall and assets to this activity, and each returns
        // null as Kotlin Unit.
        final UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(
                universalLinkParserJs,
                this,
                mNewsArticleProvider,
                mUserProfile,
                tabId -> {
                    goToTab(tabId);
                    return null;
                },
                sectionUrl -> {
                    openSectionUrl(sectionUrl, navigationSource);
                    return null;
                },
                headers -> {
                    // Modal callbacks do nothing while the coordinator is null, that is, before
                    // the config spec first emits or after onDestroy.
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(headers, articleContext);
                    }
                    return null;
                },
                headers -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalRegisterUserView(headers, articleContext);
                    }
                    return null;
                },
                headers -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showIapPaywallView(headers);
                    }
                    return null;
                },
                assetName -> {
                    openAssetWebViewFragment(assetName);
                    return null;
                },
                remoteArticlePresenter);

        // The opener both performs the action and reports which one it took; completion is handed
        // to it, not invoked here.
        final UniversalLinkAction universalLinkAction = universalLinkOpener.tryToOpenUniversalLink(stringUrl, navigationSource, completion);
        // The opener is invalidated right after use because a new one is built on every call.
        universalLinkOpener.invalidate();

        SelectionItemAction selectionItemAction;
        // Maps the opener's result for callers: edition or article gives PRESENTED; section,
        // sign-in, register or purchase flow gives NAVIGATION_HANDLED; anything else gives
        // NOT_HANDLED.
        switch (universalLinkAction) {
            case EDITION_PRESENTED:
            case ARTICLE_PRESENTED: {
                selectionItemAction = SelectionItemAction.PRESENTED;
                break;
            }
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW: {
                selectionItemAction = SelectionItemAction.NAVIGATION_HANDLED;
                break;
            }
            case NOT_HANDLED:
            default: {
                selectionItemAction = SelectionItemAction.NOT_HANDLED;
            }
        }
        return selectionItemAction;
    }
}
