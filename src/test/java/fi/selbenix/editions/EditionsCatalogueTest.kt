/*
 * Writes a SQLite catalogue of issues and serves it from a local HTTP server. EditionUpdater
 * downloads it through EditionsDatabaseListProvider. Products, a paged edition listing and a
 * single-edition lookup are then read from the downloaded copy. The server is stopped right after
 * the update, so all later reads come from local data. Issue ids are derived from fixed names,
 * which keeps the expected ids the same on every run.
 */
package fi.selbenix.editions

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditionsCatalogueTest {
    /**
     * nameUUIDFromBytes returns the same UUID for the same name on each run.
     */
    private val daily = (1..3).map { UUID.nameUUIDFromBytes("daily$it".toByteArray()) }
    private val weekly = UUID.nameUUIDFromBytes("weekly".toByteArray())

    private fun writeCatalogue(file: File) {
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE issues (uuid TEXT, published_at TEXT, name TEXT, description TEXT, product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT, metadata_version INTEGER, package_version INTEGER)")
            // The day number goes into published_at, so a higher day means a later issue; every
            // row gets a cover JSON with width 300 and height 400.
            fun insert(id: UUID, day: Int, name: String, productName: String, product: String, free: Int) = db.execSQL(
                "INSERT INTO issues VALUES (?, ?, ?, NULL, ?, 'acme', ?, ?, ?, 1, 1)",
                arrayOf<Any>(id.toString(), "2024-01-0${day}T06:00:00+00:00", name, productName, product, free, """{"width":300,"height":400,"url":"http://127.0.0.1/$day.jpg"}"""),
            )
            // Daily i+1 gets day i+1 and free flag i % 2, so the first and third daily issues are
            // paid (0) and the second is free (1).
            daily.forEachIndexed { i, id -> insert(id, i + 1, "Daily ${i + 1}", "Acme Daily", "daily", i % 2) }
            // The weekly issue shares day 2 but belongs to another product, so it must not appear
            // when only the daily product is listed.
            insert(weekly, 2, "Weekly 1", "Acme Weekly", "weekly", 0)
        }
    }

    /**
     * NONE marks that no result has arrived yet, so a null delivered by the callback still counts
     * as an answer and ends the wait.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        start { result = it }
        val end = System.currentTimeMillis() + 30_000
        while (result === NONE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun catalogueIsDownloadedAndReadAsProductsAndPagedEditions() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The catalogue is built in a cache file and read into bytes, which the handler sends on
        // each request.
        val catalogue = File(context.cacheDir, "served.sqlite3").also(::writeCatalogue).readBytes()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/catalogs/acme.sqlite3") { exchange ->
                exchange.responseHeaders.add("Content-Type", "application/vnd.sqlite3")
                exchange.sendResponseHeaders(200, catalogue.size.toLong())
                exchange.responseBody.write(catalogue)
                exchange.close()
            }
            start()
        }
        val dir = File(context.filesDir, "catalog").apply { mkdirs() }
        // The {{org}} placeholder is filled with each organization in the list, which yields the
        // path this server answers.
        val template = "http://127.0.0.1:${server.address.port}/catalogs/{{org}}.sqlite3"
        val listProvider = EditionsDatabaseListProvider(dir.path, template, listOf("acme"), URLDownloadQueue("catalogue", context))
        val onDiskEditionsProvider = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor, StorageOption.INTERNAL)
        // updateEditions reports true once the catalogue has been fetched; the server is stopped
        // immediately afterwards.
        assertEquals(true, await<Boolean> { EditionUpdater(listProvider, onDiskEditionsProvider).updateEditions(it) })
        server.stop(0)

        val products = await<List<EditionProduct>?> { EditionProductsProviderImpl(listProvider).products(it) }
        // There is one product per distinct organization and product-tag pair, named from
        // product_name.
        assertEquals(setOf(EditionsProduct("acme/daily", "Acme Daily"), EditionsProduct("acme/weekly", "Acme Weekly")), products!!.toSet())

        val editionProvider: EditionProvider = EditionProviderImpl(listProvider)
        // With a batch size of 2 over three daily issues, newest first, the pages hold 2 ids, then
        // 1, then none, which marks the end.
        val paginator = editionProvider.editions(listOf("acme/daily"), batchSize = 2)
        val pages = (1..3).map { await<Result<Page>> { callback -> paginator.next(callback) }.getOrThrow().editions }
        // daily[2] has day 3, the latest, so it leads the first page.
        assertEquals(listOf(listOf(daily[2], daily[1]), listOf(daily[0]), emptyList()), pages.map { page -> page.map { it.id } })

        // daily[1] is Daily 2, free because is_available_free is 1, and its cover height comes
        // from the cover JSON.
        val edition = await<Edition?> { editionProvider.edition(daily[1], it) }!!
        assertEquals("Daily 2", edition.title)
        assertEquals("acme/daily", edition.productTag)
        assertEquals("acme", edition.organizationTag)
        assertEquals(true, edition.isFree)
        assertEquals(400, edition.coverSize.height)
    }

    private companion object {
        val NONE = Any()
    }
}
