/*
 * Gson adapter that moves text between JSON strings and JavaCPP CharPointer buffers; read
 * allocates a new pointer each time, and write emits the pointer's string or null.
 */
package com.lanrivik.android.dvr

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.bytedeco.javacpp.CharPointer

class NativeStringAdapter : TypeAdapter<CharPointer>() {
    override fun write(output: JsonWriter?, value: CharPointer?) {
        output?.value(value?.string)
    }

    override fun read(reader: JsonReader?) : CharPointer? {
        return CharPointer(reader!!.nextString())
    }
}
