/*
 * Gson adapter that reads a JSON array of strings, interning each so equal values share one String
 * instance, and writes an array back unchanged.
 */
package com.lanrivik.android.dvr

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class InternedArrayJsonAdapter : TypeAdapter<Array<String>>() {
    override fun read(reader: JsonReader?): Array<String>? {
        if (reader == null) {
            return null
        }

        reader.beginArray()
        val arr = mutableListOf<String>()
        while (reader.hasNext()) {
            arr.add(reader.nextString().intern())
        }
        reader.endArray()
        return arr.toTypedArray()
    }

    override fun write(out: JsonWriter?, value: Array<String>?) {
        if (out == null) {
            return
        }

        // A null array writes nothing at all, not even a JSON null.
        value ?: return
        out.beginArray()
        for (item in value) {
            out.value(item)
        }
        out.endArray()
    }
}
