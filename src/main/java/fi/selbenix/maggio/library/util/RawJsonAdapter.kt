/*
 * A Gson adapter that keeps a JSON value as raw text. read parses any value and reserializes it to
 * a compact string, and write emits the string verbatim.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter : TypeAdapter<String>() {
    override fun write(writer: JsonWriter?, value: String?) {
        writer?.jsonValue(value)
    }

    override fun read(reader: JsonReader): String {
        return JsonParser.parseReader(reader).toString()
    }
}
