/*
 * A Gson deserializer that turns a JSON string element into a Date by trying formats in order
 * through parseDate.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

class DateParser(val formats: List<DateFormat> = DateFormats.formats()) : JsonDeserializer<Date> {
  override fun deserialize(
    element: JsonElement?,
    type: Type?,
    ctx: JsonDeserializationContext?
  ): Date {
    // A null element or an unparseable string throws rather than returning null.
    val date = element?.asString ?: throw Exception("could not get date")
    return parseDate(formats, date) ?: throw Exception("Could not parse date string: $date")
  }
}
