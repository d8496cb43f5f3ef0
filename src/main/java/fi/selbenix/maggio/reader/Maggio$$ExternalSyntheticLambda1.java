/*
 * Packs up to four captured values and a case number into one Runnable, so a single class can
 * carry several different deferred actions. The constructors differ only in which argument goes
 * into which of f$0 to f$3, and in whether the case number is fixed or passed in. run() switches
 * on $r8$classId and casts the slots back to the types that case expects. Every case except case 1
 * forwards to a static entry point on another class, such as Maggio's background library-issue
 * load. Case 1 instead holds inline logic that passes an event to a transport backend through the
 * scheduler's synchronization guard.
 */
package fi.selbenix.maggio.reader;

import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.CommonIntentLauncher$$ExternalSyntheticLambda0;
import fi.selbenix.editions.Edition;
import fi.selbenix.maggio.library.editions.EditionDownloadInformation;
import fi.selbenix.maggio.library.localnews.LocalNewsEditorPresenter;
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream;
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse;
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsAdapter;

import io.sentry.SentryClient$$ExternalSyntheticLambda1;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

public final /* synthetic */ class Maggio$$ExternalSyntheticLambda1 implements Runnable {
    /**
     * Selects the branch taken in run(). It must match the slot layout used when the object was
     * built, because a mismatch makes the casts in run() throw ClassCastException.
     */
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    /**
     * Fixes the case number to 2 and stores the file in f$2 and the string in f$1, which is the
     * layout case 2 reads.
     */
    public /* synthetic */ Maggio$$ExternalSyntheticLambda1(File file, LocalNewsEditorPresenter presenter, MraidWebViewWrapper wrapper, String str) {
        this.$r8$classId = 2;
        this.f$2 = file;
        this.f$0 = presenter;
        this.f$3 = wrapper;
        this.f$1 = str;
    }

    /**
     * Stores obj2 in f$2 and the string in f$1. Case 4, for example, reads the asset file from
     * f$0, the overlay from f$2, the wrapper from f$3 and the string from f$1.
     */
    public /* synthetic */ Maggio$$ExternalSyntheticLambda1(Object obj, Object obj2, MraidWebViewWrapper wrapper, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$3 = wrapper;
        this.f$1 = str;
    }

    /**
     * Stores the arguments in slot order. Case 1 reads this kind of layout: scheduler in f$0,
     * transport context in f$1, callback in f$2 and event in f$3.
     */
    public /* synthetic */ Maggio$$ExternalSyntheticLambda1(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
        this.f$3 = obj4;
    }

    /**
     * Takes the string first but stores it in f$1, with the other objects in f$0, f$2 and f$3.
     * Case 6 reads exactly that layout.
     */
    public /* synthetic */ Maggio$$ExternalSyntheticLambda1(String str, Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$1 = str;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$3 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any case number outside 0 to 7 goes to the default branch, so every unlisted value runs
        // the downloaded-editions action.
        switch (this.$r8$classId) {
            case 0:
                Maggio.$r8$lambda$2GWeaqBDExHgUhBT_DT7EXVLaOM((Maggio) this.f$0, (String) this.f$1, (File) this.f$2, (Maggio.LibraryIssueAdditionListener) this.f$3);
                return;
            case 1: {
                AutoValue_TransportContext transportContext = (AutoValue_TransportContext) this.f$1;
                CommonIntentLauncher$$ExternalSyntheticLambda0 callback = (CommonIntentLauncher$$ExternalSyntheticLambda0) this.f$2;
                AutoValue_EventInternal event = (AutoValue_EventInternal) this.f$3;
                DefaultScheduler scheduler = (DefaultScheduler) this.f$0;
                Logger logger = DefaultScheduler.LOGGER;
                try {
                    // Looks up the backend by the context's backend name. The result is null when
                    // nothing is registered under that name, and the next branch handles that
                    // case.
                    TransportBackend backend = scheduler.backendRegistry.get(transportContext.backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + transportContext.backendName + "' is not registered";
                        // When the backend is missing, the code only logs a warning; the event is
                        // neither decorated nor stored.
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        callback.getClass();
                    } else {
                        // The backend is cast to CctTransportBackend and decorates the event
                        // before it is stored. Any other backend type raises ClassCastException,
                        // which the catch below turns into a warning.
                        AutoValue_EventInternal decoratedEvent = ((CctTransportBackend) backend).decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        SentryClient$$ExternalSyntheticLambda1 criticalSection = new SentryClient$$ExternalSyntheticLambda1(scheduler,
                                transportContext, decoratedEvent, 1);
                        ((SQLiteEventStore) guard).runCriticalSection(criticalSection);
                        callback.getClass();
                    }
                } catch (Exception e) {
                    // A failure in the lookup, the decoration or the critical section ends as a
                    // logged warning here instead of propagating out of run().
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.getClass();
                }
                return;
            }
            case 2:
                LocalNewsEditorPresenter.$r8$lambda$WAZLo5Fy_dSRy_iqAlp9vfOrMvI((File) this.f$2, (LocalNewsEditorPresenter) this.f$0, (MraidWebViewWrapper) this.f$3, (String) this.f$1);
                return;
            case 3:
                NewsLocalFileResponse.Factory.$r8$lambda$2Ev0n8L63od40ErfAEZmJGPDUZI((String) this.f$1, (BlockingFileInputStream) this.f$0, (ScheduledExecutorService) this.f$2, (Executor) this.f$3);
                return;
            case 4:
                PaywallMeterOverlay.$r8$lambda$M0ku8ad1VFPHCYDthv6V_agWSew((AssetPackHtmlFile) this.f$0, (PaywallMeterOverlay) this.f$2, (MraidWebViewWrapper) this.f$3, (String) this.f$1);
                return;
            case 5:
                PaywallJavascriptInterface.$r8$lambda$FR81U5JXJWa8vXxeBfgQiVZZ8yU((PaywallJavascriptInterface) this.f$0, (String) this.f$1, (String) this.f$2, (String) this.f$3);
                return;
            case 6:
                PurchaseFlowViewPresenter.$r8$lambda$4fWF8PoD7bOKfFz5OeswhNS2Up8((String) this.f$1, (MraidWebViewWrapper) this.f$0, (String) this.f$2, (PurchaseFlowViewPresenter) this.f$3);
                return;
            case 7:
                PurchaseFlowViewPresenter.$r8$lambda$tiQDRIAmLt5dlUr3NG9js8pqD3c((PurchaseFlowViewPresenter) this.f$0, (AssetPackHtmlFile) this.f$2, (MraidWebViewWrapper) this.f$3, (String) this.f$1);
                return;
            default:
                DownloadedEditionsAdapter.EditionViewHolder.$r8$lambda$rw5MuAJo0wIJHJ51C1dH5ECwY_s((Edition) this.f$0, (DownloadedEditionsAdapter.EditionViewHolder) this.f$1, (DownloadedEditionsAdapter) this.f$2, (EditionDownloadInformation) this.f$3);
                return;
        }
    }
}
