/*
 * Passes bytes through unchanged: process copies the given range, and finish adds no trailing
 * bytes.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.loading.DataProcessor

object NoOpDataProcessor : DataProcessor {
    override fun process(input: ByteArray, offset: Int, length: Int): ByteArray =
        input.copyOfRange(offset, offset + length)

    override fun finish(): ByteArray = ByteArray(0)
}
