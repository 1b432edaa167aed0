/*
 * Reads and writes a HelpResponseEntity as a JSON object with the keys "name" and "signed_url",
 * both of them required non-null strings. fromJson walks the object once and matches each key by
 * its index in options. It builds the entity only after the whole object is consumed, so keys may
 * arrive in any order. toJson writes the same two keys in a fixed order.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HelpResponseEntityJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HelpResponseEntity>() {
    /**
     * selectName returns 0 for name and 1 for signed_url, so this order must match the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "signed_url")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "name")

    override fun fromJson(reader: JsonReader): HelpResponseEntity {
        var name: String? = null
        var signedURL: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A key that is present with a null value fails here at once, while an absent
                    // key fails only when the entity is built.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                1 -> {
                    signedURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signedURL",
                        "signed_url", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped, so extra fields in the input do not break parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return HelpResponseEntity(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            signedURL = signedURL ?: throw Util.missingProperty("signedURL", "signed_url",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: HelpResponseEntity?) {
        // Null is rejected; the adapter must be wrapped with nullSafe() to write null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("signed_url")
        stringAdapter.toJson(writer, value.signedURL)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("HelpResponseEntity").append(')')
    }
}
