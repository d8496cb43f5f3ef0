/*
 * Supplies a flat grid of edition cells, all reported as PRODUCT items so that the spacing
 * decoration places them by row and column. Each SpringboardItemHolder defers cover loading and
 * title setup to a posted block, which is guarded by the edition the holder last bound. recycle
 * clears that edition, so any stale block does nothing. Taps on a cover are emitted through
 * Scopes.main into productTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsSpringboardAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {
    private val layoutInflater = LayoutInflater.from(context)
    internal val mutableProductTappedFlow = MutableSharedFlow<Edition>()
    /**
     * Backed by a shared flow with no replay or buffer, so a tap emitted while no one collects is
     * lost.
     */
    val productTappedFlow: SharedFlow<Edition> = mutableProductTappedFlow.asSharedFlow()

    override fun onBindViewHolder(holder: SpringboardItemHolder, position: Int) = holder.bindEdition(editions[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        return SpringboardItemHolder(MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false))
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun getItemCount(): Int = editions.size

    override fun getItemViewType(position: Int): Int = EditionsSpringboardFragmentViewType.PRODUCT.ordinal

    inner class SpringboardItemHolder(private val binding: MRecyclerGridItemIssueBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Handle for the current cover load; it is cancelled before a new load starts and again
         * when the holder is recycled.
         */
        private var loadCoverCancelable: Cancelable? = null
        private var edition: Edition? = null

        fun bindEdition(edition: Edition) {
            this.edition = edition
            // Deferred with post, so cover loading and the title setup run after the current pass
            // rather than inside onBindViewHolder; the posted work is skipped if the holder was
            // recycled or rebound before it executes.
            binding.root.post {
                if (this.edition !== edition) return@post
                loadCoverCancelable?.cancel()
                loadCoverCancelable = configureCover(edition, binding, coverProvider)

                // With NONE the info area is hidden; recycle makes it visible again, so the next
                // bind starts from the visible state.
                when (springboardConfig.getIssueTitle()) {
                    SpringboardConfig.IssueTitle.PRODUCT -> {
                        binding.mInfoArea.isVisible = true
                        binding.mName.text = edition.productName
                    }
                    SpringboardConfig.IssueTitle.TITLE -> {
                        binding.mInfoArea.isVisible = true
                        binding.mName.text = edition.title
                    }
                    SpringboardConfig.IssueTitle.NONE -> {
                        binding.mInfoArea.isVisible = false
                    }
                    else -> {}
                }

                // Re-layout after the info area has been updated
                binding.root.requestLayout()
            }
            // The listener is set right away rather than in the posted block and captures this
            // bind's edition, so a tap made before the post runs still reports the right edition.
            binding.mImage.setOnClickListener {
                Scopes.main.launch { mutableProductTappedFlow.emit(edition) }
            }
        }

        /**
         * Clearing edition makes any block from bindEdition that is still pending return without
         * touching the reused views.
         */
        fun recycle() {
            edition = null
            loadCoverCancelable?.cancel()
            binding.mImage.setImageBitmap(null)
            binding.mInfoArea.isVisible = true
        }
    }
}
