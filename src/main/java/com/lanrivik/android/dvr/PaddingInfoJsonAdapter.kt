/*
 * Converts PaddingInfo to and from a JSON object with the optional string members start and end.
 * An explicit JSON null is accepted and stored as null, and that member still counts as present in
 * the bitmask. Only members missing from the object are left to the constructor defaults, which
 * are null for both. toJson writes both names even when a value is null.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class PaddingInfoJsonAdapter(moshi: Moshi) : JsonAdapter<PaddingInfo>() {
    /**
     * selectName returns 0 for start, 1 for end and -1 for anything else, which is skipped
     * together with its value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("start", "end")

    private val stringAdapter: JsonAdapter<String> = 
        moshi.adapter(String::class.java, emptySet<Annotation>(), "start")

    @Volatile
    private var constructorRef: Constructor<PaddingInfo>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("PaddingInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): PaddingInfo {
        var start: String? = null
        var end: String? = null
        // Bit n is cleared once the n-th property has been read
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    start = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    end = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc means both members appeared. For {"end":"5"} the mask stays 0xfffffffd with
        // bit 0 still set, so the reflective path leaves start to its default.
        return if (mask0 == 0xfffffffc.toInt()) {
            PaddingInfo(
                start = start,
                end = end
            )
        } else {
            // Cached after the first lookup; the trailing null fills the marker parameter.
            val localConstructor: Constructor<PaddingInfo> = this.constructorRef ?:
            PaddingInfo::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also {
                this.constructorRef = it
            }
            localConstructor.newInstance(
                start,
                end,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: PaddingInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start")
        stringAdapter.toJson(writer, value.start)
        writer.name("end")
        stringAdapter.toJson(writer, value.end)
        writer.endObject()
    }
}
