/*
 * Builds a tar archive holding one issue.xml, encrypts it with AES/CBC without padding and feeds
 * the file through PipelineProcessor with the matching decryptor. The pipeline is told to expect
 * more bytes than the file has. The run helper counts pipe callbacks on a latch and returns false
 * if any of them was an error. The test expects that outcome, not a hang or a success.
 */
package fi.selbenix.maggio.reader.loading

import fi.selbenix.common.extraction.Extractor
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor
import fi.selbenix.maggio.reader.util.StringUtils
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PipelineProcessorTest {
    @get:Rule val folder = TemporaryFolder()

    private val contentKey = "000102030405060708090a0b0c0d0e0f"
    private val dataIv = "0f0e0d0c0b0a09080706050403020100"

    /**
     * NoPadding accepts only whole 16-byte blocks. The tar stream qualifies because
     * TarArchiveOutputStream writes 512-byte records, so even this one small entry comes out as a
     * multiple of 512 bytes.
     */
    private fun aes(mode: Int, key: String, iv: String, bytes: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(mode, SecretKeySpec(StringUtils.hexStringToByteArray(key), "AES"), IvParameterSpec(StringUtils.hexStringToByteArray(iv)))
        }.doFinal(bytes)

    private fun encryptedEdition(): File {
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(tar).use { out ->
            val text = "<issue/>".toByteArray()
            out.putArchiveEntry(TarArchiveEntry("issue.xml").apply { size = text.size.toLong() })
            out.write(text)
            out.closeArchiveEntry()
        }
        return folder.newFile("archive.bin").apply { writeBytes(aes(Cipher.ENCRYPT_MODE, contentKey, dataIv, tar.toByteArray())) }
    }

    private fun run(source: File, expectedLength: Long, processor: DataProcessor, output: File): Boolean {
        // Two callbacks, successes and errors alike, must arrive within ten seconds or the
        // assertion below fails. The latch's countDown and await also make the callback thread's
        // write to success visible here.
        val done = CountDownLatch(2)
        var success = true
        PipelineProcessor.PipelineBuilder()
            .withDataProcessor(processor)
            .withSourceFile(source)
            .withSourceFileExpectedLength(expectedLength)
            .withOutputDirectory(output)
            .withExtractListener(object : Extractor.Listener() {})
            .withPipeListener(object : PipelineProcessor.AbstractPipe.OnPipeCallbacks {
                override fun onPipeSuccess(pipe: PipelineProcessor.AbstractPipe, result: PipelineProcessor.AbstractPipe.Result) = done.countDown()
                override fun onPipeError(pipe: PipelineProcessor.AbstractPipe, result: PipelineProcessor.AbstractPipe.Result) {
                    success = false
                    done.countDown()
                }
            })
            .execute()
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return success
    }

    @Test
    fun anArchiveShorterThanExpectedFailsOnceNoMoreDataComes() {
        val archive = encryptedEdition()
        val output = File(folder.root, "partial")
        // The expected length is 512 bytes beyond the real file, so the source never delivers what
        // the pipeline waits for.
        assertFalse(run(archive, archive.length() + 512, CryptorDataProcessor.newAESNoPaddingDecryptor(dataIv, contentKey), output))
    }
}
