/*
 * Reads and writes RateLimitResponse as a one-member JSON object, mapping the key retry_interval
 * to pollInterval through Moshi's primitive int adapter. No mask is kept because the property has
 * no default, so decoding fails outright when the key is absent.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RateLimitResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RateLimitResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("retry_interval")

    private val intAdapter: JsonAdapter<Int> = 
        moshi.adapter(Int::class.javaPrimitiveType, emptySet<Annotation>(), "pollInterval")

    override fun fromJson(reader: JsonReader): RateLimitResponse {
        // Stays null until retry_interval is read; a repeated key overwrites the earlier value.
        var pollInterval: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null throws at once, naming both the property and its JSON key.
                0 -> pollInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pollInterval",
                        "retry_interval", reader)
            }
        }
        reader.endObject()
        // An absent key throws a missing-property error instead of building an object.
        return RateLimitResponse(
            pollInterval = pollInterval ?: throw Util.missingProperty("pollInterval", "retry_interval",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: RateLimitResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("retry_interval")
        intAdapter.toJson(writer, value.pollInterval)
        writer.endObject()
    }

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("RateLimitResponse").append(')')
    }
}
