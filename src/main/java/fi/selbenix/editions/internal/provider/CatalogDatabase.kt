/*
 * Joins each organization's SQLite catalog file into one in-memory database by attaching it under
 * the organization's name. It then answers edition, product and monthly-count queries over a UNION
 * of the organizations' issues tables. open() must run on the main thread before any query; before
 * that, or after close(), the read methods return null, empty results or an EmptyPaginator.
 * Paginators from editions() and allEditions() share the open connection and the mutex, and
 * close() invalidates them first. Whether issues_ext exists is checked once per open and decides
 * both the column list and the LEFT JOIN in every query.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.CatalogDatabaseKt.checkIssuesExtTableExists
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex,
) {
    /**
     * Null until open() and again after close(); each query method checks it to decide whether to
     * run at all.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Holds every paginator handed out since the last open, so close() can invalidate them before
     * their connection is closed.
     */
    private val paginators: MutableList<PaginatorImpl> = mutableListOf()

    /**
     * Set by each open(); read when building column lists, joins and the reader given to
     * paginators.
     */
    private var issuesExtTableExists = false

    /**
     * Dates are written in GMT with a numeric zone offset so that SQLite's datetime() compares
     * them consistently with published_at. XXX is the ISO 8601 offset ("Z", "+02:00") that ZZZZZ gives on
     * Android; a JVM's ZZZZZ gives "+0000", which datetime() does not read.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * Built once at construction, with one file per organization under databasePath: organization
     * "abc" maps to databasePath/abc.sqlite3.
     */
    private val databases: Map<String, OrganizationCatalogDatabase> = organizations.associateWith { organization ->
        OrganizationCatalogDatabase(
            organization,
            File(databasePath, "$organization.sqlite3"),
        )
    }

    fun open() {
        Assertions.assertMainThread()
        // An already open instance keeps its connection, so a second call attaches nothing again.
        if (database != null) {
            return
        }
        RichieErrorReporting.addBreadcrumb("Opening database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")
        // The main database holds no tables of its own; it only hosts the attached files.
        val database = SQLiteDatabase.openOrCreateDatabase(
            ":memory:",
            null,
        )
        databases.forEach { (organization, catalogDatabase) ->
            try {
                // The schema name is the organization, which is how queries reach '$org'.issues.
                database.execSQL("ATTACH DATABASE '${catalogDatabase.path}' AS '$organization';")
            } catch (e: SQLiteDatabaseCorruptException) {
                // A corrupt file deletes every organization's file, not just this one, and throws;
                // the database field stays null, so the instance stays closed.
                RichieErrorReporting.addBreadcrumb("Database ${catalogDatabase.path} is corrupt")
                Log.warn { "Deleting databases" }
                databases.values.forEach { it.file.delete() }
                throw IllegalStateException("Database corrupt and deleted")
            } catch (e: Exception) {
                // Any other failure only leaves a breadcrumb, and the loop goes on to the next
                // organization.
                RichieErrorReporting.addBreadcrumb("Attaching database ${catalogDatabase.path} failed with exception: ${e::class.java.name} '${e.message}' (${Integer.toHexString(hashCode())})")
                // Databases that fail to attach are skipped
            }
        }
        database.execSQL("PRAGMA foreign_keys = ON")
        this.database = database
        // Runs after the attachments so it can look at the attached schemas.
        this.issuesExtTableExists = checkIssuesExtTableExists(database, organizations)
    }

    /**
     * Detaches the organizations' files so that an update may replace them.
     */
    fun prepareDatabases() = close()

    /**
     * Reopens the same files from the databases map after prepareDatabases().
     */
    fun openDatabases() = open()

    fun close() {
        Assertions.assertMainThread()
        // Invalidated before the close below, so no paginator goes on using a closed connection.
        paginators.forEach(PaginatorImpl::invalidate)
        paginators.clear()

        RichieErrorReporting.addBreadcrumb("Closing database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")
        database?.close()
        database = null
    }

    fun edition(id: UUID): Edition? {
        Assertions.assertNotMainThread()
        val database = database ?: return null
        var cursor: Cursor? = null
        var edition: Edition? = null
        val columns: String = getColumnsForQuery()
        // The UUID is compared as lowercase text over the union of all organizations, and only the
        // first matching row is read.
        val query = "SELECT $columns FROM (${allIssuesQuery()}) WHERE uuid = '${id.toString().lowercase()}'"
        try {
            cursor = database.rawQuery(query, null)
            if (cursor.moveToNext()) {
                try {
                    edition = EditionDatabaseReader(dateFormat, issuesExtTableExists).readEdition(cursor)
                } catch (e: Exception) {
                    // A row that fails to parse is logged and the result stays null.
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.error("Error getting Edition: ${e.localizedMessage}")
        }
        cursor?.close()
        return edition
    }

    fun editionCounts(productTags: List<String>?): Map<String, Map<String, Int>> {
        Assertions.assertNotMainThread()
        val database = database ?: return emptyMap()

        val whereClause = buildString {
            if (productTags != null) {
                // Tags have the form "org/product": "news/daily" gives product "daily" and
                // organization "news". A tag with no slash, such as "daily", yields "daily" for
                // both, which matches the unprefixed tags that products() returns. Doubled quotes
                // keep the values inside SQL string literals.
                val products = productTags.map { it.split("/").last().replace("'", "''") }
                val organizations = productTags.map { it.split("/").first().replace("'", "''") }
                val zippedPairs = products.zip(organizations)

                val issuePairsString = zippedPairs.joinToString(" OR ") { (product, organization) ->
                    "(${IssueColumn.PRODUCT_TAG.dbName} = '$product' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '$organization')"
                }

                append("WHERE $issuePairsString")
            }
        }

        // strftime yields a year string and a zero-padded month from "01" to "12", so the result
        // maps year to month to count, for example {"<year>": {"04": 3}}.
        val query =
            """
            SELECT 
                strftime('%Y', ${IssueColumn.PUBLISHED_AT.dbName}) AS year,
                strftime('%m', ${IssueColumn.PUBLISHED_AT.dbName}) AS month,
                COUNT(*) AS count
            FROM (${allIssuesQuery()})
            $whereClause
            GROUP BY year, month
            ORDER BY year, month;
            """.trimIndent()

        val countMap = mutableMapOf<String, MutableMap<String, Int>>()

        // Any failure is logged as a warning and gives an empty map, discarding counts already
        // read.
        return runCatching {
            val cursor = database.rawQuery(query, null)
            cursor.use {
                while (cursor.moveToNext()) {
                    val year = cursor.getString(0)
                    val month = cursor.getString(1)
                    val count = cursor.getInt(2)
                    // A published_at that strftime cannot read gives NULL here, so the !! throws
                    // and the whole call returns an empty map.
                    val monthCountMap = countMap.getOrPut(year!!) { mutableMapOf() }
                    monthCountMap[month!!] = count
                }
            }
            countMap
        }.onFailure { Log.warn(it) }.getOrDefault(emptyMap())
    }

    fun products(): List<EditionsProduct> {
        Assertions.assertNotMainThread()
        val database = this.database ?: return emptyList()

        // DISTINCT dedupes within an organization, and UNION removes rows repeated across
        // organizations.
        val query = organizations.joinToString(" UNION ") { organization ->
            productsQuery(organization)
        }

        val cursor = database.rawQuery(query, null)
        val tagColumnIndex = cursor.getColumnIndex("product_tag")
        val nameColumnIndex = cursor.getColumnIndex("product_name")
        val organizationTagColumnIndex = cursor.getColumnIndex("org_tag")

        val products = mutableListOf<EditionsProduct>()
        while (cursor.moveToNext()) {
            try {
                val tag = cursor.getString(tagColumnIndex)
                val name = cursor.getString(nameColumnIndex)
                val organization = cursor.getString(organizationTagColumnIndex)
                // This is the inverse of the split in editions(): organization "news" and tag
                // "daily" give "news/daily", while a tag equal to its organization stays bare.
                if (tag != organization) {
                    val prefixedTag = "$organization/$tag"
                    products.add(EditionsProduct(prefixedTag, name))
                } else {
                    products.add(EditionsProduct(tag, name))
                }
            } catch (e: Exception) {
                // A row that fails is skipped, and the loop goes on.
                Log.error("Error parsing product")
            }
        }
        cursor.close()
        return products
    }

    fun editions(
        productTags: List<String>?,
        from: Date?,
        until: Date?,
        pageSize: Int?,
    ): Paginator {
        // Main thread, like open() and close(), because this also changes the paginators list.
        Assertions.assertMainThread()
        val database = database ?: return EmptyPaginator()
        var query = allIssuesQuery()

        val conditions = mutableListOf<String>()

        if (productTags != null) {
            val products = productTags.map { it.split("/").last().replace("'", "''") }
            val organizations = productTags.map { it.split("/").first().replace("'", "''") }
            val zippedPairs = products.zip(organizations)

            val issuePairConditions = zippedPairs.joinToString(" OR ") { (product, organization) ->
                "(product_tag = '$product' AND org_tag = '$organization')"
            }
            conditions.add("($issuePairConditions)")
        }

        if (from != null) {
            // from is inclusive and until is exclusive; both are formatted in GMT by dateFormat so
            // datetime() compares them with published_at.
            conditions.add("datetime(published_at) >= datetime('${dateFormat.format(from)}')")
        }
        if (until != null) {
            conditions.add("datetime(published_at) < datetime('${dateFormat.format(until)}')")
        }

        // Only filtered queries get wrapped; otherwise the union is ordered and paged as it
        // stands.
        if (conditions.isNotEmpty()) {
            val sqlCondition = conditions.joinToString(" AND ")
            val whereClause = " WHERE $sqlCondition"
            val columns: String = getColumnsForQuery()
            query = """SELECT $columns FROM ($query) $whereClause"""
        }

        // Appended after the wrapping, so the ordering applies to the whole result, newest first.
        query += " ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            pageSize = pageSize ?: 0,
            query = query,
            database = database,
            mutex = mutex,
            databaseReaderFactory = EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition,
        )
        paginators += paginator
        return paginator
    }

    fun allEditions(pageSize: Int = 0): Paginator {
        Assertions.assertMainThread()
        // Same as editions() with no filters, but with a plain page size that defaults to 0.
        val database = this.database ?: return EmptyPaginator()
        val query = allIssuesQuery() + " ORDER BY published_at DESC"
        val paginator = PaginatorImpl(
            pageSize = pageSize,
            query = query,
            database = database,
            mutex = mutex,
            databaseReaderFactory = EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition,
        )
        paginators += paginator
        return paginator
    }

    /**
     * The map is fixed at construction, so this answers whether or not the database is open or the
     * file attached.
     */
    fun getOrganizationDB(organization: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()
        return databases[organization]
    }

    private fun allIssuesQuery(): String =
        organizations.joinToString(" UNION ") { allIssuesInOrgQuery(it) }

    /**
     * Selects from the organization's attached schema; with issues_ext present, the LEFT JOIN
     * keeps issues that have no ext row, leaving those columns NULL.
     */
    private fun allIssuesInOrgQuery(org: String): String {
        val issuesSelect =
            """
            SELECT ${getColumnsForInnerQuery()}
            FROM '$org'.issues            
            """.trimIndent()
        return if (!issuesExtTableExists) {
            issuesSelect
        } else {
            issuesSelect +
                """
                LEFT JOIN '$org'.issues_ext ON '$org'.issues.uuid = '$org'.issues_ext.uuid
                """.trimIndent()
        }
    }

    /**
     * Outer selects use dbName, while the inner union uses innerQueryName. Both follow
     * orderedCases, issue columns then ext columns, so the outer and inner column orders match.
     */
    private fun getColumnsForQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.dbName }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.dbName }
        }
        return columns.joinToString(",")
    }

    private fun getColumnsForInnerQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.innerQueryName }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.innerQueryName }
        }
        return columns.joinToString(",")
    }

    /**
     * Each organization's attached issues table gives its product tag, name and organization tag,
     * which products() turns into EditionsProduct values.
     */
    private fun productsQuery(organization: String): String =
        "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"
}
