package fi.selbenix.maggio.reader.loading

import fi.selbenix.maggio.reader.util.StringUtils
import javax.crypto.Cipher

/**
 * Runs the archive through a cipher; an edition package is AES-CBC encrypted without padding,
 * with the key and IV given as hex strings.
 */
class CryptorDataProcessor(private val cipher: Cipher) : DataProcessor {

    /**
     * Cipher.update gives null when the input completes no new block; an empty array lets the
     * caller write the result as it is.
     */
    override fun process(input: ByteArray, offset: Int, length: Int): ByteArray =
        cipher.update(input, offset, length) ?: ByteArray(0)

    override fun finish(): ByteArray = cipher.doFinal()

    companion object {
        @JvmStatic
        fun newAESNoPaddingDecryptor(ivHex: String, keyHex: String): CryptorDataProcessor =
            CryptorDataProcessor(StringUtils.aesNoPaddingCipher(Cipher.DECRYPT_MODE, keyHex, ivHex))
    }
}
