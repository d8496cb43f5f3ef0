package fi.selbenix.editions

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditionsCatalogueTest {
    private val daily = (1..3).map { UUID.nameUUIDFromBytes("daily$it".toByteArray()) }
    private val weekly = UUID.nameUUIDFromBytes("weekly".toByteArray())

    private fun writeCatalogue(dir: File) {
        SQLiteDatabase.openOrCreateDatabase(File(dir, "acme.sqlite3"), null).use { db ->
            db.execSQL("CREATE TABLE issues (uuid TEXT, published_at TEXT, name TEXT, description TEXT, product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover TEXT, metadata_version INTEGER, package_version INTEGER)")
            fun insert(id: UUID, day: Int, name: String, productName: String, product: String, free: Int) = db.execSQL(
                "INSERT INTO issues VALUES (?, ?, ?, NULL, ?, 'acme', ?, ?, ?, 1, 1)",
                arrayOf<Any>(id.toString(), "2024-01-0${day}T06:00:00+0000", name, productName, product, free, """{"width":300,"height":400,"url":"http://127.0.0.1/$day.jpg"}"""),
            )
            daily.forEachIndexed { i, id -> insert(id, i + 1, "Daily ${i + 1}", "Acme Daily", "daily", i % 2) }
            insert(weekly, 2, "Weekly 1", "Acme Weekly", "weekly", 0)
        }
    }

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
    fun catalogueIsReadAsProductsAndPagedEditions() {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "catalog").apply { mkdirs() }
        writeCatalogue(dir)
        val listProvider = EditionsDatabaseListProvider(dir.path, "http://127.0.0.1:9/{{org}}.sqlite3", listOf("acme"), URLDownloadQueue("catalogue", context))

        val products = await<List<EditionProduct>?> { EditionProductsProviderImpl(listProvider).products(it) }
        assertEquals(setOf(EditionsProduct("acme/daily", "Acme Daily"), EditionsProduct("acme/weekly", "Acme Weekly")), products!!.toSet())

        val editionProvider: EditionProvider = EditionProviderImpl(listProvider)
        val paginator = editionProvider.editions(listOf("acme/daily"), batchSize = 2)
        val pages = (1..3).map { await<Result<Page>> { callback -> paginator.next(callback) }.getOrThrow().editions }
        assertEquals(listOf(listOf(daily[2], daily[1]), listOf(daily[0]), emptyList()), pages.map { page -> page.map { it.id } })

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
