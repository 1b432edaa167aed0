/*
 * Converts SearchGroup to and from a JSON object with the capitalised keys ID, Name, Summary,
 * SeriesID, Image and Demo. ID and Name must be present non-null strings, Summary, SeriesID and
 * Image may be null or missing, and Demo is a boolean with a constructor default. Unknown keys are
 * skipped. Only Demo's presence is tracked in the mask, and it decides between the normal
 * constructor and a cached reflective one.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SearchGroupJsonAdapter(moshi: Moshi) : JsonAdapter<SearchGroup>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ID", "Name", "Summary", "SeriesID", "Image", "Demo")
    /**
     * One non-null string adapter serves both ID and Name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ID")
    /**
     * Shared by Summary, SeriesID and Image, the three optional strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "Summary")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "Demo")

    @Volatile
    private var constructorRef: Constructor<SearchGroup>? = null

    override fun fromJson(reader: JsonReader): SearchGroup {
        // Only a placeholder when Demo is absent; in that case the constructor replaces it with
        // its own default because bit 0x20 stays set.
        var demo = false
        reader.beginObject()
        // A cleared bit marks a defaulted property read from JSON; only Demo has a default.
        var mask = -1
        var id: String? = null
        var name: String? = null
        var summary: String? = null
        var seriesId: String? = null
        var image: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for ID throws here; a missing ID is caught after the loop by
                // missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ID", "ID", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Name", "Name", reader)
                // Missing and explicit null both leave these fields null; no default is applied to
                // them.
                2 -> summary = nullableStringAdapter.fromJson(reader)
                3 -> seriesId = nullableStringAdapter.fromJson(reader)
                4 -> image = nullableStringAdapter.fromJson(reader)
                5 -> {
                    demo = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Demo", "Demo", reader)
                    // Bit 0x20 is bit 5, matching Demo's position as the sixth constructor
                    // parameter.
                    mask = mask and 0x20.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: ID, Name and Demo present gives -1 & ~0x20 = ~0x20 and the plain constructor;
        // with Demo absent the mask stays -1, and only bit 5 has any effect.
        if (mask == 0x20.inv()) {
            // ID is checked before Name, so an object missing both reports ID.
            return if (id == null) throw Util.missingProperty("ID", "ID", reader) else if (name == null) throw Util.missingProperty(
                    "Name",
                    "Name",
                    reader
            ) else SearchGroup(id, name, summary, seriesId, image, demo)
        }
        // Demo is absent: use the synthetic constructor that fills in its default from the mask.
        val localConstructor = constructorRef ?: SearchGroup::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                Boolean::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // The required-field checks run again here, before the reflective call, so a missing ID or
        // Name still throws missingProperty.
        return localConstructor.newInstance(
                id ?: throw Util.missingProperty("ID", "ID", reader),
                name ?: throw Util.missingProperty("Name", "Name", reader),
                summary,
                seriesId,
                image,
                demo,
                mask,
                null
        )
    }

    /**
     * Writes all six keys in fixed order; a null value throws, as in the other adapters.
     */
    override fun toJson(writer: JsonWriter, value: SearchGroup?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ID")
        stringAdapter.toJson(writer, value.ID)
        writer.name("Name")
        stringAdapter.toJson(writer, value.Name)
        writer.name("Summary")
        nullableStringAdapter.toJson(writer, value.Summary)
        writer.name("SeriesID")
        nullableStringAdapter.toJson(writer, value.SeriesID)
        writer.name("Image")
        nullableStringAdapter.toJson(writer, value.Image)
        writer.name("Demo")
        booleanAdapter.toJson(writer, value.Demo)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SearchGroup)"
    }
}
