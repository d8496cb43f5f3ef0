package fi.selbenix.maggio.library.bookshelflist

/**
 * Storage of the list API's raw response; read gives null when nothing is stored.
 */
interface ListAPICachePersistence {
    fun save(data: String)
    /**
     * After this, read gives null until the next save.
     */
    fun delete()
    /**
     * Null when nothing has been saved.
     */
    fun read(): String?
}
