/*
 * Converts Rule objects to and from JSON objects whose keys are capitalised property names such as
 * "ID", "KeepOnly" and "EQ". fromJson reads the keys in any order into local variables and records
 * which optional properties appeared in a bitmask. If every optional property appeared, it calls
 * Rule's constructor directly. Otherwise it calls a constructor found by reflection and passes the
 * mask, so absent properties take Rule's defaults. toJson writes all nineteen keys back in one
 * fixed order, sharing one value adapter per value type.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Moshi supplies one adapter per value type, and fromJson and toJson use the same adapters, so
 * both directions handle values the same way.
 */
class RuleJsonAdapter(moshi: Moshi) : JsonAdapter<Rule>() {
    /**
     * The position of each name here is the index that selectName returns, and fromJson's when
     * branches depend on it. Reordering this list would silently send values to the wrong
     * properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ID", "Name", "Image", "Paused",
            "Rerecord", "KeepOnly", "KeepNum", "PaddingStart", "PaddingEnd", "EQ", "NE", "IN", "NI",
            "GT", "LT", "UpdatedAt", "Priority", "NumJobs", "Limit")

    /**
     * Shared by ID, Name and KeepOnly, so a JSON null for any of them reaches the unexpectedNull
     * checks in fromJson.
     */
    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ID")

