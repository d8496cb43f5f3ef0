/*
 * Identifies a springboard tab by an identifier and product tags, implementing Serializable with
 * hand-written equality.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        // Uses contentHashCode so that tabs equal under equals, such as two with the same
        // identifier and tag contents, also get equal hashes.
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
