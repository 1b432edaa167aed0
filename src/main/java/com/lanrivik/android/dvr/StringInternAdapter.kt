/*
 * Reads and writes JSON string values for Moshi, writing JSON null when the value is null.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

// Interns decoded strings so repeated values share one instance
class StringInternAdapter : JsonAdapter<String>() {
    override fun fromJson(reader: JsonReader): String {
        // nextString throws on a JSON null instead of returning null.
        return reader.nextString().intern()
    }

    override fun toJson(writer: JsonWriter, value: String?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.value(value)
    }
}
