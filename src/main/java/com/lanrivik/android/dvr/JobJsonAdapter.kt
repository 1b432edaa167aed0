/*
 * Reads and writes Job as a JSON object keyed by the names in options, handing each value to an
 * adapter obtained from Moshi. fromJson accepts fields in any order, skips unknown names, and
 * rejects an explicit null for every field except Channel. Each field that has a default in Job
 * records its presence by clearing a bit in mask. When all of them are present, the constructor is
 * called directly. Otherwise the Kotlin default-argument constructor is found by reflection,
 * cached in constructorRef, and given the mask so it fills in what was missing. toJson writes all
 * fourteen fields, reading the private ones through Job's accessors.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JobJsonAdapter(moshi: Moshi) : JsonAdapter<Job>() {

    /**
     * The position of each name here is the index selectName returns and the when branches in
     * fromJson match, so adding or reordering names means changing those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ID","Name","Time","Duration","Channels","Channel","RuleID","Serial","FileID","Skipped","Failed","Error","Airing","UpdatedAt")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ID")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "Time")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "Duration")
    private val stringArrayAdapter: JsonAdapter<Array<String>> = moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "Channels")
    private val channelAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "Channel")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "Serial")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "Skipped")
    private val airingAdapter: JsonAdapter<Airing> = moshi.adapter(Airing::class.java, emptySet(), "Airing")

    /**
     * Caches the reflective constructor. It is volatile so other threads see it once set; a race
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Job>? = null

    override fun fromJson(reader: JsonReader): Job {
        var name: String? = null
        var time: Long? = null
        var duration: Int? = null
        var channels: Array<String>? = null
        var channel: String? = null
        var ruleId: String? = null
        // Primitive defaulted fields start at their Kotlin defaults rather than null. Passing null
        // through reflection into a primitive parameter fails even when the mask tells the
        // constructor to ignore that argument.
        var serial: Double? = 0.0
        var fileId: String? = null
        var skipped: Boolean? = false
        var failed: Boolean? = false
        var error: String? = null
        var airing: Airing? = null
        var updatedAt: Long? = 0L
        // All bits set means every parameter takes its default. Bit n is cleared when the
        // parameter at position n, counting from jobId as 0, has been read.
        var mask = -1
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Only fields with defaults touch mask; required fields are checked for absence
                // after the loop.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ID", "ID", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Name", "Name", reader)
                2 -> time = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Time", "Time", reader)
                3 -> duration = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Duration", "Duration", reader)
                4 -> channels = stringArrayAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Channels", "Channels", reader)
                // Channel is nullable, so an explicit null is stored as it is.
                5 -> channel = channelAdapter.fromJson(reader)
                6 -> {
                    ruleId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("RuleID", "RuleID", reader)
                    // RuleID is parameter 6, so bit 6 (0x40) is cleared.
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    serial = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Serial", "Serial", reader)
                    // Serial is parameter 7, so bit 7 (0x80) is cleared.
                    mask = mask and 0xffffff7f.toInt()
                }
                8 -> {
                    fileId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("FileID", "FileID", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                9 -> {
                    skipped = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Skipped", "Skipped", reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                10 -> {
                    failed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Failed", "Failed", reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> {
                    error = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Error", "Error", reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> airing = airingAdapter.fromJson(reader) ?: throw Util.unexpectedNull("Airing_", "Airing", reader)
                13 -> {
                    updatedAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("UpdatedAt", "UpdatedAt", reader)
                    // UpdatedAt is parameter 13, so bit 13 (0x2000) is cleared. Airing, at 12, has
                    // no default and no bit.
                    mask = mask and 0xffffdfff.toInt()
                }
                -1 -> {
                    // Unknown names and their values are consumed so the loop can move on to the
                    // next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every defaulted property was present, so the primary constructor can be used
        if (mask == 0xffffd03f.toInt()) {
            return Job(
                    id ?: throw Util.missingProperty("ID", "ID", reader),
                    name ?: throw Util.missingProperty("Name", "Name", reader),
                    time ?: throw Util.missingProperty("Time", "Time", reader),
                    duration ?: throw Util.missingProperty("Duration", "Duration", reader),
                    channels ?: throw Util.missingProperty("Channels", "Channels", reader),
                    channel,
                    ruleId!!,
                    serial!!,
                    fileId!!,
                    skipped!!,
                    failed!!,
                    error!!,
                    airing ?: throw Util.missingProperty("Airing_", "Airing", reader),
                    updatedAt!!
            )
        } else {
            // For example, JSON without Serial leaves bit 7 set, so mask differs from the full
            // value and this path runs. The lookup matches the synthetic constructor, whose
            // parameters are the fourteen properties followed by the Int mask and the marker.
            val localConstructor: Constructor<Job> = this.constructorRef ?: Job::class.java.getDeclaredConstructor(String::class.java, String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Array<String>::class.java, String::class.java, String::class.java, Double::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java, Airing::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Null defaulted references such as ruleId may pass through here, because the
            // constructor uses the default for every set bit; the trailing null fills the marker
            // parameter.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("ID", "ID", reader),
                    name ?: throw Util.missingProperty("Name", "Name", reader),
                    time ?: throw Util.missingProperty("Time", "Time", reader),
                    duration ?: throw Util.missingProperty("Duration", "Duration", reader),
                    channels ?: throw Util.missingProperty("Channels", "Channels", reader),
                    channel,
                    ruleId,
                    serial,
                    fileId,
                    skipped,
                    failed,
                    error,
                    airing ?: throw Util.missingProperty("Airing_", "Airing", reader),
                    updatedAt,
                    mask,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Job?) {
        if (value_ == null) {
            // To allow nullable Job values, this adapter has to be wrapped with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ID")
        stringAdapter.toJson(writer, value_.jobId)
        writer.name("Name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("Time")
        longAdapter.toJson(writer, value_.startTime)
        writer.name("Duration")
        // Duration, Skipped and Failed are private in Job, so their getters are used here.
        intAdapter.toJson(writer, value_.getDuration())
        writer.name("Channels")
        stringArrayAdapter.toJson(writer, value_.channels)
        writer.name("Channel")
        channelAdapter.toJson(writer, value_.channel)
        writer.name("RuleID")
        stringAdapter.toJson(writer, value_.ruleId)
        writer.name("Serial")
        doubleAdapter.toJson(writer, value_.serial)
        writer.name("FileID")
        stringAdapter.toJson(writer, value_.fileId)
        writer.name("Skipped")
        booleanAdapter.toJson(writer, value_.isSkipped())
        writer.name("Failed")
        booleanAdapter.toJson(writer, value_.isFailed())
        writer.name("Error")
        stringAdapter.toJson(writer, value_.error)
        writer.name("Airing")
        airingAdapter.toJson(writer, value_.airing)
        writer.name("UpdatedAt")
        longAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Job)"
    }
}
