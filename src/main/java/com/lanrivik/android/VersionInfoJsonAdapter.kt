/*
 * Moshi adapter for VersionInfo. fromJson walks the object's names, fills each field once it
 * matches, and skips any other name. It then builds the object and throws if a field was absent or
 * null. toJson writes both fields in a fixed order and rejects a null value.
 */
package com.lanrivik.android

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VersionInfoJsonAdapter(moshi: Moshi) : JsonAdapter<VersionInfo>() {
    /**
     * Name order here sets the indices that selectName returns: 0 for version and 1 for host.
     */
    private val options = JsonReader.Options.of("version", "host")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "version")

    override fun toString() = "GeneratedJsonAdapter(VersionInfo)"

    override fun fromJson(reader: JsonReader): VersionInfo {
        var version: String? = null
        var host: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws at once rather than being treated as absent. If a
                // name repeats, the later value wins.
                0 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)
                1 -> host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host", "host", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field never seen in the object throws a missing property error here, after the whole
        // object has been read.
        return VersionInfo(
                version = version ?: throw Util.missingProperty("version", "version", reader),
                host = host ?: throw Util.missingProperty("host", "host", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: VersionInfo?) {
        if (value_ == null) {
            // Null is refused here; nullSafe() must wrap the adapter to write null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.name("host")
        stringAdapter.toJson(writer, value_.host)
        writer.endObject()
    }
}
