package fi.selbenix.common.urldownload

/**
 * Example: the values "a" and "b" flatten to "a, b", and "Café" converts to "Caf?".
 */
object HeaderUtils {
    /** Joins the values of each header with ", ", as one HTTP header line would carry them. */
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> =
        headers.mapValues { (_, values) -> values.joinToString(", ") }

    /** Replaces every character outside printable ASCII with '?', since headers must be ASCII. */
    fun lossyConvertToAscii(value: String): String =
        value.map { if (it in ' '..'~' || it == '\t') it else '?' }.joinToString("")
}