    private val imageAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "Image")

    /**
     * Shared by Paused and Rerecord.
     */
    private val pausedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "Paused")

    /**
     * Shared by KeepNum, PaddingStart and PaddingEnd.
     */
    private val keepNumAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "KeepNum")

    /**
     * Shared by all six condition maps (EQ, NE, IN, NI, GT, LT), and each of them may be null.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            emptySet(), "EQ")

    /**
     * Shared by the four Long properties UpdatedAt, Priority, NumJobs and Limit.
     */
    private val updatedAtAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "UpdatedAt")

    /**
     * Filled on the first fromJson call that needs the reflective path. Two threads may both look
     * the constructor up, and whichever result is stored last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<Rule>? = null

    override fun fromJson(reader: JsonReader): Rule {
        // All bits start set. Reading an optional property at index 3 to 18 clears bit 3 to 18. A
        // bit that stays set marks a constructor parameter that should take its default.
        var mask0 = -1
        var id: String? = null
        var name: String? = null
        var image: String? = null
        var paused = false
        var rerecord = false
        var keepOnly: String? = null
        var keepNum = 0
        var paddingStart = 0
        var paddingEnd = 0
        var eq: Map<String, Any>? = null
        var ne: Map<String, Any>? = null
        var inValue: Map<String, Any>? = null
        var ni: Map<String, Any>? = null
        var gt: Map<String, Any>? = null
        var lt: Map<String, Any>? = null
        var updatedAt = 0L
        var priority = 0L
        var numJobs = 0L
        var limit = 0L
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for ID throws here, and a missing ID throws later as
                // missingProperty. Neither ID nor Name clears a mask bit, because both are
                // required.
                0 -> id = this.idAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("ID", "ID", reader)
                1 -> name = this.idAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("Name", "Name", reader)
                // Image may be null, and it has no mask bit. If the key is absent, Image stays
                // null.
                2 -> image = this.imageAdapter.fromJson(reader)
                3 -> {
                    paused = this.pausedAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "Paused", "Paused", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    rerecord = this.pausedAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "Rerecord", "Rerecord", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    keepOnly = this.idAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "KeepOnly", "KeepOnly", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    keepNum = this.keepNumAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "KeepNum", "KeepNum", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    paddingStart = this.keepNumAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "PaddingStart", "PaddingStart", reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    paddingEnd = this.keepNumAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "PaddingEnd", "PaddingEnd", reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    // The bit is cleared even when the value is JSON null. An explicit null
                    // therefore passes null, while an absent key leaves the map to its default.
                    eq = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    ne = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    inValue = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    ni = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    gt = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    lt = this.mapAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    updatedAt = this.updatedAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "UpdatedAt", "UpdatedAt", reader)
                    mask0 = mask0 and 0x00008000.inv()
                }
                16 -> {
                    priority = this.updatedAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "Priority", "Priority", reader)
                    mask0 = mask0 and 0x00010000.inv()
                }
                17 -> {
                    numJobs = this.updatedAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "NumJobs", "NumJobs", reader)
                    mask0 = mask0 and 0x00020000.inv()
                }
                18 -> {
                    limit = this.updatedAtAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "Limit", "Limit", reader)
                    mask0 = mask0 and 0x00040000.inv()
                }
            }
        }
        // Bits 0 to 2 (ID, Name, Image) are never cleared, and the high bits stay set. So
        // 0xFFF80007 means every optional property from Paused to Limit was read. For example, if
        // "Limit" is missing, bit 18 stays set, mask0 becomes 0xFFFC0007, and the reflective path
        // below runs instead.
        reader.endObject()
        if (mask0 == 0xFFF80007.toInt()) {
            return Rule(
                    ID = id ?: throw Util.missingProperty("ID", "ID", reader),
                    Name = name ?: throw Util.missingProperty("Name", "Name", reader),
                    Image = image,
                    Paused = paused,
                    Rerecord = rerecord,
                    KeepOnly = keepOnly as String,
                    KeepNum = keepNum,
                    PaddingStart = paddingStart,
                    PaddingEnd = paddingEnd,
                    EQ = eq,
                    NE = ne,
                    IN = inValue,
                    NI = ni,
                    GT = gt,
                    LT = lt,
                    UpdatedAt = updatedAt,
                    Priority = priority,
                    NumJobs = numJobs,
                    Limit = limit
                    )
        }
        // The lookup asks for the nineteen property types, then one more Boolean, an Int for the
        // mask and a DefaultConstructorMarker. The parameter list must match Rule's constructor
        // exactly, or the lookup throws.
        val localConstructor: Constructor<Rule> = this.constructorRef ?: Rule::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Map::class.java, Map::class.java, Map::class.java,
                Map::class.java, Map::class.java, Map::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java
                ).also { this.constructorRef = it }
        // The extra Boolean is passed as false. Its bit (bit 19) is never cleared in mask0, so it
        // is flagged as defaulted. Unread optional fields are passed as their placeholder zero,
        // false or null values, and their set bits select the constructor defaults instead.
        return localConstructor.newInstance(
                id ?: throw Util.missingProperty("ID", "ID", reader),
                name ?: throw Util.missingProperty("Name", "Name", reader),
                image,
                paused,
                rerecord,
                keepOnly,
                keepNum,
                paddingStart,
                paddingEnd,
                eq,
                ne,
                inValue,
                ni,
                gt,
                lt,
                updatedAt,
                priority,
                numJobs,
                limit,
                false,
                mask0,
                null
                )
    }

    override fun toJson(writer: JsonWriter, value: Rule?) {
        // A null Rule is rejected rather than written as JSON null. Callers that need null must
        // wrap this adapter in nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written in the same order as the options list. Whether a null Image or a
        // null map appears in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("ID")
        this.idAdapter.toJson(writer, value.ID)
        writer.name("Name")
        this.idAdapter.toJson(writer, value.Name)
        writer.name("Image")
        this.imageAdapter.toJson(writer, value.Image)
        writer.name("Paused")
        this.pausedAdapter.toJson(writer, value.Paused)
        writer.name("Rerecord")
        this.pausedAdapter.toJson(writer, value.Rerecord)
        writer.name("KeepOnly")
        this.idAdapter.toJson(writer, value.KeepOnly)
        writer.name("KeepNum")
        this.keepNumAdapter.toJson(writer, value.KeepNum)
        writer.name("PaddingStart")
        this.keepNumAdapter.toJson(writer, value.PaddingStart)
        writer.name("PaddingEnd")
        this.keepNumAdapter.toJson(writer, value.PaddingEnd)
        writer.name("EQ")
        this.mapAdapter.toJson(writer, value.EQ)
        writer.name("NE")
        this.mapAdapter.toJson(writer, value.NE)
        writer.name("IN")
        this.mapAdapter.toJson(writer, value.IN)
        writer.name("NI")
        this.mapAdapter.toJson(writer, value.NI)
        writer.name("GT")
        this.mapAdapter.toJson(writer, value.GT)
        writer.name("LT")
        this.mapAdapter.toJson(writer, value.LT)
        writer.name("UpdatedAt")
        this.updatedAtAdapter.toJson(writer, value.UpdatedAt)
        writer.name("Priority")
        this.updatedAtAdapter.toJson(writer, value.Priority)
        writer.name("NumJobs")
        this.updatedAtAdapter.toJson(writer, value.NumJobs)
        writer.name("Limit")
        this.updatedAtAdapter.toJson(writer, value.Limit)
        writer.endObject()
    }

    /**
     * 26 is the exact length of "GeneratedJsonAdapter(Rule)": 21 characters, plus 4 for Rule, plus
     * 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Rule").append(')')
    }
}
