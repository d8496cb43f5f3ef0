/*
 * Provides hex conversion helpers and an AES-CBC decrypt without padding, where the key and IV
 * arrive as hex strings.
 */
package fi.selbenix.maggio.reader.util

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object StringUtils {

    @JvmStatic
    fun byteArrayToHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Reads two characters per byte, high nibble first, so "0aff" gives the bytes 0x0a and 0xff.
     * With an odd length, the final character is dropped.
     */
    @JvmStatic
    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { ((Character.digit(hex[it * 2], 16) shl 4) + Character.digit(hex[it * 2 + 1], 16)).toByte() }

    /**
     * Decrypts whole AES blocks with a hex key and IV (no padding), as an edition's wrapped
     * content key needs.
     */
    @JvmStatic
    fun decryptBytes(bytes: ByteArray, keyHex: String, ivHex: String): ByteArray =
        aesNoPaddingCipher(Cipher.DECRYPT_MODE, keyHex, ivHex).doFinal(bytes)

    /**
     * With NoPadding the input length must be a multiple of 16 bytes, or doFinal throws. The
     * decoded key length selects AES-128, 192 or 256.
     */
    internal fun aesNoPaddingCipher(mode: Int, keyHex: String, ivHex: String): Cipher =
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(mode, SecretKeySpec(hexStringToByteArray(keyHex), "AES"), IvParameterSpec(hexStringToByteArray(ivHex)))
        }
}
