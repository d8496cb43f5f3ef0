/*
 * Holds four captured values and implements two separate callbacks over them: getDownload builds a
 * file download through Fetch.createFileDownload, and subscribe forwards to FetchAllPurchases with
 * a billing client and Gson. The constructor used decides which callback can run, because each
 * callback casts f$0 and f$2 back to the types its own constructor stored.
 */
package fi.selbenix.common.richiefetch;

import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;

import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final /* synthetic */ class Fetch$$ExternalSyntheticLambda4 implements ManifestFileDownload.DownloadFactory, SingleOnSubscribe {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ Object f$2;

    /**
     * Billing variant: f$2 holds Gson, so calling getDownload on it would throw
     * ClassCastException.
     */
    public /* synthetic */ Fetch$$ExternalSyntheticLambda4(BillingClient billingClient, String str, Gson gson, boolean z) {
        this.f$0 = billingClient;
        this.f$1 = str;
        this.f$3 = z;
        this.f$2 = gson;
    }

    /**
     * Download variant: f$2 holds the destination path string, which getDownload passes to
     * createFileDownload.
     */
    public /* synthetic */ Fetch$$ExternalSyntheticLambda4(IFileDownloadFactory iFileDownloadFactory, String str, String str2, boolean z) {
        this.f$0 = iFileDownloadFactory;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = z;
    }

    @Override // fi.selbenix.common.richiefetch.download.ManifestFileDownload.DownloadFactory
    public final IFileDownload getDownload() {
        String str = (String) this.f$2;
        boolean z = this.f$3;
        return Fetch.createFileDownload((IFileDownloadFactory) this.f$0, this.f$1, str, z);
    }

    @Override // io.reactivex.SingleOnSubscribe
    public final void subscribe(SingleEmitter singleEmitter) {
        boolean z = this.f$3;
        Gson gson = (Gson) this.f$2;
        FetchAllPurchases.$r8$lambda$dnYBlk9Ow4LNlwDwmfcuIgnUNqg((BillingClient) this.f$0, this.f$1, z, gson, singleEmitter);
    }
}
