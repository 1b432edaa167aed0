/*
 * Converts ServerSideSettings to and from a JSON object with the keys global and client, using one
 * map adapter for both values. Both keys must appear with non-null maps, and unknown keys are
 * skipped. With no defaulted properties it needs no bit mask or reflective constructor, and it
 * builds the result directly after the loop.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ServerSideSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<ServerSideSettings>() {
    private val options: JsonReader.Options = JsonReader.Options.of("global", "client")
    /**
     * Built once and shared because both properties are Map<String, String>.
     */
    private val mapAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "global")

    override fun fromJson(reader: JsonReader): ServerSideSettings {
        var global: Map<String, String>? = null
        var client: Map<String, String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null throws unexpectedNull; a repeated key keeps the last map read.
                0 -> global = mapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("global", "global", reader)
                1 -> client = mapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("client", "client", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // global is checked before client, so an object missing both reports global.
        return if (global == null) throw Util.missingProperty(
                "global",
                "global",
                reader
        ) else if (client == null) throw Util.missingProperty("client", "client", reader) else ServerSideSettings(global, client)
    }

    /**
     * Writes global then client; a null value throws, so callers wanting null must wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: ServerSideSettings?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("global")
        mapAdapter.toJson(writer, value.global)
        writer.name("client")
        mapAdapter.toJson(writer, value.client)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ServerSideSettings)"
    }
}
