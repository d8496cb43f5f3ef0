package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/**
 * An operation paired with an id; equality and hashing use the id only.
 */
data class IdentifiableOperation(val operation: Operation, val id: UUID) {
    /**
     * Two wrappers of different operations with the same id are equal, so sets and maps
     * deduplicate by id alone.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is IdentifiableOperation) {
            other.id == id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
