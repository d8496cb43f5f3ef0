/*
 * Maps Date to and from JSON strings with a list of DateFormat. Decoding tries the formats through
 * parseDate and throws when it returns null. Encoding always uses the first format, so that entry
 * sets the output shape.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class DateSerializer(private val formats: List<DateFormat> = DateFormats.formats()) :
    KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Date {
        val dateStr = decoder.decodeString()
        return parseDate(formats, dateStr) ?: throw Exception(
            "Could not parse date string: $dateStr"
        )
    }

    override fun serialize(encoder: Encoder, value: Date) {
        // first() throws NoSuchElementException if the list is empty.
        return encoder.encodeString(formats.first().format(value))
    }
}
