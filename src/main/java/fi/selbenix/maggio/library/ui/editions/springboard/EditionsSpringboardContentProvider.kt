package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
) {
    /**
     * With no replay, content emitted before a collector subscribes is not delivered to it; a
     * later subscriber waits for the next update.
     */
    private val contentMutableFlow = MutableSharedFlow<SpringboardContent>()
    val contentFlow: SharedFlow<SpringboardContent> = contentMutableFlow.asSharedFlow()

    private var updateJob: Job? = null

    init {
        editionsStandalone.updateFlow
            .onEach { updateContent() }
            .launchIn(scope)
    }

    /**
     * Each update runs in its own coroutine on scope, so the onEach collector in init returns
     * without waiting for the fetches to finish. A new update cancels the one before it and waits
     * for it to end, so older content is never emitted after newer.
     */
    private suspend fun updateContent() {
        val previous = updateJob
        updateJob = scope.launch {
            previous?.cancelAndJoin()
            // Products with no latest edition are dropped, so the list keeps productTags order but
            // can be shorter.
            val latestEditions = productTags.mapNotNull { latestEditionForProduct(it) }
            // Without editorial config the editorial section is null rather than empty.
            val editorialProducts = editorialProductsConfig?.run {
                EditorialProductsContent(title, titleColor, editionsForProducts(products))
            }
            ensureActive()
            contentMutableFlow.emit(SpringboardContent(latestEditions, editorialProducts))
        }
    }

    private suspend fun latestEditionForProduct(product: String) = suspendCoroutine<Edition?> { continuation ->
        runCatching {
            // A batch size of 1 fetches just the newest edition of the product.
            editionsStandalone.editions.editionProvider?.editions(listOf(product), batchSize = 1)
                ?.let { paginator ->
                    paginator.next {
                        continuation.resume(it.getOrNull()?.editions?.firstOrNull())
                    }
                }
        }.onFailure {
            Log.warn(it)
        }.getOrNull() ?: continuation.resume(null) // no provider, no paginator or the request failed
    }

    private suspend fun editionsForProducts(products: List<String>) = suspendCoroutine<List<Edition>> { continuation ->
        runCatching {
            // Only the first page from the paginator is used.
            editionsStandalone.editions.editionProvider?.editions(products)?.let { paginator ->
                paginator.next {
                    continuation.resume(it.getOrNull()?.editions ?: emptyList())
                }
            }
        }.onFailure {
            Log.warn(it)
        }.getOrNull() ?: continuation.resume(emptyList()) // no provider, no paginator or the request failed
    }
}
