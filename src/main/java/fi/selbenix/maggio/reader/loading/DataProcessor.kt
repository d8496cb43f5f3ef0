package fi.selbenix.maggio.reader.loading

/**
 * Turns the bytes of a downloaded archive, in order, into the archive's plain bytes (decrypting
 * them, for example). It may hold bytes back until a later call or finish.
 */
interface DataProcessor {
    fun process(input: ByteArray, offset: Int, length: Int): ByteArray

    /**
     * Called after the last process call, to get any bytes still held back.
     */
    fun finish(): ByteArray
}
