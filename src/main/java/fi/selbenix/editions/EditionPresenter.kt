/*
 * The contract for downloading an edition with progress reporting and for opening it, either as an
 * Intent passed to a callback or by starting it from a Context.
 */
package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Downloads editions and opens downloaded ones in the reader.
 */
public interface EditionPresenter {
    /**
     * The returned handle cancels the download and may be null.
     */
    public fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable?

    public fun getOpenEditionIntent(edition: Edition, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)

    /**
     * The overloads that take pageIndex name the page to open the edition at.
     */
    public fun getOpenEditionIntent(edition: Edition, pageIndex: Int, onIntentReady: (intent: Intent?, error: OpenError?) -> Unit)

    public fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    public fun openEdition(edition: Edition, context: Context, pageIndex: Int, onFinishedOpening: (OpenError?) -> Unit)
}
