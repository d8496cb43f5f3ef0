package fi.selbenix.ads

import android.Manifest
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdManagerUserTokenTest {
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        // Grants the network permissions on the test application before any AdManager is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    private fun userToken(appId: String): String {
        val manager = AdManager.create(RuntimeEnvironment.getApplication(), appId)
        var outcome: String? = null
        manager.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(token: String) {
                outcome = token
            }

            override fun onFailedTokenDownload() {
                outcome = "failed"
            }
        })
        // Polls for up to 60 seconds and idles the main looper so that posted callbacks run. If no
        // callback arrives, outcome stays null and the !! fails the test with a
        // NullPointerException.
        val end = System.currentTimeMillis() + 60_000
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome!!
    }

    @Test
    fun userTokenComesFromTheAnalyticsServer() {
        var requestMethod: String? = null
        // Port 0 lets the OS choose a free port, which is read back from server.address to build
        // the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/analytics-upload/v1/new-token") { exchange ->
                requestMethod = exchange.requestMethod
                val body = """{"token":"user-1"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            }
            start()
        }
        System.setProperty("TEST_RUNNER_SERVER_URL", "http://127.0.0.1:${server!!.address.port}/")

        assertEquals("user-1", userToken("tokenapp"))
        // requestMethod was set on the server's handler thread and is read only after the token
        // callback has arrived.
        assertEquals("POST", requestMethod)
    }

    @Test
    fun userTokenFailsWithoutAServer() {
        // Binds a free port and closes it at once, so the URL points at a port with nothing
        // listening and the download has to fail.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("TEST_RUNNER_SERVER_URL", "http://127.0.0.1:$closedPort/")

        assertEquals("failed", userToken("offlineapp"))
    }
}
