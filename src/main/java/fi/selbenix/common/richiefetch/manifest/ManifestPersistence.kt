package fi.selbenix.common.richiefetch.manifest

import fi.selbenix.common.files.AtomicFileDataStore
import java.io.File
import org.json.JSONObject

/**
 * Stores a downloaded manifest together with the folder URL that its relative file URLs resolve
 * against.
 */
object ManifestPersistence {
    @JvmStatic
    fun writeManifestData(data: String, assetPath: String, path: String): Boolean {
        // The manifest is kept as a raw string beside its asset path, because its relative URLs
        // cannot be resolved without that path.
        val stored = JSONObject().put("asset_path", assetPath).put("manifest", data)
        return AtomicFileDataStore(File(path)).write(stored.toString().toByteArray())
    }

    /** Null when nothing readable is stored at [path]. */
    @JvmStatic
    fun parseManifestFromPath(path: String): Manifest? {
        val bytes = AtomicFileDataStore(File(path)).read() ?: return null
        // Corrupt stored JSON gives null, the same as a missing file.
        val stored = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: return null
        return ManifestParser.parseManifest(stored.optString("manifest"), stored.optString("asset_path"))
    }
}
