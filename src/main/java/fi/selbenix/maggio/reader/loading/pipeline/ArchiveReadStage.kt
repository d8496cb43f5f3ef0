/*
 * Pipeline step that pumps the source through the DataProcessor into the sink chunk by chunk, then
 * writes whatever finish releases. When a read returns no data, it waits in 50 ms steps until
 * fileStatus and expectedLength say the source is complete, or until maxDataWaitMillis passes.
 * Callers set these fields before process runs.
 */
package fi.selbenix.maggio.reader.loading.pipeline

import fi.selbenix.maggio.reader.loading.DataProcessor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Reads the downloaded archive, possibly while it is still being written, runs it through the
 * data processor and writes the result to the extract stage.
 */
class ArchiveReadStage(
    private val source: InputStream,
    private val sink: OutputStream,
    private val dataProcessor: DataProcessor,
) : PipelineProcessor.AbstractPipe() {

    /**
     * Zero or less skips the length test; otherwise completion needs at least this many bytes
     * read.
     */
    var expectedLength: Long = 0
    var fileStatus: FileStatus? = null
    /**
     * With the default 0, the first empty read before completion fails at once without sleeping.
     */
    var maxDataWaitMillis: Long = 0

    override fun process(): Result {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        var waitedMillis = 0L
        try {
            while (true) {
                val count = source.read(buffer)
                if (count > 0) {
                    total += count
                    // Any data resets the wait, so the limit bounds each gap between chunks rather
                    // than the whole read; for example, a limit of 200 allows four 50 ms sleeps
                    // per gap.
                    waitedMillis = 0
                    sink.write(dataProcessor.process(buffer, 0, count))
                    continue
                }
                if (isSourceComplete(total)) {
                    break
                }
                if (waitedMillis >= maxDataWaitMillis) {
                    return Result.failure("No more data after $total bytes")
                }
                Thread.sleep(WAIT_STEP_MILLIS)
                waitedMillis += WAIT_STEP_MILLIS
            }
            sink.write(dataProcessor.finish())
            return Result.success()
        } catch (e: IOException) {
            return Result.failure(e)
        } finally {
            source.close()
            sink.close()
        }
    }

    private fun isSourceComplete(total: Long): Boolean {
        val status = fileStatus
        if (status != null) {
            return status.isComplete() && (expectedLength <= 0 || total >= expectedLength)
        }
        return expectedLength <= 0 || total >= expectedLength
    }

    private companion object {
        const val WAIT_STEP_MILLIS = 50L
    }
}
