/*
 * Maps each issue column to its SQL name and select fragment. A column's index is its ordinal, so
 * the enum order must match the select order.
 */
package fi.selbenix.editions.internal.provider

/**
 * Columns of an organization's issues table, in the order the queries select them.
 */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    PUBLISHED_AT("published_at"),
    NAME("name"),
    ISSUE_DESCRIPTION("description"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PRODUCT_TAG("product_tag"),
    IS_AVAILABLE_FREE("is_available_free"),
    MASTER_COVER_JSON("master_cover"),
    METADATA_VERSION("metadata_version"),
    PACKAGE_VERSION("package_version");

    /**
     * Reordering or inserting entries shifts these indexes; e.g. NAME is 2.
     */
    val index: Int get() = ordinal

    /**
     * E.g. NAME gives "issues.name AS name".
     */
    val innerQueryName: String get() = "issues.$dbName AS $dbName"

    companion object {
        val orderedCases: List<IssueColumn> get() = entries
    }
}
