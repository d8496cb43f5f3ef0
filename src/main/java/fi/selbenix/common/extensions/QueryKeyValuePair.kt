package fi.selbenix.common.extensions

/**
 * Represents query "key=value" pairs.
 * A key can be without a value, in which case the value is null
 */
data class QueryKeyValuePair(val key: String, val value: String?)
