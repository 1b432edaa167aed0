/*
 * Converts Airing objects to and from a JSON object with capitalised keys such as Source, Time and
 * Raw, using Moshi. The constructor resolves one Moshi adapter per distinct value type and
 * qualifier, and several keys share one adapter: SeriesID, ProgramID, OriginalDate, EpisodeTitle,
 * EventTitle and Image all go through seriesIdAdapter. fromJson reads keys into locals and records
 * in a bit mask which defaulted constructor parameters it saw. It then calls the Airing
 * constructor directly, or, when something was absent, calls Kotlin's default-argument constructor
 * reflectively and caches it. toJson writes all 25 keys in the same order as the options list.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.bytedeco.javacpp.CharPointer

/**
 * One adapter instance holds only resolved adapters and a constructor cache, so the same instance
 * can serve repeated reads and writes.
 */
@Suppress("RedundantVisibilityModifier")
public class AiringJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Airing>() {
    /**
     * Key order fixes the index that selectName returns. Each index is also the case number in
     * fromJson, the position of the matching Airing constructor parameter and that parameter's
     * mask bit, so inserting a key here shifts every later case, bit and argument.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "Source",
            "Channel",
            "Channels",
            "SeriesID",
            "ProgramID",
            "OriginalDate",
            "Time",
            "Duration",
            "Title",
            "EpisodeTitle",
            "EventTitle",
            "Summary",
            "FullSummary",
            "Image",
            "TeamIDs",
            "SeasonNumber",
            "EpisodeNumber",
            "Categories",
            "Genres",
            "Tags",
            "Directors",
            "Cast",
            "ReleaseYear",
            "QualityRating",
            "Raw")

    /**
     * Qualifier annotations are read back reflectively from this field by the name given as a
     * string, so that string must stay equal to the field name; the other qualified adapters below
     * follow the same pattern. The last argument names the property in Moshi's lookup error
     * messages.
     */
    @InternedString
    private val stringAtInternedStringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java,
            Types.getFieldJsonQualifierAnnotations(AiringJsonAdapter::class.java, "stringAtInternedStringAdapter"),
            "source")

    /**
     * Same String type and InternedString qualifier as above, but typed nullable because Channel
     * may be JSON null, whereas a null Source is rejected in fromJson.
     */
    @InternedString
    private val nullableStringAtInternedStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            Types.getFieldJsonQualifierAnnotations(AiringJsonAdapter::class.java, "nullableStringAtInternedStringAdapter"),
            "channel")

    /**
     * Shared by Channels, TeamIDs, Categories, Genres and Tags; a JSON null is stored as a null
     * array.
     */
    @InternedArray
    private val nullableArrayOfStringAtInternedArrayAdapter: JsonAdapter<Array<String>?> = moshi.adapter(Types.arrayOf(String::class.java),
            Types.getFieldJsonQualifierAnnotations(AiringJsonAdapter::class.java, "nullableArrayOfStringAtInternedArrayAdapter"),
            "channels")

    /**
     * Unqualified nullable String adapter, reused despite its name for six keys, so changing it
     * changes all of them.
     */
    private val seriesIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "seriesID")

    /**
     * Primitive long adapter shared by Time and EpisodeNumber; fromJson rejects a JSON null for
     * either with unexpectedNull, though both may be absent.
     */
    private val timeAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "time")

    /**
     * Primitive int adapter shared by Duration and SeasonNumber, with the same rejection of JSON
     * null.
     */
    private val durationAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "duration")

    private val titleAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

    /**
     * Summary and FullSummary both become CharPointer values through the adapter Moshi holds for
     * the NativeString qualifier.
     */
    @NativeString
    private val nullableCharPointerAtNativeStringAdapter: JsonAdapter<CharPointer?> =
            moshi.adapter(CharPointer::class.java,
            Types.getFieldJsonQualifierAnnotations(AiringJsonAdapter::class.java, "nullableCharPointerAtNativeStringAdapter"),
            "summaryValue")

    /**
     * Unqualified String array adapter for Directors and Cast, separate from the interned array
     * adapter because it carries no qualifier.
     */
    private val directorsAdapter: JsonAdapter<Array<String>> = moshi.adapter(Types.arrayOf(String::class.java),
            emptySet(), "directors")

    /**
     * Boxed Integer type, so ReleaseYear may be JSON null as well as absent.
     */
    private val releaseYearAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "releaseYear")

    /**
     * Boxed Double, so QualityRating may be null; it fills Airing's qualityRatingValue.
     */
    private val qualityRatingAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(),
            "qualityRatingValue")

    /**
     * Raw uses the RawJson qualifier, distinct from the NativeString one used by the summaries,
     * though both yield a CharPointer.
     */
    @RawJson
    private val nullableCharPointerAtRawJsonAdapter: JsonAdapter<CharPointer?> =
            moshi.adapter(CharPointer::class.java,
            Types.getFieldJsonQualifierAnnotations(AiringJsonAdapter::class.java, "nullableCharPointerAtRawJsonAdapter"),
            "raw")

    @Volatile
    private var constructorRef: Constructor<Airing>? = null

    /**
     * Reads one JSON object, skipping unknown keys, and builds an Airing. Source, Duration and
     * Title must be present and non-null, while Time, SeasonNumber and EpisodeNumber may be absent
     * but reject JSON null.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "UNCHECKED_CAST")
    public override fun fromJson(reader: JsonReader): Airing {
        // Locals start as null or zero; for a defaulted parameter left unread, the start value is
        // only a placeholder, because its set mask bit tells the constructor to use the default
        // instead.
        var source: String? = null
        var channel: String? = null
        var channels: Array<String>? = null
        var seriesID: String? = null
        var programID: String? = null
        var originalDate: String? = null
        var time: Long = 0L
        // Boxed, unlike time, so absence can be told from zero: Duration has no default and its
        // absence raises missingProperty.
        var duration: Int? = null
        var title: String? = null
        var episodeTitle: String? = null
        var eventTitleValue: String? = null
        var summaryValue: CharPointer? = null
        var fullSummaryValue: CharPointer? = null
        var image: String? = null
        var teamIDs: Array<String>? = null
        var seasonNumber: Int = 0
        var episodeNumber: Long = 0L
        var categories: Array<String>? = null
        var genres: Array<String>? = null
        var tags: Array<String>? = null
        var directors: Array<String>? = null
        var cast: Array<String>? = null
        var releaseYear: Int? = null
        var qualityRatingValue: Double? = null
        var raw: CharPointer? = null
        // Starts with every bit set; reading a defaulted property clears bit n, where n is its
        // constructor position, so a bit still set means use the default. Example: reading
        // Channels at position 2 ANDs with 0xfffffffb, turning the low byte from 0xff into 0xfb.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of a matched key in options, or -1 for any other name.
            // A repeated key overwrites the earlier value, and its bit is already clear.
            when (reader.selectName(options)) {
                -1 -> {
                    // The name and its whole value, including nested objects or arrays, are
                    // skipped so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Present but null gives unexpectedNull here, a different error from absent,
                    // which gives missingProperty when the Airing is built.
                    source = stringAtInternedStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source",
                            "Source", reader)
                }
                1 -> {
                    // Channel clears no bit, because its parameter is not one the mask tracks; its
                    // value, null if absent, is passed as is.
                    channel = nullableStringAtInternedStringAdapter.fromJson(reader)
                }
                2 -> {
                    channels = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    seriesID = seriesIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    programID = seriesIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    originalDate = seriesIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    time = timeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time",
                            "Time", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    duration = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                            "Duration", reader)
                }
                8 -> {
                    title = titleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "Title", reader)
                }
                9 -> {
                    episodeTitle = seriesIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    eventTitleValue = seriesIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    // Like Channel, Summary and Image clear no bit and pass null when absent;
                    // FullSummary, read by the same adapter, does clear bit 12.
                    summaryValue = nullableCharPointerAtNativeStringAdapter.fromJson(reader)
                }
                12 -> {
                    fullSummaryValue = nullableCharPointerAtNativeStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    image = seriesIdAdapter.fromJson(reader)
                }
                14 -> {
                    teamIDs = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                15 -> {
                    seasonNumber = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seasonNumber",
                            "SeasonNumber", reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                16 -> {
                    // EpisodeNumber is a Long read by the same adapter as Time, and SeasonNumber
                    // above an Int read by the Duration adapter.
                    episodeNumber = timeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("episodeNumber",
                            "EpisodeNumber", reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                17 -> {
                    categories = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }
                18 -> {
                    genres = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffbffff.toInt()
                }
                19 -> {
                    tags = nullableArrayOfStringAtInternedArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }
                20 -> {
                    directors = directorsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffefffff.toInt()
                }
                21 -> {
                    cast = directorsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffdfffff.toInt()
                }
                22 -> {
                    releaseYear = releaseYearAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffbfffff.toInt()
                }
                23 -> {
                    qualityRatingValue = qualityRatingAdapter.fromJson(reader)
                    mask0 = mask0 and 0xff7fffff.toInt()
                }
                24 -> {
                    raw = nullableCharPointerAtRawJsonAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfeffffff.toInt()
                }
            }
        }
        // The mask is complete only once endObject has consumed the closing brace after the last
        // key.
        reader.endObject()
        // 0xfe002983 has bits 0, 1, 7, 8, 11 and 13 set for the six untracked parameters and bits
        // 25 to 31 beyond the 25 parameters, so equality means every defaulted property appeared.
        // If only Tags is absent, bit 19 stays set, giving 0xfe082983 and the reflective path.
        if (mask0 == 0xfe002983.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return Airing(
                source = source ?: throw Util.missingProperty("source", "Source", reader),
                channel = channel,
                channels = channels,
                seriesID = seriesID,
                programID = programID,
                originalDate = originalDate,
                time = time,
                duration = duration ?: throw Util.missingProperty("duration", "Duration", reader),
                title = title ?: throw Util.missingProperty("title", "Title", reader),
                episodeTitle = episodeTitle,
                eventTitle = eventTitleValue,
                summaryValue = summaryValue,
                fullSummaryValue = fullSummaryValue,
                imageURL = image,
                teamIDs = teamIDs,
                seasonNumber = seasonNumber,
                episodeNumber = episodeNumber,
                categories = categories,
                genres = genres,
                tags = tags,
                directors = directors,
                cast = cast,
                releaseYear = releaseYear,
                qualityRatingValue = qualityRatingValue,
                raw = raw
            )
        } else {
            // Reflectively invoke the synthetic constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Airing> = this.constructorRef ?: Airing::class.java.getDeclaredConstructor(String::class.java, String::class.java, Array<String>::class.java, String::class.java, String::class.java, String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java, CharPointer::class.java, CharPointer::class.java, String::class.java, Array<String>::class.java, Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Array<String>::class.java, Array<String>::class.java, Array<String>::class.java, Array<String>::class.java, Array<String>::class.java, Int::class.javaObjectType, Double::class.javaObjectType, CharPointer::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // Cached only after getDeclaredConstructor succeeds; that lookup fails if the
                // listed types stop matching Airing's default-argument constructor: the 25
                // parameter types in order, then the int mask, then Kotlin's
                // DefaultConstructorMarker.
                this.constructorRef = it
            }
            // Arguments follow constructor order, then mask0, whose set bits make the constructor
            // substitute defaults, then null for the marker. Required properties are still checked
            // first, so a missing Title fails before the call.
            return localConstructor.newInstance(
                source ?: throw Util.missingProperty("source", "Source", reader),
                channel,
                channels,
                seriesID,
                programID,
                originalDate,
                time,
                duration ?: throw Util.missingProperty("duration", "Duration", reader),
                title ?: throw Util.missingProperty("title", "Title", reader),
                episodeTitle,
                eventTitleValue,
                summaryValue,
                fullSummaryValue,
                image,
                teamIDs,
                seasonNumber,
                episodeNumber,
                categories,
                genres,
                tags,
                directors,
                cast,
                releaseYear,
                qualityRatingValue,
                raw,
                mask0,
                null
            )
        }
    }

    /**
     * Writes every property under the same capitalised keys fromJson accepts, in options order,
     * passing nullable values straight to their adapters.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    public override fun toJson(writer: JsonWriter, value_: Airing?): Unit {
        // A null Airing is refused; wrapping this adapter with nullSafe() handles null before this
        // method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Each writer.name call must come right before the value written for that key.
        writer.beginObject()
        writer.name("Source")
        stringAtInternedStringAdapter.toJson(writer, value_.source)
        writer.name("Channel")
        nullableStringAtInternedStringAdapter.toJson(writer, value_.channel)
        writer.name("Channels")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value_.channels)
        writer.name("SeriesID")
        seriesIdAdapter.toJson(writer, value_.seriesID)
        writer.name("ProgramID")
        seriesIdAdapter.toJson(writer, value_.programID)
        writer.name("OriginalDate")
        seriesIdAdapter.toJson(writer, value_.originalDate)
        writer.name("Time")
        timeAdapter.toJson(writer, value_.time)
        writer.name("Duration")
        durationAdapter.toJson(writer, value_.duration)
        writer.name("Title")
        titleAdapter.toJson(writer, value_.title)
        writer.name("EpisodeTitle")
        seriesIdAdapter.toJson(writer, value_.episodeTitle)
        writer.name("EventTitle")
        seriesIdAdapter.toJson(writer, value_.eventTitle)
        writer.name("Summary")
        nullableCharPointerAtNativeStringAdapter.toJson(writer, value_.summaryValue)
        writer.name("FullSummary")
        nullableCharPointerAtNativeStringAdapter.toJson(writer, value_.fullSummaryValue)
        writer.name("Image")
        seriesIdAdapter.toJson(writer, value_.imageURL)
        writer.name("TeamIDs")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value_.teamIDs)
        writer.name("SeasonNumber")
        durationAdapter.toJson(writer, value_.seasonNumber)
        writer.name("EpisodeNumber")
        timeAdapter.toJson(writer, value_.episodeNumber)
        writer.name("Categories")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value_.categories)
        writer.name("Genres")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value_.genres)
        writer.name("Tags")
        nullableArrayOfStringAtInternedArrayAdapter.toJson(writer, value_.tags)
        writer.name("Directors")
        directorsAdapter.toJson(writer, value_.directors)
        writer.name("Cast")
        directorsAdapter.toJson(writer, value_.cast)
        writer.name("ReleaseYear")
        releaseYearAdapter.toJson(writer, value_.releaseYear)
        writer.name("QualityRating")
        qualityRatingAdapter.toJson(writer, value_.qualityRatingValue)
        writer.name("Raw")
        nullableCharPointerAtRawJsonAdapter.toJson(writer, value_.raw)
        writer.endObject()
    }

    /**
     * 28 is exactly the length of the finished text, so the builder never grows.
     */
    public override fun toString(): String = StringBuilder(28).apply {
        append("GeneratedJsonAdapter(").append("Airing").append(')')
    }.toString()
}
