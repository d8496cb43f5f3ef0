/*
 * Turns reader callbacks into analytics events and writes them through the injected EventWriter.
 * Each callback builds an Event, optionally adds product and issue attributes from AnalyticsInfo,
 * and then adds its own attributes. Most events are written at once. When page-view duration is
 * enabled, each page-navigation event is held back with a start timestamp. It is written with its
 * duration when the next navigation arrives, when the reading activity is destroyed, or when
 * logPendingEvents is called.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;

/**
 * Holds at most one held-back page view at a time, so calls are expected on a single thread in
 * callback order.
 */
public class AnalyticsEventWriter implements AnalyticsListener {

    /**
     * Temporary attribute that carries the page-view start time in epoch milliseconds. It is
     * removed before the event is written.
     */
    private static final String KEY_START_TIME = "start_time";

    /**
     * The page-view event waiting for its duration, or null when nothing is pending.
     */
    private Event mPendingPageViewEvent;
    /**
     * Chooses between holding page views for a duration (true) and writing them immediately
     * (false). It is fixed at construction.
     */
    private boolean mPageViewIncludesDuration = false;

    private final EventWriter mEventWriter;

    public AnalyticsEventWriter(boolean pageViewIncludesDuration, EventWriter eventWriter) {
        this.mPageViewIncludesDuration = pageViewIncludesDuration;
        this.mEventWriter = eventWriter;
    }

    private Event eventWithIssueInfo(String eventName, @Nullable AnalyticsInfo info) {
        return eventWithIssueInfo(eventName, null, info);
    }

    /**
     * With null info the event carries only its name and the activity passed to Event.create. No
     * issue attributes are added.
     */
    private Event eventWithIssueInfo(String eventName, @Nullable Activity activity, @Nullable AnalyticsInfo info) {
        Event event = Event.create(eventName, activity);

        if (info != null) {
            return event.withAttribute("ProductName", info.getProductName())
                    .withAttribute("IssueName", info.getIssueTitle())
                    .withAttribute("ProductTag", info.getProductTag())
                    .withAttribute("IssueGuid", info.getIssueID());
        }

        return event;
    }

    private void addPageViewEvent(Event event, Date currentTime) {
        // Replaces any event that is already pending, so callers must flush the previous one
        // first.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, currentTime.getTime());
    }

    /**
     * Computes whole seconds between the stored start time and endTime using integer division. For
     * example, a start of 10000 ms and an end of 15500 ms give 5500 / 1000 = 5.
     */
    private void sendPendingPageViewEvent(Date endTime) {
        if (mPendingPageViewEvent == null) {
            return;
        }

        // An event without the start attribute cannot be timed, so it is skipped and left pending.
        if (mPendingPageViewEvent.getAttributes() == null ||
                !mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            return;
        }

        // Reads the start time back as a Long, the type addPageViewEvent stores from
        // Date.getTime().
        long startTime = (Long) mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
        long duration = (endTime.getTime() - startTime) / 1000;

        // A negative result comes from an end time earlier than the start. The method returns
        // without writing the event or clearing it.
        if (duration < 0) {
            Log.warn("Invalid duration: " + duration);
            return;
        }
        // Strips the internal timestamp so only PageViewDuration is reported.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        mEventWriter.write(mPendingPageViewEvent.withAttribute("PageViewDuration", duration));
        mPendingPageViewEvent = null;
    }

    /**
     * Lets the owner flush a still-pending page view, timed up to now, without waiting for another
     * navigation.
     */
    public void logPendingEvents() {
        sendPendingPageViewEvent(new Date()); // log still pending page view duration
    }

    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        Event event = eventWithIssueInfo("Did close TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation);

        mEventWriter.write(event);
    }

    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int pageNumber, int contentPageNumber,
                                           String pageTitle, String pageCategory, String pageAnalyticsID,
                                           String orientation) {
        Event event = eventWithIssueInfo("Did start filling crossword", analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageNumber + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageNumber + 1))
                .withAttribute("IssuePageTitle", pageTitle)
                .withAttribute("IssuePageCategory", pageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);

        mEventWriter.write(event);
    }

    @Override
    public void onDidStartReading(AnalyticsInfo analyticsInfo) {
        // Unlike most other callbacks, this one drops the event entirely when AnalyticsInfo is
        // null instead of writing it without issue attributes.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }

        mEventWriter.write(eventWithIssueInfo("Opened issue", analyticsInfo));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        // Closes out the last page view before the activity-destroy event is written, so its
        // duration ends at destruction.
        sendPendingPageViewEvent(new Date());

        Event event = eventWithIssueInfo("Did destroy reading activity", analyticsInfo);
        mEventWriter.write(event);
    }

    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        // Without AnalyticsInfo no link event is written at all.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }

        Event event = eventWithIssueInfo("Page did open link", analyticsInfo)
                .withAttribute("IssuePageGuid", pageGuid)
                .withAttribute("URL", url);
        mEventWriter.write(event);
    }

    @Override
    public void onNavigatedToPage(@NonNull Activity readingActivity,
                                  AnalyticsInfo analyticsInfo,
                                  int pageNumber,
                                  int contentPageNumber,
                                  int pageCount,
                                  String issuePageGuid,
                                  String issuePageTitle,
                                  String issuePageCategory,
                                  String pageAnalyticsID,
                                  String gesture,
                                  String orientation) {
        Log.verbose("Page number: " + pageNumber);

        // Page numbers arrive zero-based and are reported one-based: page 0 becomes "1". The page
        // count is reported as given.
        Event event = eventWithIssueInfo("Did navigate to page", readingActivity, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(pageNumber + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageNumber + 1))
                .withAttribute("IssuePageCount", Integer.toString(pageCount))
                .withAttribute("IssuePageGuid", issuePageGuid)
                .withAttribute("IssuePageTitle", issuePageTitle)
                .withAttribute("IssuePageCategory", issuePageCategory)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);

        // The previous page view is flushed first, timed to this navigation. This event then
        // becomes the new pending one. Reversing the order would overwrite the previous event
        // before it is written.
        if (mPageViewIncludesDuration) {
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(event, new Date());
        } else {
            mEventWriter.write(event);
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String gesture, String orientation) {
        Log.verbose("");

        Event event = eventWithIssueInfo("Did navigate to page grid view", analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation);

        mEventWriter.write(event);
    }

    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        Event event = eventWithIssueInfo("Did open TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation);

        mEventWriter.write(event);
    }

    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        Event event = eventWithIssueInfo("Did rotate to orientation", analyticsInfo)
                .withAttribute("Orientation", orientation);

        mEventWriter.write(event);
    }

}
