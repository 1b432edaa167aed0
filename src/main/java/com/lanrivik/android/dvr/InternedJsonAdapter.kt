/*
 * Gson adapter that reads a JSON string and interns it, so repeated equal values share one
 * instance; writing passes the value through unchanged.
 */
package com.lanrivik.android.dvr

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class InternedJsonAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader?): String {
        return reader!!.nextString().intern()
    }

    override fun write(out: JsonWriter?, value: String?) {
        out?.value(value)
    }
}
