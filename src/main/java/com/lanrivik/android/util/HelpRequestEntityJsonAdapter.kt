/*
 * Reads and writes HelpRequestEntity as a JSON object with six snake_case keys. fromJson keeps
 * each value in a local variable. For each of the four nullable fields it reads, it clears one bit
 * of mask0. name and content_type must be present and non-null. If all four nullable fields
 * arrived, the constructor is called directly. Otherwise a constructor that takes the mask is
 * looked up by reflection once, cached in constructorRef, and supplies defaults for the absent
 * fields. toJson writes all six keys in a fixed order.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HelpRequestEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HelpRequestEntity>() {
  /**
   * selectName returns the index in this list, so the when branches 0 to 5 must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name",
      "content_type", "content_length", "content_encoding", "starts_at", "ends_at")

  /**
   * Serves both name and content_type, so a JSON null for either is caught by the checks in
   * fromJson.
   */
  private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "name")

  private val contentLengthAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "contentLength")

  /**
   * Serves content_encoding, starts_at and ends_at, which are all nullable strings.
   */
  private val contentEncodingAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "contentEncoding")

  /**
   * Volatile so that a constructor looked up on one thread is seen by other threads; a race only
   * repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<HelpRequestEntity>? = null

  override fun fromJson(reader: JsonReader): HelpRequestEntity {
    var name: String? = null
    var contentType: String? = null
    var contentLength: Long? = null
    var contentEncoding: String? = null
    var startsAt: String? = null
    var endsAt: String? = null
    // Starts with all 32 bits set. Bits 2 to 5 stand for contentLength, contentEncoding, startsAt
    // and endsAt, and a bit that is still set means its key was not read.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          name = nameAdapter.fromJson(reader)
          if (name == null) {
            throw Util.unexpectedNull("name", "name", reader)
          }
        }
        1 -> {
          contentType = nameAdapter.fromJson(reader)
          if (contentType == null) {
            throw Util.unexpectedNull("contentType", "content_type", reader)
          }
        }
        2 -> {
          contentLength = contentLengthAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          // An explicit JSON null still clears the bit, so null is passed instead of the default.
          contentEncoding = contentEncodingAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          startsAt = contentEncodingAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          endsAt = contentEncodingAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffc3 is -1 with bits 2 to 5 cleared, meaning all four optional keys were read.
    // Example: if only starts_at is missing, mask0 ends as 0xffffffd3, so the reflective path runs
    // with bit 4 set and startsAt takes its default.
    if (mask0 == 0xffffffc3.toInt()) {
      // All parameters with default values were present
      @Suppress("UNCHECKED_CAST")
      return HelpRequestEntity(
          name = name ?: throw Util.missingProperty("name", "name", reader),
          contentType = contentType ?: throw Util.missingProperty("contentType", "content_type", reader),
          contentLength = contentLength,
          contentEncoding = contentEncoding,
          startsAt = startsAt,
          endsAt = endsAt)
    } else {
      // Reflection call with mask and default constructor marker
      @Suppress("UNCHECKED_CAST")
      val constructor = this.constructorRef ?: HelpRequestEntity::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Long::class.javaObjectType, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing mask and null marker match Kotlin's default-argument constructor, which uses
      // the default for each parameter whose bit is still set.
      return constructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          contentType ?: throw Util.missingProperty("contentType", "content_type", reader),
          contentLength,
          contentEncoding,
          startsAt,
          endsAt,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value: HelpRequestEntity?) {
    // Callers that need to write null must wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("name")
    nameAdapter.toJson(writer, value.name)

    writer.name("content_type")
    nameAdapter.toJson(writer, value.contentType)

    writer.name("content_length")
    contentLengthAdapter.toJson(writer, value.contentLength)

    writer.name("content_encoding")
    contentEncodingAdapter.toJson(writer, value.contentEncoding)

    writer.name("starts_at")
    contentEncodingAdapter.toJson(writer, value.startsAt)

    writer.name("ends_at")
    contentEncodingAdapter.toJson(writer, value.endsAt)

    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(HelpRequestEntity)"
}
