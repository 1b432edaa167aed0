/*
 * Maps a JavaCPP CharPointer to and from a plain JSON string for Moshi.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import org.bytedeco.javacpp.CharPointer

class CharPointerAdapter : JsonAdapter<CharPointer>() {
    override fun fromJson(reader: JsonReader): CharPointer {
        // nextString throws on a JSON null, so this never returns null.
        return CharPointer(reader.nextString())
    }

    override fun toJson(writer: JsonWriter, pointer: CharPointer?) {
        if (pointer == null) {
            writer.nullValue()
            return
        }
        writer.value(pointer.string)
    }
}
