/*
 * Moshi adapter that maps poll_interval to and from pollInterval. fromJson skips unknown names and
 * throws when poll_interval is JSON null. It also throws, after the object closes, if the field
 * never appeared. toJson rejects a null value.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * @suppress
 */
class VerifyPinCodeNotReadyResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VerifyPinCodeNotReadyResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("poll_interval")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "pollInterval")

    override fun toString(): String = "GeneratedJsonAdapter(VerifyPinCodeNotReadyResponse)"

    override fun toJson(writer: JsonWriter, value: VerifyPinCodeNotReadyResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("poll_interval")
        intAdapter.toJson(writer, value.pollInterval)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): VerifyPinCodeNotReadyResponse? {
        // Nullable so an absent field can be told apart from any real value, including 0.
        var pollInterval: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // If the key repeats, the last occurrence wins.
                0 -> pollInterval = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("pollInterval", "poll_interval", reader)
            }
        }
        reader.endObject()
        // The missing-property check runs only after endObject, so the whole object is consumed
        // before the error is raised.
        return VerifyPinCodeNotReadyResponse(
            pollInterval = pollInterval ?: throw Util.missingProperty("pollInterval",
                "poll_interval", reader)
        )
    }
}
