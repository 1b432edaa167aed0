/*
 * Converts a HelpResponse to and from a JSON object that holds a required "submission_identifier"
 * string and a required "entities" array. Strings go through the String adapter from Moshi. The
 * array goes through an array adapter, which hands each element to the adapter Moshi holds for
 * HelpResponseEntity. Keys may come in any order: values are collected in locals, and their
 * presence is checked only after endObject.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class HelpResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<HelpResponse>() {
    /**
     * The index order here must match the when branches: 0 is submission_identifier and 1 is
     * entities.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("submission_identifier",
            "entities")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "submissionIdentifier")

    /**
     * Types.arrayOf builds the Array<HelpResponseEntity> type, and an empty JSON array yields an
     * empty array rather than an error.
     */
    private val entitiesAdapter: JsonAdapter<Array<HelpResponseEntity>> =
            moshi.adapter<Array<HelpResponseEntity>>(Types.arrayOf(HelpResponseEntity::class.java),
        emptySet(), "entities")

    override fun fromJson(reader: JsonReader): HelpResponse {
        var submissionIdentifier: String? = null
        var entities: Array<HelpResponseEntity>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    submissionIdentifier = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("submissionIdentifier",
                            "submission_identifier", reader)

                }
                1 -> {
                    // A null entities value throws here, while a missing entities key throws only
                    // in the constructor call below.
                    entities = entitiesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("entities",
                        "entities", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unrecognised keys and their values are discarded.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return HelpResponse(
            submissionIdentifier = submissionIdentifier ?: throw Util.missingProperty(
                "submissionIdentifier", "submission_identifier", reader),
            entities = entities ?: throw Util.missingProperty("entities", "entities", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: HelpResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("submission_identifier")
        stringAdapter.toJson(writer, value.submissionIdentifier)
        writer.name("entities")
        // Keys are written in the same order as options, with the submission identifier first.
        entitiesAdapter.toJson(writer, value.entities)
        writer.endObject()
    }

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("HelpResponse").append(')')
    }
}
