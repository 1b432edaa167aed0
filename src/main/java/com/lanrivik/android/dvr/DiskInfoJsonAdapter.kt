/*
 * Converts DiskInfo to and from a JSON object with the numeric keys free, total and used, all read
 * and written through one Long adapter. Each key is required. A null value throws at once and a
 * missing key throws once the object is closed, so no default is ever filled in.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DiskInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DiskInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("free", "total", "used")

  /**
   * The primitive long type is requested, and this one adapter instance serves all three fields.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "free")

  override fun fromJson(reader: JsonReader): DiskInfo {
    var free: Long? = null
    var total: Long? = null
    var used: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          free = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("free", "free", reader)
        }
        1 -> {
          total = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
        }
        2 -> {
          used = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("used", "used", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject runs before the presence checks, so a missing key is reported only after the whole
    // object has been consumed.
    reader.endObject()
    return DiskInfo(
        free = free ?: throw Util.missingProperty("free", "free", reader),
        total = total ?: throw Util.missingProperty("total", "total", reader),
        used = used ?: throw Util.missingProperty("used", "used", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DiskInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("free")
    longAdapter.toJson(writer, value_.free)
    writer.name("total")
    longAdapter.toJson(writer, value_.total)
    writer.name("used")
    longAdapter.toJson(writer, value_.used)
    writer.endObject()
  }

  /**
   * 30 = 21 prefix characters + 8 for DiskInfo + 1 parenthesis.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("DiskInfo").append(')') }
}
