/*
 * Converts Event to and from JSON under the capitalized key names. Reading walks the object once,
 * keeps known fields in locals, and skips unknown keys. It then picks a constructor based on
 * whether UpdatedAt was seen. Writing emits all five keys in a fixed order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EventJsonAdapter(
  moshi: Moshi
): JsonAdapter<Event>() {
  /**
   * Key order here fixes the indices that selectName returns and that the when branches below
   * match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Type",
      "Name", "Value", "Version", "UpdatedAt")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "type")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "updatedAt")

  /**
   * Holds the synthetic defaults constructor, looked up the first time it is needed and reused by
   * later reads.
   */
  @Volatile
  private var constructorRef: Constructor<Event>? = null

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Event").append(')')
  }

  override fun fromJson(reader: JsonReader): Event {
    var updatedAt: Long = 0L
    reader.beginObject()
    // Each bit stands for a constructor parameter with a default; starting at -1 marks all of them
    // as not supplied, and only bit 4 (value 16, updatedAt) is ever cleared.
    var bitMask_0 = -1
    var type: String? = null
    var name: String? = null
    var value: String? = null
    var version: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for Type fails here, while a missing Type fails only when the Event is
          // built.
          type = this.stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("type", "Type", reader)
        }
        1 -> {
          name = this.nullableStringAdapter.fromJson(reader)
        }
        2 -> {
          value = this.nullableStringAdapter.fromJson(reader)
        }
        3 -> {
          version = this.nullableStringAdapter.fromJson(reader)
        }
        4 -> {
          updatedAt = this.longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("updatedAt", "UpdatedAt", reader)
          // A cleared bit marks a parameter that was read rather than defaulted
          bitMask_0 = bitMask_0 and 16.inv()
        }
      }
    }
    reader.endObject()
    // -1 with bit 16 cleared is -17, meaning UpdatedAt was read, so the plain constructor can take
    // every value.
    return if (bitMask_0 == -17) {
      Event(
        type = type ?: throw Util.missingProperty("type", "Type", reader),
        name = name,
        value = value,
        version = version,
        updatedAt = updatedAt
      )
    } else {
      // Example: {"Type":"a"} leaves the mask at -1, so this path passes it with bit 4 set and
      // Kotlin fills in the default updatedAt of 0.
      val localConstructor: Constructor<Event> = this.constructorRef ?: Event::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
          }
      localConstructor.newInstance(
        type ?: throw Util.missingProperty("type", "Type", reader),
        name,
        value,
        version,
        updatedAt,
        bitMask_0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Event?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Type")
    this.stringAdapter.toJson(writer, value_.type)
    writer.name("Name")
    this.nullableStringAdapter.toJson(writer, value_.name)
    writer.name("Value")
    this.nullableStringAdapter.toJson(writer, value_.value)
    writer.name("Version")
    this.nullableStringAdapter.toJson(writer, value_.version)
    writer.name("UpdatedAt")
    this.longAdapter.toJson(writer, value_.updatedAt)
    writer.endObject()
  }
}
