/*
 * Wraps the callback-based edition, count and paging calls in suspend functions that suspend the
 * caller until the callback delivers a result.
 */
package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("FunctionName")
public suspend inline fun EditionProvider.editionAsync(id: UUID): Edition? =
    suspendCoroutine { continuation ->
        edition(id) { value ->
            continuation.resume(value)
        }
    }

@Suppress("FunctionName")
public suspend inline fun EditionProvider.editionCountsAsync(tags: List<String>? = null): Map<String, Map<String, Int>> =
    suspendCoroutine { continuation ->
        editionCounts(tags) { counts: Map<String, Map<String, Int>> ->
            continuation.resume(counts)
        }
    }

/**
 * The callback's Result goes straight to resumeWith, so a failed page throws in the caller. Each
 * callback must fire exactly once, because a second resume throws IllegalStateException.
 */
@Suppress("FunctionName")
public suspend inline fun Paginator.nextAsync(): Page =
    suspendCoroutine { continuation ->
        this.next { value ->
            continuation.resumeWith(value)
        }
    }
