/*
 * Downloads an edition from a local HttpServer and checks the whole load. LibraryIssue fetches the
 * XML metadata and the encrypted archive, decrypts it with the DataProcessor its LoadDelegate
 * returns, unpacks the tar into the content folder and reports its stages in order. The archive is
 * a one-entry tar, encrypted with AES/CBC without padding. At the end, a fresh LibraryIssue on the
 * same directory reads the stored metadata and must be ready for presentation.
 */
package fi.selbenix.maggio.reader

import android.Manifest
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor
import fi.selbenix.maggio.reader.loading.DataProcessor
import fi.selbenix.maggio.reader.util.StringUtils
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class LibraryIssueDownloadTest {
    @get:Rule val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each of the four values is 32 hex digits, so 16 bytes, which is the size of an AES-128 key
     * and of a CBC IV.
     */
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "0f0e0d0c0b0a09080706050403020100"
    private val dataKeyHex = "f0e0d0c0b0a090807060504030201000"
    private val keyIvHex = "11111111111111112222222222222222"

    /**
     * NoPadding only accepts input whose length is a multiple of 16 bytes. A tar stream is padded
     * to whole 512-byte blocks, so the archive qualifies.
     */
    private fun aes(keyHex: String, ivHex: String, bytes: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(StringUtils.hexStringToByteArray(keyHex), "AES"), IvParameterSpec(StringUtils.hexStringToByteArray(ivHex)))
        }.doFinal(bytes)

    /**
     * Built once per test instance: a tar holding one entry, pages/1.png, with a short text as its
     * content, then encrypted with keyHex and ivHex.
     */
    private val archive: ByteArray = ByteArrayOutputStream().also { tar ->
        TarArchiveOutputStream(tar).use { out ->
            val page = "page image".toByteArray()
            // The entry size must be set before writing, because the tar stream refuses more bytes
            // than the declared size.
            out.putArchiveEntry(TarArchiveEntry("pages/1.png").apply { size = page.size.toLong() })
            out.write(page)
            out.closeArchiveEntry()
        }
    }.toByteArray().let { aes(keyHex, ivHex, it) }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Metadata for a single-page edition whose preview path matches the entry inside the
        // archive.
        createContext("/issue.xml") { exchange ->
            val xml = """<issue guid="ed-2" use_spreads="0" maximum_zoom_factor="1" metadata_version="1" package_version="1">
                <prerenderportraitsize_unzoomed/><items><item><title>Cover</title><page><guid>p1</guid>
                <verticalpage width="300" height="400"><ppreview>file://pages/1.png</ppreview></verticalpage></page></item></items></issue>""".toByteArray()
            exchange.sendResponseHeaders(200, xml.size.toLong())
            // use closes the response body, which completes the exchange.
            exchange.responseBody.use { it.write(xml) }
        }
        createContext("/archive") { exchange ->
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.use { it.write(archive) }
        }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        Maggio.invalidateInstance()
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun anEditionIsDownloadedDecryptedUnpackedAndPrepared() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Maggio.configureInstance(AdManager.create(app, "reader"), AndroidVersionUtils.display(app), app)
        val dir = folder.newFolder("ed-2")
        // A LibraryIssue created on an empty folder, which must report below that a download can
        // start.
        val libraryIssue = Maggio.getInstance().createLibraryIssue("ed-2", dir)
        val events = mutableListOf<String>()
        libraryIssue.setLoadDelegate(object : LibraryIssue.LoadDelegate {
            // The content key comes wrapped with the data key, as the editions' download info gives it.
            override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, taskFinished: Boolean): DataProcessor =
                CryptorDataProcessor.newAESNoPaddingDecryptor(ivHex, StringUtils.byteArrayToHexString(
                    StringUtils.decryptBytes(aes(dataKeyHex, keyIvHex, StringUtils.hexStringToByteArray(keyHex)), dataKeyHex, keyIvHex)))
            override fun libraryIssueDownloadCompleted(libraryIssue: LibraryIssue) { events.add("downloaded") }
            override fun libraryIssueDownloadProgressed(libraryIssue: LibraryIssue, bytesDownloadedSoFar: Long, bytesTotalSizeExpected: Long) {}
            override fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue) { events.add("processed") }
            override fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, e: Exception?) { events.add("failed: $e") }
            override fun libraryIssueReadyForPresentationPreparation(libraryIssue: LibraryIssue) { events.add("ready") }
            override fun libraryIssueResumedDownload(libraryIssue: LibraryIssue) {}
            override fun libraryIssueStartedDownload(libraryIssue: LibraryIssue) { events.add("started") }
        })
        assertTrue(libraryIssue.isDownloadStartable())

        val base = "http://127.0.0.1:${server.address.port}"
        // The two 1s match metadata_version and package_version in the served XML.
        libraryIssue.startDownload(URL("$base/archive"), URL("$base/issue.xml"), 1, 1, "phone", true)
        // Stops on ready or on any failure, so a failed load shows its exception text in the next
        // assertion instead of ending in a timeout.
        idleUntil { "ready" in events || events.any { it.startsWith("failed") } }

        // Progress and resume callbacks record nothing, so the list holds only the stage events,
        // in order. A failure would appear as a "failed: …" entry.
        assertEquals(listOf("started", "downloaded", "processed", "ready"), events)
        // After decryption and unpacking, the tar entry lands under content/ with its original
        // bytes.
        assertEquals("page image", File(dir, "content/pages/1.png").readText())
        val reloaded = Maggio.getInstance().createLibraryIssue("ed-2", dir)
        // The reloaded issue reads its metadata from the directory the download filled.
        reloaded.loadMetadata()
        assertTrue(reloaded.isReadyToBePreparedForPresentation())
    }
}
