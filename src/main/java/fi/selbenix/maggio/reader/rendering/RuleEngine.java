/*
 * Schedules rendering operations, grouped by issue ID, so that they run one at a time on a
 * background thread in an order set by what the reader is looking at. Public calls post their work
 * to a private internal handler thread, which owns the queues, the download and priority lists,
 * and the current issue, page and orientation state. Each queued operation runs on a separate
 * operations thread. When it finishes, control goes back to the internal thread, which starts the
 * next one. Changes to the set of prioritized issues are sent to weakly held listeners on the main
 * thread as begin and end events.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RuleEngine {
    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID,
    }

    /**
     * Handler for the internal thread that makes every change to the queues and priority lists, so
     * that state is touched by a single thread.
     */
    private final Handler mInternalQueue;
    /**
     * Handler for the thread that runs Operation.run(); nothing on it touches the scheduling
     * collections directly.
     */
    private final Handler mOperationsBackgroundQueue;
    private final Handler mMainThreadHandler;

    /**
     * Always 1, so startNextOperation starts nothing while any operation is still executing.
     */
    private final int mMaxConcurrentOperations;
    /**
     * Weak references, so registering does not keep a listener alive; the list is changed and read
     * only on the main thread, and entries whose referent is gone are skipped when notifying.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();

    /**
     * Pending operations per issue ID, kept sorted with the next one to run at index 0; an entry
     * is removed once its queue is drained.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();
    /**
     * Issues in priority order, rebuilt by reprioritizeIssues; its difference from the new list
     * decides which begin and end events are sent.
     */
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();

    /**
     * Issue IDs in download start order, with the most recent last.
     */
    private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
    /**
     * Operations handed to the operations thread and not yet finished; its size is checked against
     * mMaxConcurrentOperations.
     */
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();

    private String mCurrentlyReadingIssueID;

    /**
     * Copy of the caller's visible page indices; null or empty means the current issue's queue is
     * left unsorted.
     */
    private int[] mVisiblePages;
    private ViewMode mViewMode;
    private Orientation mCurrentOrientation;

    public RuleEngine() {
        // Both thread names come from this instance's toString(), so each engine's threads can be
        // told apart.
        HandlerThread internalThread = new HandlerThread(toString() + ".internal");
        internalThread.start();
        mInternalQueue = new Handler(internalThread.getLooper());

        HandlerThread operationsThread = new HandlerThread(toString() + ".operations");
        operationsThread.start();
        mOperationsBackgroundQueue = new Handler(operationsThread.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // Lowers the priority from inside each thread, because setThreadPriority with no thread ID
        // applies to the calling thread.
        mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    public void addOperation(final Operation operation)
    {
        // Posted rather than run directly, so the queue maps are only ever changed on the internal
        // thread.
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    public void addRenderingLifecycleListener(final IssueRenderingLifecycleListener listener)
    {
        Assertions.assertMainThread();
        // Must be called on the main thread, the same thread that iterates this list during
        // notifications.
        mRenderingLifecycleListeners.add(new WeakReference<>(listener));
    }

    public void downloadBegan(final String issueID)
    {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // Removing before adding moves an issue that is already downloading to the end, so it
            // appears only once and ranks as the newest download.
            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);
            reprioritizeIssues();
        });
    }

    public void downloadDidEnd(final String issueID)
    {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mDownloadingIssues.remove(issueID);
            // The issue being read keeps its queued operations; any other finished download has
            // its pending operations cancelled and dropped.
            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }
            reprioritizeIssues();
            // A removed queue may have been blocking nothing, so scheduling is retried in case
            // another issue's operations can now run.
            startNextOperation();
        });
    }

    public void mandatoryPagesProcessed(final String issueID)
    {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // Issues in this list are not moved ahead of other downloads in reprioritizeIssues.
            mIssuesWithMandatoryPagesProcessed.add(issueID);
            reprioritizeIssues();
        });
    }

    public void processingBegan(final String issueID)
    {
        // Sends a begin event straight to the main thread, without changing mIssueIDPriorityList.
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    public void removeRenderingLifecycleListener(final IssueRenderingLifecycleListener listener)
    {
        Assertions.assertMainThread();
        Reference<IssueRenderingLifecycleListener> listenerToRemove = null;
        for (WeakReference<IssueRenderingLifecycleListener> weakListener: mRenderingLifecycleListeners) {
            // Compared by identity; only the first matching entry is cleared and removed.
            if (listener == weakListener.get()) {
                listenerToRemove = weakListener;
                break;
            }
        }

        if (listenerToRemove != null) {
            listenerToRemove.clear();
            mRenderingLifecycleListeners.remove(listenerToRemove);
        }
    }

    public void setCurrentOrientation(final Orientation orientation)
    {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");
            // Same orientation means the existing sort order still holds, so no re-sort is done.
            if (mCurrentOrientation == orientation) {
                return;
            }

            mCurrentOrientation = orientation;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    public void setCurrentlyReadingIssue(final String issueID)
    {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            if (issueID != null) {
                // The issue being read is marked as mandatory-processed and given an empty queue,
                // so later operations for it land in an existing entry.
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                if (mOperationPriorityQueues.get(issueID) == null) {
                    ArrayList<Operation> operationQueue = new ArrayList<>();
                    mOperationPriorityQueues.put(issueID, operationQueue);
                }
            }
            else {
                // Clearing the current issue drops its queued work unless it is still downloading,
                // in which case downloadDidEnd removes it later.
                if (mCurrentlyReadingIssueID != null && !mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    removeIssue(mCurrentlyReadingIssueID);
                }
            }

            // The ID must be stored before reprioritizing, because both re-sorts and
            // startNextOperation read mCurrentlyReadingIssueID.
            mCurrentlyReadingIssueID = issueID;
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    public void setViewMode(ViewMode viewMode)
    {
        // Set on the calling thread, unlike the other setters. It takes effect the next time the
        // current issue's queue is re-sorted.
        mViewMode = viewMode;
    }

    public void setVisiblePages(int[] visiblePages)
    {
        // Cloned on the caller's thread, so later changes to the caller's array do not reach the
        // internal thread.
        final int[] visiblePagesCopy = visiblePages.clone();
        mInternalQueue.post(() -> {
            // Visible pages are only meaningful for an issue that is being read, so one must have
            // been set first.
            Assertions.assertTrue(mCurrentlyReadingIssueID != null);
            StringBuilder stringBuilder = new StringBuilder("[ ");
            for (int i = 0; i < visiblePagesCopy.length; ++i) {
                if (i > 0) {
                    stringBuilder.append(", ");
                }

                stringBuilder.append(visiblePagesCopy[i]);
            }

            stringBuilder.append(" ]");
            Log.info("setVisiblePages '" + stringBuilder + "'.");
            mVisiblePages = visiblePagesCopy;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    private static int compare(int a, int b) {
        // Negative, zero or positive like a standard comparator result; the sign comes from a
        // plain subtraction.
        return a - b;
    }

    private void addOperationInternal(final Operation operation)
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        String issueID = operation.getIssueID();
        ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(issueID);
        if (operationQueue == null) {
            operationQueue = new ArrayList<>();
            mOperationPriorityQueues.put(issueID, operationQueue);
        }

        operationQueue.add(operation);
        // The issue being read is sorted by visible pages; any other issue is sorted by distance
        // from page 0.
        if (issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        }
        else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        startNextOperation();
    }

    private void notifyLifecycleListeners(LinkedHashSet<String> beginSet, LinkedHashSet<String> endSet)
    {
        // All end events are delivered before any begin events.
        for (String issueID : endSet) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (String issueID : beginSet) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID)
    {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> weakListener : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = weakListener.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID)
    {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> weakListener : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = weakListener.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    private void removeIssue(String issueID)
    {
        // Each queued operation is cancelled before the queue is dropped, so anything still
        // referencing it sees isCancelled().
        ArrayList<Operation> queuedOperations = mOperationPriorityQueues.get(issueID);
        if (queuedOperations != null) {
            for (Operation operation : queuedOperations) {
                operation.cancel();
            }
        }

        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    private void reprioritizeIssues()
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        // Order: the current issue first, then downloading issues still lacking mandatory pages,
        // then, through addAll, the remaining downloads. The set skips IDs it already holds, so
        // each ID appears once. Example: reading A, downloading [B, C] with only B processed gives
        // [A, C, B].
        LinkedHashSet<String> newIssueIdPriorityList = new LinkedHashSet<>();
        if (mCurrentlyReadingIssueID != null) {
            newIssueIdPriorityList.add(mCurrentlyReadingIssueID);
        }

        for (String issueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                newIssueIdPriorityList.add(issueID);
            }
        }
        newIssueIdPriorityList.addAll(mDownloadingIssues);

        // beginSet holds IDs that are new to the list and endSet holds IDs that dropped out. Both
        // are fresh sets captured by the posted lambda, so later rebuilds do not change them.
        LinkedHashSet<String> beginSet = new LinkedHashSet<>(newIssueIdPriorityList);
        beginSet.removeAll(mIssueIDPriorityList);
        LinkedHashSet<String> endSet = new LinkedHashSet<>(mIssueIDPriorityList);
        endSet.removeAll(newIssueIdPriorityList);
        if (beginSet.size() > 0 || endSet.size() > 0) {
            mMainThreadHandler.post(() -> notifyLifecycleListeners(beginSet, endSet));
        }

        mIssueIDPriorityList = newIssueIdPriorityList;
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue()
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        // Without visible pages there is nothing to measure distance from, so the queue keeps its
        // current order.
        if (operationQueue == null || operationQueue.size() == 0 || mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        // Lower values sort first
        Function<Integer> priorityFunction;
        // In the grid, visible pages rank by their position in mVisiblePages and all others come
        // after them in page order. Example: visible [4, 5] gives page 5 rank 1 and page 9 rank 9
        // + 2 = 11.
        if (mViewMode == ViewMode.TOC_GRID) {
            priorityFunction = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    int priority = -1;
                    for (int i = 0; i < mVisiblePages.length; ++i) {
                        if (value == mVisiblePages[i]) {
                            priority = i;
                            break;
                        }
                    }

                    if (priority != -1) {
                        return priority;
                    }

                    priority = mVisiblePages.length;
                    return value + priority;
                }
            };
        } else {
            // In page modes the rank is the distance to the nearest visible page, and 0 when the
            // page is visible. Example: visible [4, 5] gives page 7 min(3, 2) = 2.
            priorityFunction = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    int priority = Integer.MAX_VALUE;
                    for (int page : mVisiblePages) {
                        if (value == page) {
                            return 0;
                        }

                        int distance = Math.abs(page - value);
                        if (distance < priority) {
                            priority = distance;
                        }
                    }

                    return priority;
                }
            };
        }

        Collections.sort(operationQueue, (lhs, rhs) -> {
            // Whether a spread ad is involved uses only lhs's issue layout, but checks the ad IDs
            // of both pages.
            boolean hasAds = lhs.getIssue().usesSpreadLayout() &&
                    (lhs.getPage().getAdID() != null || rhs.getPage().getAdID() != null);
            // Without ads, orientation is compared first: an operation in the current orientation
            // sorts ahead of one in another orientation, whatever its page.
            if (lhs.getOrientation() != rhs.getOrientation() && !hasAds) {
                return lhs.getOrientation() == mCurrentOrientation ? -1 : 1;
            }

            // With spread ads, landscape goes before portrait for the same page
            if (hasAds && lhs.getPageIndex() == rhs.getPageIndex()) {
                if (lhs.getOrientation() == rhs.getOrientation()) {
                    return 0;
                }

                return lhs.getOrientation() == Orientation.LANDSCAPE ? -1 : 1;
            }

            // Pages are compared by rank only when orientations match or ads are involved on
            // different pages.
            int lPriority = priorityFunction.function(lhs.getPageIndex());
            int rPriority = priorityFunction.function(rhs.getPageIndex());
            int priorityResult = compare(lPriority, rPriority);
            // In PAGES mode, when one page is visible (rank 0) and the other is next to it (rank
            // 1), ranks are ignored and intra-page priority decides. This lets important work on a
            // neighbouring page run ahead of less important work on a visible one.
            boolean shouldCheckIntraPagePriority = mViewMode == ViewMode.PAGES &&
                    lhs.getPageIndex() != rhs.getPageIndex() &&
                    Math.abs(lPriority - rPriority) == 1 &&
                    (lPriority == 0 || rPriority == 0);
            if (priorityResult != 0 && !shouldCheckIntraPagePriority) {
                return priorityResult;
            }

            // Also the tie-breaker when both pages have the same rank.
            return compare(lhs.getIntraPagePriority(), rhs.getIntraPagePriority());
        });
    }

    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID)
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(issueID);
        if (operationQueue == null || operationQueue.size() == 0) {
            return;
        }

        Function<Integer> priorityFunction = new Function<Integer>() {
            @Override
            public Integer function(Integer value) {
                // Both branches give the absolute page index, so pages sort outward from page 0.
                return value == 0 ? 0 : Math.abs(0 - value);
            }
        };

        Collections.sort(operationQueue, (lhs, rhs) -> compare(priorityFunction.function(lhs.getPageIndex()), priorityFunction.function(rhs.getPageIndex())));
    }

    private void startNextOperation()
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        // While an issue is being read, only its queue is considered; other issues wait even if
        // that queue is empty.
        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID);
            return;
        }

        // Otherwise issues are tried in priority order until one actually starts an operation.
        for (String issueID : mIssueIDPriorityList) {
            if (startNextOperationForIssue(issueID)) {
                break;
            }
        }
    }

    private boolean startNextOperationForIssue(String issueID)
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(issueID);
        if (operationQueue == null || operationQueue.size() == 0) {
            return false;
        }

        int executingCount = mExecutingOperations.size();
        while (!tryStartingNextOperation(issueID));

        // True only if an operation was actually started; draining a queue of cancelled operations
        // gives false.
        return mExecutingOperations.size() > executingCount;
    }

    private void startOperation(final Operation operation)
    {
        mOperationsBackgroundQueue.post(() -> {
            try {
                // Checked again here because the operation may be cancelled between being dequeued
                // and running on this thread.
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (Exception exception) {
                Log.error("Operation failed", exception);
            }

            mInternalQueue.post(() -> {
                // Removal and the next start happen on the internal thread, the only thread that
                // changes mExecutingOperations.
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }

    private boolean tryStartingNextOperation(String issueID)
    {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationQueue = mOperationPriorityQueues.get(issueID);
        if (operationQueue != null && operationQueue.size() != 0) {
            Operation operation = operationQueue.get(0);
            // The head is taken off whether or not it runs, and an emptied queue is removed from
            // the map in both cases.
            operationQueue.remove(0);
            if (operation.isCancelled()) {
                if (operationQueue.size() == 0) {
                    mOperationPriorityQueues.remove(issueID);
                }
                return false;
            }

            mExecutingOperations.add(operation);
            if (operationQueue.size() == 0) {
                mOperationPriorityQueues.remove(issueID);
            }

            startOperation(operation);
        }
        // Also true when the queue is missing or empty, which ends the caller's loop.
        return true;
    }

    /**
     * The private constructor means only code nested in RuleEngine, such as the anonymous priority
     * functions above, can subclass this.
     */
    public abstract static class Function<T> {
        private Function() {}

        public abstract T function(T value);
    }
}
