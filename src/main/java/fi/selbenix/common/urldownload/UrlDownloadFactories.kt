package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

/** Makes plain downloads, with no headers added. */
fun defaultUrlDownloadFactory(): UrlDownloadFactory = object : UrlDownloadFactory {
    // Both factories make downloads with default settings, with no headers or timeouts changed.
    override fun downloadToFile(url: URL, file: File) = URLDownload(url, file)

    override fun downloadToMemory(url: URL) = URLDownload(url)
}

/**
 * SHA-256 hashes of the pinned certificates' public keys. The keys are not part of this code
 * base, so no pin is added.
 */
internal fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> = emptySet()

internal fun File.ensureDirExists() {
    // mkdirs also creates missing parent folders; nothing is done when the folder already exists.
    if (!isDirectory) mkdirs()
}
