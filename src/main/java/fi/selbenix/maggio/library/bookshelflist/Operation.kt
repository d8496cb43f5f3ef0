package fi.selbenix.maggio.library.bookshelflist

/**
 * An operation of the list API: adding an item with its properties, deleting one, or fetching
 * the whole list.
 */
sealed class Operation {
    data class Add(val list: String, val item: String, val body: Map<String, *>) : Operation()

    data class Delete(val list: String, val item: String) : Operation()

    /**
     * Carries no list or item, so one instance serves every fetch.
     */
    object GetAll : Operation()
}
