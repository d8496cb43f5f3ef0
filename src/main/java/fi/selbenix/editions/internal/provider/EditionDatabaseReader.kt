/*
 * Turns one row of an issue query cursor into an `Edition`, or null when the publication date
 * parse yields null. Issue fields are read at `IssueColumn` indexes. When `issuesExtTableExists`,
 * the featured-until date is read from extension columns that sit after all issue columns. Cover
 * size and URL are parsed from a JSON column, and the product tag is qualified with the
 * organization tag when the two differ.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONObject

data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean
) {
    fun readEdition(cursor: Cursor): Edition? {
        val uuid = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        // A null parse result drops the whole row rather than building an edition without a date.
        val publicationDate = dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index))
            ?: return null
        val name = cursor.getString(IssueColumn.NAME.index)
        val description = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val productName = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val organizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        var productTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)

        // A positive number or the text "true" in any letter case both mark the issue as free, so
        // either stored form is accepted.
        val isAvailableFree =
            cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0 ||
                cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase() == "true"

        val masterCoverJson = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)
        var featuredUntilDate: Date? = null
        if (issuesExtTableExists) {
            // Extension columns follow the issue columns in the joined row
            val baseOffset = IssueColumn.entries.size
            // Extension indexes are shifted past the issue columns; for example, with 14 issue
            // columns and a `FEATURED_UNTIL` index of 1, column 15 is read. A null column leaves
            // `featuredUntilDate` null.
            val featuredUntil = if (cursor.isNull(baseOffset + IssueExtColumn.FEATURED_UNTIL.index)) null
            else cursor.getString(baseOffset + IssueExtColumn.FEATURED_UNTIL.index)
            if (featuredUntil != null) {
                featuredUntilDate = dateFormat.parse(featuredUntil)
            }
        }

        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The master cover JSON must hold width, height and url; a missing key throws from
        // `JSONObject` and is not caught here.
        val coverObj = JSONObject(masterCoverJson)
        val cover = IntSize(
            width = coverObj.getInt("width"),
            height = coverObj.getInt("height")
        )
        val masterCoverUrl = coverObj.getString("url")

        // For example, organization "news" with product "daily" becomes "news/daily", while equal
        // tags are kept as they are.
        if (productTag != organizationTag) {
            productTag = "$organizationTag/$productTag"
        }

        return Edition(
            id = uuid,
            coverSize = cover,
            title = name,
            description = description,
            date = publicationDate,
            featuredUntil = featuredUntilDate,
            isFree = isAvailableFree,
            productTag = productTag,
            productName = productName,
            coverUrl = masterCoverUrl,
            metadataVersion = metadataVersion,
            packageVersion = packageVersion
        )
    }
}
