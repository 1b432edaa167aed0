/*
 * Reads and writes LineupStatus as a JSON object whose keys are ScanInProgress, ScanPossible,
 * Source, Found, Progress and SourceList. fromJson accepts keys in any order, records in a bitmask
 * which properties were read, then builds the object directly when all six were read or through
 * Kotlin's default-argument constructor otherwise. That constructor is looked up by reflection
 * once and cached in a field shared by later calls. toJson writes all six keys in a fixed order.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.io.IOException
import java.lang.reflect.Constructor

class LineupStatusJsonAdapter(moshi: Moshi) : JsonAdapter<LineupStatus>() {
    /**
     * The position of each name is the index selectName returns, so reordering these names means
     * renumbering the when branches in fromJson.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("ScanInProgress", "ScanPossible", "Source", "Found",
                    "Progress", "SourceList")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "scanInProgress")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "source")

    private val stringArrayAdapter: JsonAdapter<Array<String>> = moshi.adapter(Types.arrayOf(
            String::class.java), emptySet(), "sourceList")

    /**
     * Volatile makes a constructor cached by one thread visible to others; if two threads race,
     * both just look it up.
     */
    @Volatile
    private var constructorRef: Constructor<LineupStatus>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"LineupStatus"})"

    override fun fromJson(reader: JsonReader): LineupStatus {
        // These zeros are placeholders: when a key is absent its mask bit stays set and the
        // constructor applies the class default instead.
        var scanInProgress: Int? = 0
        var scanPossible: Int? = 0
        var source: String? = null
        var found: Int? = 0
        var progress: Int? = 0
        var sourceList: Array<String>? = null
        // A set bit marks a property that was not read and keeps its default value
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a non-null property throws, naming both the
                    // property and the JSON key.
                    scanInProgress = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scanInProgress", "ScanInProgress", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    scanPossible = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scanPossible", "ScanPossible", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    // Source is the only property that accepts null without throwing.
                    source = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    found = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("found", "Found", reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    progress = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("progress", "Progress", reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    sourceList = stringArrayAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sourceList", "SourceList", reader)
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Starting from -1, clearing the low six bits leaves -64 (0xFFFFFFC0), meaning every key
        // was read; if Progress is missing, bit 0x10 stays set and the mask is -48.
        if (mask0 == -64) {
            return LineupStatus(
                    scanInProgress = scanInProgress as Int,
                    scanPossible = scanPossible as Int,
                    source = source,
                    found = found as Int,
                    progress = progress as Int,
                    sourceList = sourceList as Array<String>
            )
        }
        // Some properties are missing: use the synthetic constructor that fills in defaults
        val localConstructor: Constructor<LineupStatus> = this.constructorRef
                ?: LineupStatus::class.java.getDeclaredConstructor(
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        Array<String>::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
        // The mask tells Kotlin's default-argument constructor which arguments to replace with
        // defaults, and the trailing null fills the marker parameter.
        return localConstructor.newInstance(
                scanInProgress,
                scanPossible,
                source,
                found,
                progress,
                sourceList,
                mask0,
                null
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: LineupStatus?) {
        // A null value is rejected here; callers must wrap the adapter with nullSafe to write
        // null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ScanInProgress")
        intAdapter.toJson(writer, value_.scanInProgress)
        writer.name("ScanPossible")
        intAdapter.toJson(writer, value_.scanPossible)
        writer.name("Source")
        stringAdapter.toJson(writer, value_.source)
        writer.name("Found")
        intAdapter.toJson(writer, value_.found)
        writer.name("Progress")
        intAdapter.toJson(writer, value_.progress)
        writer.name("SourceList")
        stringArrayAdapter.toJson(writer, value_.sourceList)
        writer.endObject()
    }
}
