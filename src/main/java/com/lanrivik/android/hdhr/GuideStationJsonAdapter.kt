/*
 * Reads and writes GuideStation objects, where GuideNumber and GuideName are required and the
 * other keys are optional. fromJson matches keys by index against options, gathers values in
 * locals and builds the station after the closing brace. The Guide array is decoded element by
 * element through the GuideAiring adapter that the Moshi instance provides. toJson emits the six
 * keys in options order.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GuideStationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GuideStation>() {

    /**
     * Indexes 0 through 5 here are the branch numbers in fromJson.
     */
    private val options = JsonReader.Options.of(
        "GuideNumber",
        "GuideName",
        "Affiliate",
        "ImageURL",
        "PosterURL",
        "Guide"
    )

    /**
     * GuideNumber and GuideName share this adapter, and fromJson treats a null result from it as
     * an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "number")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "affiliate")
    /**
     * Types.arrayOf makes Moshi compose an array adapter over the GuideAiring adapter. An error
     * inside any airing, such as a missing SeriesID, aborts the whole station.
     */
    private val airingsAdapter = moshi.adapter<Array<GuideAiring>>(Types.arrayOf(GuideAiring::class.java), emptySet(), "airings")

    override fun fromJson(reader: JsonReader): GuideStation {
        reader.beginObject()
        var number: String? = null
        var name: String? = null
        var affiliate: String? = null
        var image: String? = null
        var poster: String? = null
        var airings: Array<GuideAiring>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    number = stringAdapter.fromJson(reader)
                    if (number == null) {
                        throw Util.unexpectedNull("number", "GuideNumber", reader)
                    }
                }

                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "GuideName", reader)
                    }
                }

                2 -> affiliate = nullableStringAdapter.fromJson(reader)
                3 -> image = nullableStringAdapter.fromJson(reader)
                4 -> poster = nullableStringAdapter.fromJson(reader)
                // An absent Guide key leaves airings null, not empty.
                5 -> airings = airingsAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }  // Unknown name, skip it.
            }
        }
        reader.endObject()
        // Only a missing number or name raises missingProperty, so a station with no affiliate,
        // images or guide is still valid.
        return GuideStation(
            number = number ?: throw Util.missingProperty("number", "GuideNumber", reader),
            name = name ?: throw Util.missingProperty("name", "GuideName", reader),
            affiliate = affiliate,
            image = image,
            poster = poster,
            airings = airings,
        )
    }

    /**
     * Null optional fields, airings included, are passed to the writer as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: GuideStation?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("GuideNumber")
        stringAdapter.toJson(writer, value.number)
        writer.name("GuideName")
        stringAdapter.toJson(writer, value.name)
        writer.name("Affiliate")
        nullableStringAdapter.toJson(writer, value.affiliate)
        writer.name("ImageURL")
        nullableStringAdapter.toJson(writer, value.image)
        writer.name("PosterURL")
        nullableStringAdapter.toJson(writer, value.poster)
        writer.name("Guide")
        airingsAdapter.toJson(writer, value.airings)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(GuideStation)"
    }
}
