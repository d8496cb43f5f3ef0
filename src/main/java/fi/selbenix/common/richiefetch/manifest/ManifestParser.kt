package fi.selbenix.common.richiefetch.manifest

import fi.selbenix.common.Log
import java.io.File
import java.net.URL
import org.json.JSONObject

object ManifestParser {
    private val safeHashId = Regex("[A-Za-z0-9._-]+")

    /**
     * Reads a manifest of the form
     * `{"files": [{"path": "css/app.css", "hash": "3f2a9c", "size": 1234, "url": "https://..."}]}`.
     * "size" and "url" may be left out; a file's URL defaults to its path, and a relative URL is
     * resolved against [assetPath], the folder of the manifest's own URL.
     *
     * @return null when the data is not such a manifest, when a hash is not a plain file name, or
     * when a path leads out of the files folder
     */
    @JvmStatic
    fun parseManifest(data: String, assetPath: String): Manifest? = try {
        // A missing key, a malformed URL or a failed require throws, and that rejects the whole
        // manifest, not just the one file.
        val files = JSONObject(data).getJSONArray("files")
        Manifest((0 until files.length()).map { index ->
            val file = files.getJSONObject(index)
            val path = file.getString("path")
            // Normalizing under a "files" root removes "../" steps. For example, "a/../../b"
            // becomes "b", which lies outside "files" and fails the check.
            require(File("files", path).normalize().startsWith("files")) { "Invalid path: $path" }
            val hashId = file.getString("hash")
            // The hash names a file in the download folders, so "." and ".." are refused even
            // though they match the pattern.
            require(hashId.matches(safeHashId) && hashId != "." && hashId != "..") { "Invalid hash: $hashId" }
            ManifestFile(
                relativePath = path,
                remoteUrl = URL(URL(assetPath), file.optString("url").ifEmpty { path }).toString(),
                hashId = hashId,
                size = file.optLong("size", -1),
            )
        })
    } catch (e: Exception) {
        Log.warn(e)
        null
    }
}
