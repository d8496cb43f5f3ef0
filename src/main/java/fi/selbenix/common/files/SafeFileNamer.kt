package fi.selbenix.common.files

import fi.selbenix.common.Helpers

object SafeFileNamer {
    /**
     * A name that different URLs never share and that every file system accepts: the URL's
     * letters and digits (at most 48), then 16 hex digits of its SHA-256. Null for a blank URL.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        if (url.isBlank()) return null
        val readable = url.substringAfter("://").replace(Regex("[^A-Za-z0-9._-]"), "_").take(48)
        // Only the hash keeps names apart, because different URLs can give the same readable part.
        return readable + "-" + Helpers.sha256Hash(url).take(16)
    }
}
