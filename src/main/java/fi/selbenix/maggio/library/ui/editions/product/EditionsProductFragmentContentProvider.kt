/*
 * Builds an EditionsProductModel for the given product tags and publishes it on a replaying shared
 * flow. Each emission of the editions update flow starts a full load: the newest edition, then
 * empty month sections back to the oldest edition. Expanding a section queries its editions and
 * emits an Expanded update, unless a full load finished in the meantime.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * Publishes the product's editions: the newest one, and the older ones in monthly sections that are
 * filled as they are expanded. Reloads whenever the editions feed is updated.
 */
class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * One replayed value lets a late collector get the current model.
     */
    private val contentMutableFlow = MutableSharedFlow<EditionsProductModelUpdate>(replay = 1)
    val contentFlow: SharedFlow<EditionsProductModelUpdate> = contentMutableFlow.asSharedFlow()

    private var model: EditionsProductModel? = null
    /**
     * Bumped at the end of every load; fill compares it before and after its query.
     */
    private var loads = 0

    init {
        editionsStandalone.updateFlow
            // A read that the next update cuts short (it closes the catalogue) leaves the content as it is; that update reloads it.
            .onEach { runCatching { load() }.onFailure { Log.warn(it) } }
            .launchIn(lifecycleScope)
    }

    private suspend fun load() {
        val editionProvider = editionsStandalone.editions.editionProvider
        // The first edition of a one-item first page is taken as the latest; null with no provider
        // or no editions.
        val latest = editionProvider?.editions(productTags, batchSize = 1)?.nextAsync()?.editions?.firstOrNull()
        // The last edition of the full list up to the latest's date is taken as the oldest.
        val oldest = latest?.let { editionProvider.editions(productTags, to = it.date).allAsync().lastOrNull() }
        val sections = mutableListOf<EditionsSection>()
        if (oldest != null) {
            val month = Calendar.getInstance(localeContext.locale).apply {
                time = latest.date
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val titleFormat = SimpleDateFormat("LLLL yyyy", localeContext.locale)
            var to: Date = latest.date
            // Each pass adds a month from its first instant to the previous section's start, the
            // first section ending at the latest edition's date. Latest on the 14th and oldest on
            // the 20th two months earlier gives three sections; a single edition gives none.
            while (to > oldest.date) {
                val from = month.time
                sections += EditionsSection(titleFormat.format(from), from, to, emptyList())
                to = from
                month.add(Calendar.MONTH, -1)
            }
        }
        val newModel = latest?.let { EditionsProductModel(it, sections) }
        // Bumped just before the model is swapped, so a fill that started earlier sees the change
        // and drops its result.
        loads++
        model = newModel
        contentMutableFlow.emit(EditionsProductModelUpdate.New(newModel))
    }

    private suspend fun fill(section: EditionsSection) {
        // Nothing to expand before the first load has produced a model.
        if (model == null) return
        val loadsAtStart = loads
        val editions = editionsStandalone.editions.editionProvider
            ?.editions(productTags, from = section.from, to = section.to)?.allAsync()
            .orEmpty()
        if (loads != loadsAtStart) return
        val current = model ?: return
        val updated = current.copy(sections = current.sections.map {
            if (it.from == section.from) it.copy(editions = editions) else it
        })
        model = updated
        contentMutableFlow.emit(EditionsProductModelUpdate.Expanded(updated))
    }

    fun updateWithExpandedSection(section: EditionsSection): Job =
        lifecycleScope.launch { fill(section) }

    /**
     * Fills the section that holds the edition, or gives null when the edition is in none of them.
     */
    suspend fun updateWithSectionContainingEdition(editionId: UUID): Job? {
        val edition = editionsStandalone.editions.editionProvider?.editionAsync(editionId) ?: return null
        // The first section ends at the latest edition's date, exclusive, so the latest edition
        // itself finds no section.
        val section = model?.sections?.firstOrNull { edition.date >= it.from && edition.date < it.to } ?: return null
        return updateWithExpandedSection(section)
    }

    private suspend fun fi.selbenix.editions.Paginator.allAsync(): List<Edition> {
        val editions = mutableListOf<Edition>()
        // Reads pages until one comes back empty.
        do {
            val page = nextAsync().editions
            editions += page
        } while (page.isNotEmpty())
        return editions
    }
}
