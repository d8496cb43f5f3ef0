package fi.selbenix.maggio.reader.loading.pipeline

/**
 * Tells a reader of a file that is still being written whether all of it has arrived.
 */
fun interface FileStatus {
    /**
     * Polled each time a read finds no data.
     */
    fun isComplete(): Boolean
}
