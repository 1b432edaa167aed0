/*
 * Moshi adapter for Info. fromJson reads the four known names in any order, skips unknown names,
 * and builds Info through its primary constructor when both padding and keep were read. Otherwise
 * it uses the constructor that fills Kotlin default values. toJson writes all four names in a
 * fixed order, and the reflective default constructor is looked up once and cached in
 * constructorRef.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

@Suppress("unused")
class InfoJsonAdapter (
    moshi: Moshi
) : JsonAdapter<Info>() {
    private val options: JsonReader.Options = JsonReader.Options.of("disk", "padding", "keep",
            "trash")

    private val diskInfoAdapter: JsonAdapter<DiskInfo?> = moshi.adapter(DiskInfo::class.java,
            emptySet(), "disk")

    private val paddingInfoAdapter: JsonAdapter<PaddingInfo?> = moshi.adapter(PaddingInfo::class.java,
            emptySet(), "padding")

    private val keepInfoAdapter: JsonAdapter<KeepInfo?> = moshi.adapter(KeepInfo::class.java,
            emptySet(), "keep")

    private val trashInfoAdapter: JsonAdapter<TrashInfo> = moshi.adapter(TrashInfo::class.java,
            emptySet(), "trash")

    @Volatile
    private var constructorRef: Constructor<Info>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Info)"

    override fun fromJson(reader: JsonReader): Info {
        var disk: DiskInfo? = null

        var padding: PaddingInfo? = null

        var keep: KeepInfo? = null

        var trash: TrashInfo? = null

        reader.beginObject()
        // Each bit still set marks a parameter that takes its default: bit 1 for padding and bit 2
        // for keep. disk has no default and trash is required, so neither has a bit.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> disk = diskInfoAdapter.fromJson(reader)

                1 -> {
                    padding = paddingInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    keep = keepInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                // A JSON null for trash throws at once; a trash that is missing entirely is caught
                // after the loop.
                3 -> trash = trashInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trash",
                            "trash", reader)
            }
        }
        reader.endObject()
        // When both padding and keep were seen, -1 with bits 1 and 2 cleared is -7, so no defaults
        // are needed. If only padding is present, mask0 is -3, and the other branch lets keep take
        // its default of null.
        if (mask0 == -7) {
            return Info(
                disk = disk,
                padding = padding,
                keep = keep,
                trash = trash ?: throw Util.missingProperty("trash", "trash", reader)
            )
        } else {
            // constructorRef is @Volatile, so concurrent parses at worst look the constructor up
            // twice.
            val localConstructor: Constructor<Info> = this.constructorRef ?:
                Info::class.java.getDeclaredConstructor(DiskInfo::class.java,
                    PaddingInfo::class.java,
                    KeepInfo::class.java,
                    TrashInfo::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The trailing null fills the marker parameter of the default-filling constructor.
            return localConstructor.newInstance(
                disk,
                padding,
                keep,
                trash ?: throw Util.missingProperty("trash", "trash", reader),
                mask0,
                null
            )
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Info?) {
        // Null Info values are rejected here; nullSafe() is the wrapper for writing nullable
        // values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("disk")
        diskInfoAdapter.toJson(writer, value_.disk)
        writer.name("padding")
        paddingInfoAdapter.toJson(writer, value_.padding)
        writer.name("keep")
        keepInfoAdapter.toJson(writer, value_.keep)
        writer.name("trash")
        trashInfoAdapter.toJson(writer, value_.trash)
        writer.endObject()
    }
}
