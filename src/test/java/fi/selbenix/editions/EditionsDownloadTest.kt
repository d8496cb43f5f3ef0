/*
 * Runs an edition from catalogue to deletion against a loopback server that serves a SQLite
 * catalogue, token-gated issue metadata, an issue XML and an AES-CBC encrypted tar of one page. A
 * stored app config points Editions at that server, and a token provider supplies the token that
 * the metadata route expects. The steps depend on one another in order: initialize, update the
 * feed, look up the edition, download it twice at once, open it, then delete it. Each asynchronous
 * call goes through await, which runs the Robolectric main looper until the callback fires.
 */
package fi.selbenix.editions

import android.Manifest
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.util.StringUtils
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class EditionsDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * nameUUIDFromBytes is deterministic, so the same id ties together the catalogue row, the XML
     * guid and the download folder on every run.
     */
    private val id = UUID.nameUUIDFromBytes("daily".toByteArray())
    /**
     * The hex key and IV both encrypt the archive here and are served in the metadata as "key" and
     * "source_iv", so that the download can decrypt it.
     */
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "0f0e0d0c0b0a09080706050403020100"

    private val archive: ByteArray = ByteArrayOutputStream().also { tar ->
        TarArchiveOutputStream(tar).use { out ->
            val page = "page image".toByteArray()
            // The tar header records the entry's size, so it must be set before the bytes are
            // written.
            out.putArchiveEntry(TarArchiveEntry("pages/1.png").apply { size = page.size.toLong() })
            out.write(page)
            out.closeArchiveEntry()
        }
    }.toByteArray().let {
        // Tar output comes in whole 512-byte blocks, a multiple of AES's 16-byte block, so
        // encryption without padding accepts it.
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(StringUtils.hexStringToByteArray(keyHex), "AES"), IvParameterSpec(StringUtils.hexStringToByteArray(ivHex)))
        }.doFinal(it)
    }

    /**
     * Writes a real SQLite file and serves its bytes as the catalogue, with one issue row for id.
     */
    private val catalogue: ByteArray = File(app.cacheDir, "served.sqlite3").also { file ->
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE issues (uuid TEXT, published_at TEXT, name TEXT, description TEXT, product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT, metadata_version INTEGER, package_version INTEGER)")
            // The uuid is bound as a parameter so it matches id exactly. is_available_free is 0,
            // and the versions of 1 match those in the metadata and the XML.
            db.execSQL("INSERT INTO issues VALUES (?, '2024-01-01T06:00:00+00:00', 'Daily 1', NULL, 'Acme Daily', 'acme', 'daily', 0, '{\"width\":300,\"height\":400,\"url\":\"http://127.0.0.1/1.jpg\"}', 1, 1)", arrayOf(id.toString()))
        }
    }.readBytes()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // address already holds the bound port inside apply, so the served URLs point back at this
        // server.
        val base = "http://127.0.0.1:${address.port}"
        fun serve(path: String, body: () -> ByteArray) = createContext(path) { exchange ->
            if (path.endsWith(".sqlite3")) exchange.responseHeaders.add("Content-Type", "application/vnd.sqlite3")
            // /metadata gives its body only when the request carries "Bearer subscriber", which is
            // what the token provider below supplies; any other token gets a 403 with no body
            // (-1). Every other route always answers.
            val bytes = if (path != "/metadata" || exchange.requestHeaders.getFirst("Authorization") == "Bearer subscriber") body() else null
            exchange.sendResponseHeaders(if (bytes != null) 200 else 403, bytes?.size?.toLong() ?: -1)
            // use closes the response stream, which completes the exchange.
            exchange.responseBody.use { out -> bytes?.let(out::write) }
        }
        serve("/catalogs/acme.sqlite3") { catalogue }
        serve("/metadata") {
            """{"archive_url":"$base/archive","metadata_url":"$base/issue.xml","variant_name":"phone","metadata_version":1,"package_version":1,"key":"$keyHex","source_iv":"$ivHex"}""".toByteArray()
        }
        serve("/issue.xml") {
            """<issue guid="$id" use_spreads="0" maximum_zoom_factor="1" metadata_version="1" package_version="1">
                <prerenderportraitsize_unzoomed/><items><item><title>Cover</title><page><guid>p1</guid>
                <verticalpage width="300" height="400"><ppreview>file://pages/1.png</ppreview></verticalpage></page></item></items></issue>""".toByteArray()
        }
        serve("/archive") { archive }
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Clears the cached Maggio instance so the next test does not inherit this one's reader
        // state.
        Maggio.invalidateInstance()
    }

    /**
     * Collects callback results in a list while pumping the paused main looper, where callbacks
     * posted to the main thread run only when the looper is idled. It sleeps 5 ms between passes
     * to let background threads make progress, for up to 30 seconds. single() fails the test both
     * when no result came and when a callback fired more than once.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val results = mutableListOf<T>()
        start { results += it }
        val end = System.currentTimeMillis() + 30_000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return results.single()
    }

    @Test
    fun anEditionIsDownloadedFromTheCatalogueOpenedInTheReaderAndDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The config stored by an earlier start: Editions goes on with it when the config server can't be reached.
        val base = "http://127.0.0.1:${server.address.port}"
        // commit writes synchronously, so the stored config is in place before Editions starts.
        app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE).edit().putString("richieappconfig",
            """{"richie_app_id":"reader","editions_issue_metadata_url":"$base/metadata","editions_issue_list_url_template":"$base/catalogs/{{org}}.json","editions_orgs":["acme"]}""").commit()
        val tokenProvider = object : TokenProvider {
            override val hasToken = true
            // Answers at once with "subscriber", the token that the /metadata route accepts.
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) = callback("subscriber")
        }
        val editions = Editions("fi.keskihame", tokenProvider, null, app)
        // Each step waits for the previous one, because the feed needs the initialised config and
        // the lookup needs the updated feed.
        assertTrue(await { editions.initialize(it) })
        assertTrue(await { editions.updateFeed(it) })
        val edition = await<Edition?> { editions.editionProvider!!.edition(id, it) }!!

        // A second request while the download runs shares it, and its listener hears the end too.
        val second = mutableListOf<String>()
        val downloaded = await<String> { done ->
            val operation = editions.editionPresenter.downloadEdition(edition, object : DownloadProgressListener {
                override fun editionWillStartDownload(edition: Edition) {}
                override fun editionDownloadProgress(edition: Edition, totalProgress: Float, isTotalProgressExact: Boolean, totalBytesDownloaded: Long, totalBytesExpectedToDownload: Long) {}
                override fun editionDidDownload(edition: Edition) = done("downloaded")
                override fun editionDidFailDownload(edition: Edition, error: Throwable?) = done("failed: $error")
                override fun editionDownloadCanceled(edition: Edition) = done("canceled")
                override fun editionDidFailWithNoEntitlements(edition: Edition) = done("no entitlements")
            })
            // The second request is made in the same pass as the first, before the looper runs, so
            // the download is still in progress; the same operation object must come back.
            assertSame(operation, editions.editionPresenter.downloadEdition(edition, object : DownloadProgressListener {
                override fun editionWillStartDownload(edition: Edition) {}
                override fun editionDownloadProgress(edition: Edition, totalProgress: Float, isTotalProgressExact: Boolean, totalBytesDownloaded: Long, totalBytesExpectedToDownload: Long) {}
                override fun editionDidDownload(edition: Edition) { second += "downloaded" }
                // Failure callbacks are recorded as text so that a mismatch shows what went wrong.
                override fun editionDidFailDownload(edition: Edition, error: Throwable?) { second += "failed: $error" }
                override fun editionDownloadCanceled(edition: Edition) { second += "canceled" }
                override fun editionDidFailWithNoEntitlements(edition: Edition) { second += "no entitlements" }
            }))
        }
        assertEquals("downloaded", downloaded)
        // The second listener must hear the end exactly once.
        assertEquals(listOf("downloaded"), second)
        assertEquals(listOf(id), editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
        // The page's bytes, read from content/pages/1.png in the issue's folder, show that the
        // archive was decrypted and unpacked.
        assertEquals("page image", File(DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, "$id"), "content/pages/1.png").readText())

        // A null OpenError means the open succeeded, after which the reader activity should be the
        // next one started.
        assertEquals(null, await<OpenError?> { editions.editionPresenter.openEdition(edition, app, it) })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(IssueReadingActivity::class.java.name, started.component!!.className)
        // The extra matches the catalogue row's org_tag and product_tag.
        assertEquals("acme/daily", started.getStringExtra("ProductTag"))

        // Waits for the delete callback before checking that the downloaded list is empty.
        await<Unit> { done -> editions.downloadedEditionsManager.deleteEdition(id) { done(Unit) } }
        assertEquals(emptyList<UUID>(), editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
    }
}
