/*
 * Runs a complete Editions instance against VendorServer, a stub server on a free local port that
 * serves the stubs content directory. The test stores the app config fetched from the stub, then
 * initializes Editions, updates the feed, looks up one fixed edition and downloads it twice. The
 * token provider exchanges whichever login is current for a token at the stub's entitlements
 * endpoint. Changing the login between the two downloads changes the entitlement the server sees,
 * and with it the outcome.
 */
package fi.selbenix.editions

import android.Manifest
import android.content.Context
import android.os.Looper
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.reader.Maggio
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.VendorServer
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.UUID

/** The edition of stubs/content, through Editions against the stub server: refused to a reader without the product, downloaded for a subscriber. */
@RunWith(RobolectricTestRunner::class)
class EditionsEntitlementTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * ServerSocket(0) is opened only to learn a free port, and it is closed before the stub binds
     * that port.
     */
    private val server = VendorServer(ServerSocket(0).use { it.localPort }, File("stubs/content")).apply { start() }
    private val id = UUID.fromString("6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01")

    // Each test is a new lifetime of the application, which holds one Editions.
    @Before
    fun forgetEditionsOfEarlierTests() {
        EditionsHolder.instance = null
    }

    @After
    fun tearDown() {
        server.stop()
        // The shared Maggio instance is also reset, so no state carries over between tests.
        Maggio.invalidateInstance()
    }

    /**
     * Sends a plain request to the stub, adding the login as a Bearer token when one is given;
     * reading inputStream throws on an error status, which fails the test.
     */
    private fun fetch(path: String, method: String = "GET", authorization: String? = null): String =
        (URL(server.baseUrl() + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            authorization?.let { setRequestProperty("Authorization", "Bearer $it") }
            inputStream.use { String(it.readBytes()) }
        }

    /**
     * Idles the main looper until the first callback value arrives or 30 seconds pass; first()
     * throws if none came.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val results = mutableListOf<T>()
        start { results += it }
        val end = System.currentTimeMillis() + 30_000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return results.first()
    }

    /**
     * Turns each listener outcome into a single value. A DownloadInfoException is passed through
     * unchanged so it can be compared, any other failure becomes text carrying the error, and the
     * remaining outcomes become fixed words.
     */
    private fun download(editions: Editions, edition: Edition) = await<Any> { done ->
        editions.editionPresenter.downloadEdition(edition, object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) {}
            override fun editionDownloadProgress(edition: Edition, totalProgress: Float, isTotalProgressExact: Boolean, totalBytesDownloaded: Long, totalBytesExpectedToDownload: Long) {}
            override fun editionDidDownload(edition: Edition) = done("downloaded")
            override fun editionDidFailDownload(edition: Edition, error: Throwable?) = done(error as? DownloadInfoException ?: "failed: $error")
            override fun editionDownloadCanceled(edition: Edition) = done("canceled")
            override fun editionDidFailWithNoEntitlements(edition: Edition) = done("no entitlements")
        })
    }

    @Test
    fun theEditionIsRefusedWithoutTheProductAndDownloadedWithIt() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The Editions config as its updater stores it; its own https host is not mapped to this machine in tests.
        app.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE).edit()
            .putString("richieappconfig", fetch("/config/v1?bundle_identifier=fi.keskihame")).commit()
        // A var, because the token provider reads it at each token request, so reassigning it
        // changes the next token.
        var login = "visitor-login"
        val tokenProvider = object : TokenProvider {
            override val hasToken = true
            // Each token request posts the current login to the stub and returns the token field
            // of the reply.
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) =
                callback(JSONObject(fetch("/entitlements", "POST", login)).getString("token"))
        }
        val editions = Editions("fi.keskihame", tokenProvider, null, app)
        // initialize and updateFeed each report a Boolean, and the fixed id is looked up only
        // after the feed update.
        assertTrue(await { editions.initialize(it) })
        assertTrue(await { editions.updateFeed(it) })
        val edition = await<Edition?> { editions.editionProvider!!.edition(id, it) }!!
        assertEquals("Daily 1", edition.title)

        // With the visitor token, the failure arrives through editionDidFailDownload carrying
        // NoEntitlements, not through editionDidFailWithNoEntitlements, which would have produced
        // a text.
        assertEquals(DownloadInfoException.NoEntitlements, download(editions, edition))
        // The Editions object and the edition stay the same; only the login changes before the
        // retry.
        login = "reader-login"
        assertEquals("downloaded", download(editions, edition))
        // After the successful download, this edition is the only one listed as downloaded.
        assertEquals(listOf(id), editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
    }
}
