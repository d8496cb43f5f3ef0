package fi.selbenix.editions

/**
 * Hands out a list of editions one page at a time.
 */
public interface Paginator {
    /**
     * Each call delivers the following page; failures arrive as a failed Result.
     */
    public fun next(callback: (Result<Page>) -> Unit)
}
