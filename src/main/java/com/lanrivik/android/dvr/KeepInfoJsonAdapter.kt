/*
 * Converts KeepInfo to and from a JSON object with the string members num and only, using one
 * shared Moshi String adapter for both. fromJson records in a bitmask which members it saw. If
 * both appeared it builds KeepInfo directly; otherwise it goes through a cached reflective
 * constructor. toJson always writes both members in the same order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KeepInfoJsonAdapter(moshi: Moshi) : JsonAdapter<KeepInfo>() {
    /**
     * The index order fixes what selectName returns: 0 for num, 1 for only, and -1 for any other
     * name, which is skipped together with its value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("num", "only")

    private val stringAdapter: JsonAdapter<String> = 
        moshi.adapter(String::class.java, emptySet<Annotation>(), "num")

    @Volatile
    private var constructorRef: Constructor<KeepInfo>? = null

    override fun fromJson(reader: JsonReader): KeepInfo {
        var num: String? = null
        var only: String? = null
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
                    num = stringAdapter.fromJson(reader)
                    if (num == null) {
                        throw Util.unexpectedNull("num", "num", reader)
                    }
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    only = stringAdapter.fromJson(reader)
                    if (only == null) {
                        throw Util.unexpectedNull("only", "only", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Both bits cleared gives 0xfffffffc, which is -4. A member holding an explicit JSON null
        // never gets here, because the checks above throw first.
        return if (mask0 == -4) {
            KeepInfo(
                num = num!!,
                only = only!!
            )
        } else {
            // Kotlin's default-argument constructor takes the mask after the real arguments, and
            // each set bit makes that parameter use its default. With only num present the mask is
            // -2, so only falls back to its default.
            val localConstructor: Constructor<KeepInfo> = this.constructorRef ?:
            KeepInfo::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also {
                this.constructorRef = it
            }
            localConstructor.newInstance(
                num,
                only,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: KeepInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("num")
        stringAdapter.toJson(writer, value.num)
        writer.name("only")
        stringAdapter.toJson(writer, value.only)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("KeepInfo").append(')')
    }
}
