/*
 * Gson adapter that captures any single JSON value as compact JSON text in a CharPointer and
 * writes that text back verbatim. read walks the value recursively through copyValue into a
 * StringWriter.
 */
package com.lanrivik.android.dvr

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.bytedeco.javacpp.CharPointer
import java.io.StringWriter

class RawJsonAdapter : TypeAdapter<CharPointer?>() {
    private fun copyValue(input: JsonReader, output: JsonWriter) {
        when (input.peek()) {
        JsonToken.STRING -> output.value(input.nextString())
        // Numbers pass through as raw text, so their written form is kept rather than reparsed
        // into a double.
        JsonToken.NUMBER -> output.jsonValue(input.nextString())
        JsonToken.BOOLEAN -> output.value(input.nextBoolean())
        JsonToken.NULL -> {
            input.nextNull()
            output.nullValue()
        }
        JsonToken.BEGIN_ARRAY -> {
            input.beginArray()
            output.beginArray()
            while (input.hasNext()) {
                copyValue(input, output)
            }
            input.endArray()
            output.endArray()
        }
        JsonToken.BEGIN_OBJECT -> {
            input.beginObject()
            output.beginObject()
            // Each member takes two passes: the NAME branch writes the key, and the next pass
            // copies its value.
            while (input.hasNext()) {
                copyValue(input, output)
            }
            input.endObject()
            output.endObject()
        }
        JsonToken.NAME -> output.name(input.nextName())
        // Reaching an end token means the reader had no value left to copy.
        JsonToken.END_DOCUMENT, JsonToken.END_OBJECT, JsonToken.END_ARRAY -> throw IllegalArgumentException()
        else -> throw IllegalArgumentException()
        }
    }
    override fun read(reader: JsonReader?): CharPointer? {
        if (reader == null) {
            return null
        }
        val writer = StringWriter()
        copyValue(reader, JsonWriter(writer))
        writer.close()
        val string = writer.toString()
        return if (string.isEmpty()) { null } else { CharPointer(string) }
    }

    override fun write(out: JsonWriter?, value: CharPointer?) {
        // The text is written unescaped, so it must already be valid JSON; a null pointer writes
        // JSON null.
        out?.jsonValue(value?.string)
    }
}
