/*
 * Converts Extra to and from JSON under the keys Type and Path. Reading skips unknown keys and
 * requires Type. A bit mask records whether Path appeared, so Path's default can be used when it
 * did not. Writing always emits both keys.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ExtraJsonAdapter(
  moshi: Moshi
): JsonAdapter<Extra>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Type",
      "Path")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "Type")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "Path")

  @Volatile
  private var constructorRef: Constructor<Extra>? = null

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Extra").append(')')
  }

  override fun fromJson(reader: JsonReader): Extra {
    reader.beginObject()
    var type: String? = null
    var path: String? = null
    // Bit 1 (value 2) stands for Path; it is cleared once the key is read, even if its value is
    // null.
    var bitMask_0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A null Type fails here; an absent Type fails at construction.
          type = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("Type", "Type", reader)
        }
        1 -> {
          path = this.nullableStringAdapter.fromJson(reader)
          // A cleared bit marks a parameter that was read rather than defaulted
          bitMask_0 = bitMask_0 and 2.inv()
        }
      }
    }
    reader.endObject()
    // -1 with bit 2 cleared is -3, meaning Path was present, so the plain constructor takes the
    // read value.
    return if (bitMask_0 == -3) {
      Extra(
        Type = type ?: throw Util.missingProperty("Type", "Type", reader),
        Path = path
      )
    } else {
      // Example: {"Type":"t"} keeps the mask at -1, and this constructor, which takes the mask
      // plus a marker argument, gives Path its default of null; the lookup is cached after its
      // first use.
      val localConstructor: Constructor<Extra> = this.constructorRef ?: Extra::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
          }
      localConstructor.newInstance(
        type ?: throw Util.missingProperty("Type", "Type", reader),
        path,
        bitMask_0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Extra?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Type")
    this.stringAdapter.toJson(writer, value_.Type)
    writer.name("Path")
    this.nullableStringAdapter.toJson(writer, value_.Path)
    writer.endObject()
  }
}
