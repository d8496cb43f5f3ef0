/*
 * Builds an issues cache folder by hand and checks which folders the editions providers treat as
 * downloaded editions. A UUID-named folder holding the readyToBePreparedForPresentation marker is
 * listed as downloaded. A UUID folder without the marker is left out of the listing. A folder
 * whose name is not a UUID is deleted by the refresh. Disk usage is asked for one edition and for
 * all of them, and the total turns out to include the unlisted partial folder.
 */
package fi.selbenix.editions

import android.os.Looper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadedEditionsTest {
    /**
     * Starts an async call with a collecting callback and idles the main looper until a result
     * arrives or 30 seconds pass; single() then fails unless exactly one result came.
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
    fun onlyFinishedDownloadsAreListedAndTheirSpaceCounted() {
        val context = RuntimeEnvironment.getApplication()
        val issuesDir = DataStorage.issuesCacheDir(context, StorageOption.INTERNAL)!!
        val finished = UUID.randomUUID()
        val partial = UUID.randomUUID()
        File(issuesDir, "$finished").apply { mkdirs() }.let {
            // The marker file is empty, so the finished edition's usage is exactly the 100 image
            // bytes.
            File(it, "readyToBePreparedForPresentation").createNewFile()
            File(it, "page1.jpg").writeBytes(ByteArray(100))
        }
        // The partial folder has no marker and 50 bytes.
        File(issuesDir, "$partial").apply { mkdirs() }.let { File(it, "part").writeBytes(ByteArray(50)) }
        val stray = File(issuesDir, "not-an-edition").apply { mkdirs() }

        val onDiskEditionsProvider = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor, StorageOption.INTERNAL)
        // The listing and usage checks run only after refresh reports that it is done.
        await<Unit> { done -> onDiskEditionsProvider.refresh { done(Unit) } }

        assertEquals(listOf(finished), DownloadedEditionsProviderImpl(onDiskEditionsProvider).downloadedEditions().map { it.id })
        // The refresh removed the folder whose name is not a UUID.
        assertFalse(stray.exists())
        val diskUsage = EditionsDiskUsageProviderImpl(context, StorageOption.INTERNAL, UiThreadExecutor, ExecutorPool.fsExecutor)
        assertEquals(100L, await<Long> { diskUsage.diskUsageByDownloadedEdition(finished, it) })
        // 150 = 100 from the finished folder + 50 from the partial one, so the total counts the
        // partial folder even though the listing leaves it out.
        assertEquals(150L, await<Long> { diskUsage.totalDiskUsageByDownloadedEditionsInBytes(it) })
    }
}
