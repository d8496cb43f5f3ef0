/*
 * Binds one grid cell for an edition. Cover loading and the title are set in a callback posted to
 * the root view, download progress is drawn over the cover, and cover taps are emitted into a
 * shared flow from the main scope. The edition field lets posted work detect that the cell has
 * been reused. Recycle clears that field, cancels any cover load, and blanks the image and
 * progress views.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
) : RecyclerView.ViewHolder(binding.root) {
    /**
     * Handle of the cover load in flight, cancelled before a new load starts and on recycle so an
     * earlier edition's load is stopped.
     */
    private var loadCoverCancelable: Cancelable? = null
    var edition: Edition? = null

    fun bind(edition: Edition, information: EditionDownloadInformation?) {
        this.edition = edition
        // Deferred until the root is laid out; the posted work is skipped if the holder was
        // recycled or rebound before it executes.
        binding.root.post {
            if (this.edition !== edition) return@post
            loadCoverCancelable?.cancel()
            loadCoverCancelable = configureCover(edition, binding, coverProvider).apply {
                binding.mName.text = edition.title
            }
            binding.root.requestLayout()

            information?.let { updateDownloadInformation(it) }
        }

        // Each bind replaces the listener, which emits the edition captured by this bind rather
        // than reading the field.
        binding.mImage.setOnClickListener {
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    fun recycle() {
        edition = null
        loadCoverCancelable?.cancel()
        binding.run {
            mImage.setImageBitmap(null)
            mIssueLoadingProgress.visibility = View.GONE
        }
    }

    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, downloadInformation)
    }
}
