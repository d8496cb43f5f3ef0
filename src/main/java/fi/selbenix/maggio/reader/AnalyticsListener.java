/*
 * Declares the callbacks through which the reader reports reading events. Each callback carries an
 * AnalyticsInfo that names the issue and the product. LibraryIssue.intentForReadingActivity
 * attaches one such listener to the presentation it registers.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the reader's analytics events for one presented issue.
 */
public interface AnalyticsListener {

    /**
     * Identifies the issue an event belongs to.
     */
    interface AnalyticsInfo {
        String getIssueID();
        String getIssueTitle();
        String getProductName();
        String getProductTag();
    }

    /**
     * The orientation string is required here, as for opening the TOC and rotating.
     */
    void onClosedTOC(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation);

    /**
     * Page title, category and analytics id may be null here, but orientation may not.
     */
    void onDidStartFillingCrossword(@NonNull AnalyticsInfo analyticsInfo, int pageNumber, int contentPageNumber,
                                    @Nullable String pageTitle, @Nullable String pageCategory,
                                    @Nullable String pageAnalyticsID, @NonNull String orientation);

    void onDidStartReading(@NonNull AnalyticsInfo analyticsInfo);

    void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo analyticsInfo);

    void onLinkClicked(@NonNull AnalyticsInfo analyticsInfo, @NonNull String pageGuid, @NonNull String url);

    /**
     * The only callback that also receives the Activity; every page detail other than the three
     * numbers may be null.
     */
    void onNavigatedToPage(@NonNull Activity activity, @NonNull AnalyticsInfo analyticsInfo, int pageNumber,
                           int contentPageNumber, int pageCount, @Nullable String issuePageGuid,
                           @Nullable String issuePageTitle, @Nullable String issuePageCategory,
                           @Nullable String pageAnalyticsID, @Nullable String gesture, @Nullable String orientation);

    /**
     * Unlike the TOC and rotation callbacks, this one may receive a null orientation.
     */
    void onNavigatedToThumbnailGrid(@NonNull AnalyticsInfo analyticsInfo, @Nullable String gesture, @Nullable String orientation);

    void onOpenedTOC(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation);

    void onRotated(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation);
}
