package fi.selbenix.editions.internal.provider

/**
 * Columns of the optional issues_ext table, selected after the issue columns.
 */
internal enum class IssueExtColumn(val dbName: String) {
    FEATURED_UNTIL("featured_until");

    /**
     * Zero-based within this enum only, not within the full row.
     */
    val index: Int get() = ordinal

    val innerQueryName: String get() = "issues_ext.$dbName AS $dbName"

    companion object {
        val orderedCases: List<IssueExtColumn> get() = entries
    }
}
