package fi.selbenix.common.extensions

import android.net.Uri

/**
 * If the string is not null or blank, passes it to [block] and returns it; otherwise returns null.
 */
public inline fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    // A null or blank receiver skips block entirely, and block runs only for a usable value.
    if (this.isNullOrBlank()) return null
    block(this)
    return this
}

/**
 * Returns the string, or null if it is null or blank.
 */
public fun String?.ifNotNullOrBlank(): String? {
    return ifNotNullOrBlank {}
}

/**
 * Percent encodes [String] so it can be safely attached to e.g. URLs. The method leaves certain
 * characters out of the encoded string and unlike the name suggests, the set of these characters is
 * a bit wider than what normally is allowed in URL queries.
 */
public fun String?.encodeUrlQueryAllowed(): String? {
    // The second argument lists characters left unencoded; everything else, including spaces, is
    // percent-encoded.
    return Uri.encode(
        this,
        "!\$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~"
    )
}

/**
 * Returns prefix of length [at] of [String].
 *
 * If [at] is greater than the length of [String], will return entire [String].
 */
public fun String.prefix(at: Int): String {
    // A negative at makes substring throw instead of returning an empty string.
    return if (at <= length) {
        substring(0, at)
    }
    else {
        this
    }
}

/**
 * Returns suffix of length [at] of [String].
 *
 * If [at] is greater than the length of [String], will return entire [String].
 */
public fun String.suffix(at: Int): String {
    return if (at <= length) {
        // For "abcdef" with at = 2, this takes the range 4 until 6, giving "ef".
        substring(length - at, length)
    }
    else {
        this
    }
}
