package fi.selbenix.maggio.library.news

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets

/**
 * The bytes decoded as UTF-8, or null when they are not valid UTF-8.
 */
internal fun ByteArray.asOptionalUTF8(): String? =
    try {
        // A new decoder throws on malformed bytes instead of putting in replacement characters. An
        // empty array decodes to an empty string.
        StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(this)).toString()
    } catch (e: CharacterCodingException) {
        null
    }
