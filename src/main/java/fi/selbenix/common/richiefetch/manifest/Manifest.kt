package fi.selbenix.common.richiefetch.manifest

/** The files of a download: where each goes, where it comes from, and its content's id and size. */
class Manifest(val files: List<ManifestFile>)

/**
 * @param hashId the id of the file's content, which names it in the download folders
 * @param size the size in bytes, -1 when the manifest gives none
 */
class ManifestFile(val relativePath: String, val remoteUrl: String, val hashId: String, val size: Long)
