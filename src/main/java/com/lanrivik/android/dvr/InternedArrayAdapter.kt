/*
 * Moshi adapter for nullable string arrays that interns each decoded element, so repeated values
 * share one String instance.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class InternedArrayAdapter: JsonAdapter<Array<String?>>() {
    override fun fromJson(reader: JsonReader): Array<String?>? {
        // A JSON null gives a null array, not an empty one.
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull()
        }

        val results = mutableListOf<String?>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Each element must be a string, because nextString throws on a JSON null element.
            results.add(reader.nextString().intern())
        }
        reader.endArray()

        return results.toTypedArray()
    }

    override fun toJson(writer: JsonWriter, value: Array<String?>?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginArray()
        for (x in value)
            // A null element is written as JSON null.
            writer.value(x)
        writer.endArray()
    }
}
