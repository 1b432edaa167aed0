package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import okio.Buffer
import org.bytedeco.javacpp.CharPointer

// Reads and writes the pointer's text as raw JSON rather than as a quoted string
class CharPointerBytesAdapter : JsonAdapter<CharPointer>() {
    override fun fromJson(reader: JsonReader): CharPointer {
        // nextSource consumes the next value's raw JSON text, so objects, arrays and quotes are
        // kept verbatim.
        return CharPointer(reader.nextSource().readUtf8())
    }

    override fun toJson(writer: JsonWriter, pointer: CharPointer?) {
        if (pointer == null) {
            writer.nullValue()
            return
        }
        val string = pointer.string
        // The bytes are written unescaped, so the text must already be valid JSON.
        writer.value(Buffer().write(string.toByteArray(Charsets.UTF_8)))
    }
}
