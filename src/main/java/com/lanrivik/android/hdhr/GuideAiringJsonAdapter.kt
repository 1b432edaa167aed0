/*
 * Converts between GuideAiring objects and JSON objects with capitalised keys such as StartTime
 * and SeriesID. fromJson walks the object once, matches each key to its index in options, and
 * keeps each value in a local. It builds the airing only after endObject, so key order in the
 * input does not matter. StartTime, EndTime, Title and SeriesID are required and raise an error
 * when null or absent; the other six stay null. toJson writes all ten keys in options order
 * through the same field adapters, so the qualifier handling applies both ways.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.dvr.InternedArray
import com.lanrivik.android.dvr.InternedString
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [GuideAiring]; `filter` and `seriesID` use the qualifiers
 * declared on their adapter fields.
 */
class GuideAiringJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GuideAiring>() {
    /**
     * The position of each name here is the index that the when in fromJson switches on, so
     * inserting or reordering a name means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "StartTime",
        "EndTime",
        "Title",
        "EpisodeTitle",
        "EpisodeNumber",
        "Synopsis",
        "OriginalAirdate",
        "Filter",
        "ImageURL",
        "SeriesID"
    )

    /**
     * A primitive long adapter shared by StartTime and EndTime; the last argument only names the
     * field for Moshi's diagnostics.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "startTime")
    private val titleAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "episodeTitle")
    /**
     * The boxed Long type is what lets OriginalAirdate hold null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "originalAirdate")
    @field:InternedArray
    private val nullableArrayOfStringAtInternedArrayAdapter: JsonAdapter<Array<String>?> = moshi.adapter(Types.arrayOf(String::class.java), Types.getFieldJsonQualifierAnnotations(javaClass, "nullableArrayOfStringAtInternedArrayAdapter"), "filter")
    /**
     * This uses the same lookup with InternedString, so SeriesID is read and written by whichever
     * adapter the Moshi instance has registered for that qualifier.
     */
    @field:InternedString
    private val stringAtInternedStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, Types.getFieldJsonQualifierAnnotations(javaClass, "stringAtInternedStringAdapter"), "seriesID")

    /**
     * Each known key is read with its field adapter, and a repeated key overwrites the earlier
     * value. For example, {"StartTime":100,"EndTime":200,"Title":"News","SeriesID":"S1"} yields an
     * airing whose six optional fields are all null.
     */
    override fun fromJson(reader: JsonReader): GuideAiring {
        reader.beginObject()
        var startTime: Long? = null
        var endTime: Long? = null
        var title: String? = null
        var episodeTitle: String? = null
        var episodeNumber: String? = null
        var synopsis: String? = null
        var originalAirdate: Long? = null
        var filter: Array<String>? = null
        var imageURL: String? = null
        var seriesID: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    startTime = longAdapter.fromJson(reader)
                    // A JSON null for a required field fails at once, reporting the Kotlin name,
                    // the JSON name and the reader path, without waiting for the end of the
                    // object.
                    if (startTime == null) {
                        throw Util.unexpectedNull("startTime", "StartTime", reader)
                    }
                }

                1 -> {
                    endTime = longAdapter.fromJson(reader)
                    if (endTime == null) {
                        throw Util.unexpectedNull("endTime", "EndTime", reader)
                    }
                }

                2 -> {
                    title = titleAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "Title", reader)
                    }
                }

                3 -> episodeTitle = nullableStringAdapter.fromJson(reader)
                4 -> episodeNumber = nullableStringAdapter.fromJson(reader)
                5 -> synopsis = nullableStringAdapter.fromJson(reader)
                6 -> originalAirdate = nullableLongAdapter.fromJson(reader)
                7 -> filter = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                8 -> imageURL = nullableStringAdapter.fromJson(reader)
                9 -> {
                    seriesID = stringAtInternedStringAdapter.fromJson(reader)
                    if (seriesID == null) {
                        throw Util.unexpectedNull("seriesID", "SeriesID", reader)
                    }
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks fail only when a required key never appeared. EpisodeNumber feeds
        // seasonEpisode and ImageURL feeds image.
        return GuideAiring(
            startTime = startTime ?: throw Util.missingProperty("startTime", "StartTime", reader),
            endTime = endTime ?: throw Util.missingProperty("endTime", "EndTime", reader),
            title = title ?: throw Util.missingProperty("title", "Title", reader),
            episodeTitle = episodeTitle,
            seasonEpisode = episodeNumber,
            synopsis = synopsis,
            originalAirdate = originalAirdate,
            filter = filter,
            image = imageURL,
            seriesID = seriesID ?: throw Util.missingProperty("seriesID", "SeriesID", reader)
        )
    }

    /**
     * Optional properties that are null are still passed to the writer, and when serializeNulls is
     * off JsonWriter drops those keys.
     */
    override fun toJson(writer: JsonWriter, value: GuideAiring?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("StartTime")
        longAdapter.toJson(writer, value.startTime)
        writer.name("EndTime")
        longAdapter.toJson(writer, value.endTime)
        writer.name("Title")
        titleAdapter.toJson(writer, value.title)
        writer.name("EpisodeTitle")
        nullableStringAdapter.toJson(writer, value.episodeTitle)
        writer.name("EpisodeNumber")
        nullableStringAdapter.toJson(writer, value.seasonEpisode)
        writer.name("Synopsis")
        nullableStringAdapter.toJson(writer, value.synopsis)
        writer.name("OriginalAirdate")
        nullableLongAdapter.toJson(writer, value.originalAirdate)
        writer.name("Filter")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value.filter)
        writer.name("ImageURL")
        nullableStringAdapter.toJson(writer, value.image)
        writer.name("SeriesID")
        stringAtInternedStringAdapter.toJson(writer, value.seriesID)
        writer.endObject()
    }

    /**
     * This fixed label names the target type and is shown whenever the adapter is printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(GuideAiring)"
    }
}
