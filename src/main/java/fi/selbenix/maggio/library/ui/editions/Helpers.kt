/*
 * Helpers that size and fill an edition's cover in a grid item and show download progress. Both
 * cover functions derive the cover height from the item root's current width and the edition's
 * cover aspect ratio. They then ask the cover provider for a bitmap of that size. They return the
 * provider's Cancelable, which the caller can hold to stop the pending load. The RecyclerView
 * extension passes a download update to the visible EditionViewHolder for that edition, and the
 * progress view shrinks as the download advances.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider,
): Cancelable? {
    val coverWidth = binding.root.width
    // Integer math keeps the cover's aspect ratio. For example, a 600x800 cover in a 300 px wide
    // item gets 800*300/600 = 400 px of height.
    val coverHeight = (edition.coverSize.height * coverWidth) / edition.coverSize.width

    val coverView = binding.mImage
    coverView.layoutParams = FrameLayout.LayoutParams(coverWidth, coverHeight)

    val selectOverlayView = binding.mSelectedIssueOverlay
    // The overlay gets the same size as the image, so the selection highlight covers exactly the
    // cover.
    selectOverlayView.layoutParams = FrameLayout.LayoutParams(coverWidth, coverHeight)

    val coverSize = IntSize(coverWidth, coverHeight)

    return coverProvider.coverBitmapForEdition(edition, coverSize) { bitmap, _ ->
        coverView.setImageBitmap(bitmap)
    }
}

fun configureCoverWithoutResizing(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider,
): Cancelable? {
    val coverWidth = binding.root.width
    // Same height math as configureCover, but the existing layout params of the image are kept.
    val coverHeight = (edition.coverSize.height * coverWidth) / edition.coverSize.width

    val coverView = binding.mImage
    val coverSize = IntSize(coverWidth, coverHeight)

    return coverProvider.coverBitmapForEdition(edition, coverSize) { bitmap, _ ->
        coverView.setImageBitmap(bitmap)
    }
}

fun RecyclerView.updateDownloadInformation(info: EditionDownloadInformation) {
    // Any other layout manager is ignored.
    val layoutManager = layoutManager as? GridLayoutManager ?: return
    val firstPosition = layoutManager.findFirstVisibleItemPosition()
    val lastPosition = layoutManager.findLastVisibleItemPosition()

    for (i in firstPosition..lastPosition) {
        val viewHolder = findViewHolderForAdapterPosition(i)
        // Only visible rows are checked. The loop stops at the first holder whose edition id
        // matches.
        if (viewHolder is EditionViewHolder && viewHolder.edition?.id == info.edition.id) {
            viewHolder.updateDownloadInformation(info)
            break
        }
    }
}

fun updateDownloadProgressView(
    cover: View,
    loadingProgressView: View,
    downloadInformation: EditionDownloadInformation,
) {
    if (downloadInformation.state == EditionDownloadState.DOWNLOADING) {
        loadingProgressView.visibility = View.VISIBLE
    } else {
        loadingProgressView.visibility = View.GONE
    }

    var progress = downloadInformation.progress.let {
        // Negative progress is treated as zero.
        if (it < 0) 0f else it
    }

    val current = loadingProgressView.layoutParams
    // The view covers the part not yet downloaded. For example, a 200 px cover at 0.25 progress
    // gives 200 - 50 = 150 px.
    val newWidth = cover.width - (cover.width * progress).toInt()
    // Layout is requested only when the width changes. Height is updated only then too.
    if (newWidth != current.width) {
        with(current) {
            width = newWidth
            height = cover.height
        }
        loadingProgressView.requestLayout()
    }
}
