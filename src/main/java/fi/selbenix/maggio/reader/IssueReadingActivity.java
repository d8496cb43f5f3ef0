/*
 * Shows one issue for reading: onCreate looks up the issue's presentation info in the Maggio
 * singleton by the intent's identifier, finishes with an optional toast when anything is missing,
 * locks the screen orientation to what the issue supports, then builds the TOC drawer and adds the
 * pages fragment. The pages fragment is added only once the issue is set and the current
 * orientation is supported, so checkForCreatingFragment is retried from onStart and
 * onConfigurationChanged. A thumbnail grid replaces the pages fragment on a back stack entry, and
 * a tap in the grid or the TOC sets the page and pops back. Analytics events go to the listener
 * held by the presentation info. When finishing, cleanUpOnFinish runs once, deletes the
 * presentation info and clears image caches.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

/**
 * Receives grid button presses from the pages fragment and page taps from the thumbnail grid; both
 * fragments and the TOC drawer work from mIssue and the intent's presentation identifier.
 */
public class IssueReadingActivity extends AppCompatActivity implements
        PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {

    /**
     * Intent extra key for a boolean, false when absent, handed to PagesFragment.newInstance.
     */
    static final String ENABLE_CROSSWORDS = "enable_crosswords";
    public static boolean DEBUG_COLOR_VIEWS = false;
    /**
     * Tag used to find an existing pages fragment so it is not added twice.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";
    /**
     * Intent extra key for an optional message shown as a long toast when the activity finishes on
     * an error.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Key into Maggio's presentation info; read from the intent in onCreate and used again in
     * cleanup to delete that info.
     */
    private String mIssuePresentationIdentifier;
    /**
     * Assigned when checkForCreatingFragment adds the fragment and nulled in onDestroy; TOC taps,
     * grid taps and the grid button read it.
     */
    private PagesFragment mPagesFragment;
    /**
     * Created on the first grid request and reused for later ones; nulled in onDestroy.
     */
    private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Non-null only after onCreate passes every lookup; the analytics getters, cleanup and
     * fragment creation treat null as no issue shown.
     */
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    /**
     * Last orientation computed by updateOrientation; null until the first call, which is why that
     * call sends no rotation event.
     */
    private Orientation mOrientation;

    /**
     * Guards cleanUpOnFinish so it runs once, whether reached from onPause while finishing or from
     * onDestroy.
     */
    private boolean mDidCleanUpOnFinish = false;

    /**
     * Kept from onCreate for the start and destroy events; other events look the listener up again
     * through getAnalyticsListener.
     */
    @Nullable private AnalyticsListener mAnalyticsListener;

    /**
     * Created in configureView; stays null when onCreate finishes early, which is why onToggleToc
     * checks it.
     */
    @Nullable private TocViewManager mTocViewManager;

    /**
     * Adds the pages fragment synchronously with commitNow when none is tagged yet, so
     * mPagesFragment is usable as soon as this returns; it is called from configureView, onStart
     * and onConfigurationChanged, and the tag lookup makes repeated calls do nothing.
     */
    private void checkForCreatingFragment() {
        // Also returns here while mIssue is null, as when the activity finishes for a missing
        // presentation and has no content view.
        if (mIssue == null || !isInSupportedOrientation()) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();

        PagesFragment pagesFragment = (PagesFragment) fm.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (pagesFragment == null) {
            // Arguments come from the same intent extras: the presentation identifier and the
            // crosswords flag.
            pagesFragment = PagesFragment.newInstance(
                    getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                    getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false));
            fm.beginTransaction()
                    .add(R.id.maggioReaderIssueContentLayout, pagesFragment, TAG_PAGES_FRAGMENT)
                    .commitNow();
            mPagesFragment = pagesFragment;

            // Makes the fragment's grid button call onShowGridToc on this activity.
            mPagesFragment.setGridButtonListener(this);
        }
    }

    /**
     * Order matters: ad flights are invalidated and the destroy event is sent while mIssue still
     * feeds getAnalyticsInfo, then the presentation info is deleted, caches cleared, and the rule
     * engine told no issue is being read.
     */
    private void cleanUpOnFinish() {
        if (mDidCleanUpOnFinish) {
            return;
        }

        // Set before any work so a second call, e.g. onDestroy after onPause already cleaned up
        // while finishing, returns at once.
        mDidCleanUpOnFinish = true;
        Log.debug("Performing cleanup.");

        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // Skipped when the Maggio singleton is not configured, as in an onCreate that finished
        // early for that reason.
        if (Maggio.isInstanceConfigured()) {
            // First the specific cleanup
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            // and then a broad one over all image caches.
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }
        if (mRuleEngine != null) {
            mRuleEngine.setCurrentlyReadingIssue(null);
        }
    }

    /**
     * Inflates the layout, sizes the TOC list as a left drawer, wires the TOC callbacks, fills the
     * TOC and then tries to add the pages fragment; throws if either drawer view is missing from
     * the layout.
     */
    @SuppressLint("RtlHardcoded")
    private void configureView(@NonNull final IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        DrawerLayout mainActivityDrawer = findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView tocListView = findViewById(R.id.maggioReaderIssueTocListView);
        if (mainActivityDrawer == null || tocListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        // Full width when the fullWidthTocView resource is true, otherwise the pixel value
        // Helpers.convertDpToPixels gives for 320 dp.
        int widthToc;

        if (getResources().getBoolean(R.bool.fullWidthTocView)) {
            widthToc = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            widthToc = (int) Helpers.convertDpToPixels(this, 320.f);
        }
        DrawerLayout.LayoutParams tocLayoutParams = new DrawerLayout.LayoutParams(widthToc, ViewGroup.LayoutParams.MATCH_PARENT);
        // Gravity.LEFT, unlike START, keeps the drawer on the left in right-to-left locales too,
        // which the RtlHardcoded suppression allows.
        tocLayoutParams.gravity = Gravity.LEFT;
        tocListView.setLayoutParams(tocLayoutParams);

        mTocViewManager = new TocViewManager(tocListView, mainActivityDrawer, new TocViewManager.Listener() {
            @Override
            public void onTocClosed() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }

            @Override
            public void onTocItemClicked(@NonNull final Page page) {
                mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
                // This will take us back to the PagesFragment
                getSupportFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onTocOpened() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        });
        // Filled once the manager exists and before the pages fragment is added.
        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    /**
     * Shows the intent's ERROR_MESSAGE_KEY text, if any, then finishes; callers return right
     * after, since finish does not stop onCreate from running on.
     */
    private void displayCustomErrorToastAndFinish() {
        String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Returns a live view rather than a copy: each getter reads mIssue when called and gives an
     * empty string while no issue is set.
     */
    @NonNull
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @NonNull
            @Override
            public String getIssueID() {
                if (mIssue == null) {
                    return "";
                }
                return mIssue.getID();
            }

            @NonNull
            @Override
            public String getIssueTitle() {
                if (mIssue == null) {
                    return "";
                }
                return mIssue.getTitle();
            }

            @NonNull
            @Override
            public String getProductName() {
                if (mIssue == null) {
                    return "";
                }
                return mIssue.getProductName();
            }

            @NonNull
            @Override
            public String getProductTag() {
                if (mIssue == null) {
                    return "";
                }
                return mIssue.getProductTag();
            }
        };
    }

    /**
     * Looks the listener up anew on each call through the intent's identifier, so the result
     * follows whatever presentation info Maggio holds at that moment.
     */
    @Nullable
    private AnalyticsListener getAnalyticsListener() {
        final Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(
                getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        }
        return null;
    }

    /**
     * Maps mOrientation to the analytics string; null or any other value, such as INVALID, gives
     * "unknown".
     */
    @NonNull
    private String getAnalyticsOrientation() {
        final String orientation;
        if (mOrientation == Orientation.PORTRAIT) {
            orientation = "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "unknown";
        }
        return orientation;
    }

    /**
     * True for any result but INVALID, including null when no issue is set;
     * checkForCreatingFragment tests mIssue before calling it.
     */
    private boolean isInSupportedOrientation() {
        final Orientation orientation = orientationForIssue();
        return (orientation != Orientation.INVALID);
    }

    /**
     * Asks PagesPagerAdapter for the orientation from the current display, configuration and
     * issue; null while no issue is set.
     */
    @Nullable
    private Orientation orientationForIssue() {
        if (mIssue != null) {
            Display display = AndroidVersionUtils.display(this);
            return PagesPagerAdapter.orientationForIssue(display, getResources().getConfiguration(), mIssue);
        }
        return null;
    }

    /**
     * Stores the new orientation and sends a rotation event only on a change from a non-null
     * value; e.g. null to PORTRAIT is silent, while PORTRAIT to LANDSCAPE reports "landscape".
     */
    private void updateOrientation() {
        final Orientation orientationNew = orientationForIssue();
        if (mOrientation != orientationNew) {
            final boolean isFirstTime = (mOrientation == null);
            mOrientation = orientationNew;
            if (!isFirstTime && (getAnalyticsListener() != null)) {
                getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    /**
     * Runs when the activity handles a configuration change itself instead of being recreated; a
     * rotation into a supported orientation can add the pages fragment, caches are cleared, and
     * the rotation is reported.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // A finishing activity skips the fragment, cache and analytics work.
        if (isFinishing()) {
            return;
        }

        checkForCreatingFragment();
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
        updateOrientation();
    }

    /**
     * finish may be called before super.onCreate; the method still goes on until the isFinishing
     * check, which then ends it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A restored instance is not supported and an unconfigured Maggio has no presentation
        // info, so both cases finish.
        if ((savedInstanceState != null) || !(Maggio.isInstanceConfigured())) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        // super.onCreate still runs when finishing, as the framework requires it from every
        // onCreate.
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Each of the three lookups below, identifier, presentation info and issue, ends in the
        // error toast and finish when it yields null.
        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");

        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        final Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        IssueViewModel issue = presentationInfo.getIssue();
        if (issue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        // Breadcrumbs attach the issue's id, title and product name to later error reports.
        final RichieErrorReporting errorReporting = RichieErrorReporting.INSTANCE;
        errorReporting.addBreadcrumb("Issue id: " + issue.getGuid());
        errorReporting.addBreadcrumb("Issue title: " + issue.getTitle());
        errorReporting.addBreadcrumb("Issue product name: " + issue.getProductName());

        mIssue = issue;
        mRuleEngine = Maggio.getInstance().getRuleEngine();

        mAnalyticsListener = presentationInfo.getAnalyticsListener();

        // Stores the intent's ProductTag extra, null when absent, on the presentation info.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        // && binds tighter than ||, so the first test is portrait-and-landscape or
        // portrait-and-spreads; e.g. a portrait issue with spreads stays free to rotate, while one
        // without spreads is held to SENSOR_PORTRAIT.
        int toSetOrientation;
        if  (mIssue.supportsPortrait() && mIssue.supportsLandscape()
                || mIssue.supportsPortrait() && mIssue.usesSpreadLayout()) {
            // Issue supports both orientations, or portrait with a spread layout
            toSetOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait()) {
            toSetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            toSetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        setRequestedOrientation(toSetOrientation);

        // configureView needs mIssue set, as checkForCreatingFragment returns early without it;
        // updateOrientation then records the first orientation without a rotation event.
        configureView(mIssue);
        updateOrientation();

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }
    }

    /**
     * Drops the fragment references, then runs cleanup, which does nothing if onPause already ran
     * it while finishing.
     */
    @Override
    public void onDestroy() {
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        cleanUpOnFinish();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.warn("onLowMemory");
    }

    /**
     * Caches are cleared on every pause; cleanup also runs here when finishing, so it happens
     * before onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    /**
     * Swaps the pages fragment for the thumbnail grid on a back stack entry named Thumbnails,
     * passing the identifier, spread selection color and current page index as arguments; a call
     * while the grid is already showing throws.
     */
    @Override
    public void onShowGridToc(View sender) {
        Log.info("Tapped '" + sender + "'.");

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment currentFragment = fm.findFragmentById(R.id.maggioReaderIssueContentLayout);

        if (currentFragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // Falls back to page 0 when the pages fragment has no current page; with no issue either,
        // currentPageIndex is left out of the bundle.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null) {
            if (mIssue != null) {
                currentPage = mIssue.getPage(0);
            }
        }

        final Bundle bundle = new Bundle();
        bundle.putString("MaggioReaderIssuePresentationIdentifier",
                getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // Spread selection color comes from the intent, or the library's default color resource
        // when absent.
        bundle.putInt("MaggioSpreadSelectionColor", getIntent().getIntExtra("MaggioSpreadSelectionColor", ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));

        if (currentPage != null) {
            bundle.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        // The reused instance gets fresh arguments, listener and bookmarks gateway each time it is
        // shown.
        mThumbnailGridFragment.setArguments(bundle);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());

        fm.beginTransaction()
                .replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();
        // Runs the commit at once so the grid is the current fragment when this returns, and a
        // repeat call finds it and throws.
        fm.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    /**
     * Tells the rule engine which issue is read each time the activity starts, the counterpart of
     * the null set in cleanup, and retries adding the pages fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        checkForCreatingFragment();
    }

    /**
     * Does nothing without a TOC manager or when the drawer cannot open; otherwise toggles the
     * drawer.
     */
    @Override
    public void onToggleToc(View sender) {
        if (mTocViewManager != null) {
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }
            if (!mTocViewManager.isDrawerOpen()) {
                // Opens at the current page's position, or at the first page when the pages
                // fragment has no current page.
                final PageViewModel currentPage = mPagesFragment.getCurrentPage();
                mTocViewManager.openDrawer(currentPage != null ? currentPage.getIndexInIssue() : 0);
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    /**
     * Every trim level clears the image caches, not only the severe ones.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);

        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    /**
     * Moves the pages fragment to the tapped page, then pops the Thumbnails entry so the pages
     * fragment comes back.
     */
    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel pageViewModel) {
        mPagesFragment.setCurrentPage(pageViewModel, "tap");
        getSupportFragmentManager().popBackStackImmediate();
    }
}
