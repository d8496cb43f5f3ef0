package fi.selbenix.common.richiefetch.manifest

import fi.selbenix.common.files.AtomicFileDataStore
import fi.selbenix.common.files.RelativePathFactory
import java.io.File
import org.json.JSONObject

/**
 * The manifests whose files are on disk and the folder of each. Manifests stored on disk are
 * remembered across starts in [store]; ephemeral ones only while the app runs.
 */
class ManifestRegistry(private val store: AtomicFileDataStore, private val pathFactory: RelativePathFactory) {
    /** Relative manifest path to relative files folder. */
    private val storedManifests = mutableMapOf<String, String>()
    /**
     * Held only in memory and lost when the process ends, unlike storedManifests.
     */
    private val ephemeralManifests = mutableListOf<Pair<Manifest, String>>()

    init {
        // An unreadable or corrupt store leaves the registry empty rather than failing
        // construction.
        store.read()?.let { bytes ->
            runCatching { JSONObject(String(bytes)) }.getOrNull()?.let { json ->
                json.keys().forEach { storedManifests[it] = json.getString(it) }
            }
        }
    }

    @Synchronized
    fun registerManifestFromPath(manifestPath: String, filesFolderPath: String) {
        // Both paths are stored relative through pathFactory and made absolute again on lookup.
        // Registering the same manifest path again replaces its folder.
        storedManifests[pathFactory.relativePath(manifestPath)] = pathFactory.relativePath(filesFolderPath)
        // The whole map is rewritten on every registration.
        store.write(JSONObject(storedManifests as Map<*, *>).toString().toByteArray())
    }

    @Synchronized
    fun registerEphemeralManifest(manifest: Manifest, filesFolderPath: String) {
        ephemeralManifests.add(manifest to filesFolderPath)
    }

    /** Where files with the content [hashId] may already be, by the registered manifests. */
    @Synchronized
    fun pathsForHashId(hashId: String): List<String> {
        // Every stored manifest is read from disk again on each lookup. Manifests that no longer
        // parse are skipped.
        val stored = storedManifests.mapNotNull { (manifestPath, folder) ->
            ManifestPersistence.parseManifestFromPath(pathFactory.absolutePath(manifestPath))?.let { it to pathFactory.absolutePath(folder) }
        }
        return (stored + ephemeralManifests).flatMap { (manifest, folder) ->
            manifest.files.filter { it.hashId == hashId }.map { File(folder, it.relativePath).absolutePath }
        }
    }
}
