package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Source of edition listings, single edition details and per-organization edition counts; results
 * arrive through callbacks.
 */
public interface EditionProvider {

    /**
     * Creates a new paginator for editions. The returned paginator should be immediately
     * triggered by calling its `next` method for the fetch to start.
     *
     * @param tags optional product tags the editions have to be part of
     * @param from optional start boundary for edition's publishing date
     * @param to optional end boundary for edition's publishing date
     * @param batchSize optional maximum number of editions to be included per page
     * @return paginator for editions
     */
    public fun editions(tags: List<String>? = null, from: Date? = null, to: Date? = null, batchSize: Int? = null): Paginator

    /**
     * Fetch details for one single edition.
     *
     * @param id ID of the edition
     * @param callback callback, that will receive edition when ready
     */
    public fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Fetch amount of available editions for organizations and products.
     *
     * Response structure:
     *   { '<organization tag>':
     *     { '<product tag>': 42,
     *       ... },
     *     ... }
     *
     * @param tags optional product tags to filter entries included in the response
     * @param callback callback, that will receive the response when ready
     */
    public fun editionCounts(tags: List<String>? = null, callback: (Map<String, Map<String, Int>>) -> Unit)

}
