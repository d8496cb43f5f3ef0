/*
 * Holds one edition's metadata, with its organization tag derived from the product tag.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

public data class Edition(
    public val id: UUID,
    public val coverSize: IntSize,
    public val title: String,
    public val description: String?,
    public val date: Date,
    public val featuredUntil: Date?,
    public val isFree: Boolean,
    public val productTag: String,
    public val productName: String,
    internal val coverUrl: String,
    internal val metadataVersion: Int,
    internal val packageVersion: Int,
) {
    /**
     * Takes the text before the first slash, so "news/daily" gives "news"; a tag with no slash is
     * returned whole.
     */
    public val organizationTag: String =
        productTag.split("/")[0]
}
