/*
 * Moshi adapter for VerifyPinCodeReadyResponse. toJson writes server, then code. fromJson accepts
 * the fields in any order and skips unrecognised names. Both fields are required: a JSON null
 * throws as soon as it is read, while an absent field throws only after the object has been
 * closed.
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
class VerifyPinCodeReadyResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VerifyPinCodeReadyResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("server", "code")

    /**
     * One String adapter serves both fields, since neither carries qualifier annotations.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "server")

    override fun toString(): String = "GeneratedJsonAdapter(VerifyPinCodeReadyResponse)"

    override fun toJson(writer: JsonWriter, value: VerifyPinCodeReadyResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("server")
        stringAdapter.toJson(writer, value.server)
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): VerifyPinCodeReadyResponse? {
        // Each stays null until its key is read, which lets the final checks detect a missing
        // field.
        var server: String? = null
        var code: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> server = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("server",
                    "server", reader)
                1 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code",
                    "code", reader)
            }
        }
        reader.endObject()
        // For example, {"server":"x"} reaches this point with code null and fails with a
        // missing-property error for code.
        return VerifyPinCodeReadyResponse(
            server = server ?: throw Util.missingProperty("server", "server", reader),
            code = code ?: throw Util.missingProperty("code", "code", reader)
        )
    }
}
