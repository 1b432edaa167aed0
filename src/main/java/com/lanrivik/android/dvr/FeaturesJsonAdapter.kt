/*
 * Converts Features to and from JSON with the keys bonjour, dvr and guide. All three flags are
 * required and have no defaults, so reading uses the plain constructor with no bit mask or cached
 * reflective constructor. Unknown keys are skipped, and writing emits all three keys in order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class FeaturesJsonAdapter(
  moshi: Moshi
): JsonAdapter<Features>() {
  private val options: JsonReader.Options = JsonReader.Options.of("bonjour", "dvr", "guide")
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "bonjour")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("Features").append(')')
  }

  override fun fromJson(reader: JsonReader): Features {
    reader.beginObject()
    var bonjour: Boolean? = null
    var dvr: Boolean? = null
    var guide: Boolean? = null
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for any flag throws at once, before later keys are read.
          bonjour = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bonjour",
              "bonjour", reader)
        }
        1 -> {
          dvr = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dvr", "dvr",
              reader)
        }
        2 -> {
          guide = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("guide",
              "guide", reader)
        }
      }
    }
    reader.endObject()
    // Absent keys are checked in the order bonjour, dvr, guide, so if both dvr and guide are
    // missing the error names dvr.
    return Features(
      bonjour = bonjour ?: throw Util.missingProperty("bonjour", "bonjour", reader),
      dvr = dvr ?: throw Util.missingProperty("dvr", "dvr", reader),
      guide = guide ?: throw Util.missingProperty("guide", "guide", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Features?) {
    // Null input is refused rather than written as JSON null; callers that need null handling wrap
    // the adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bonjour")
    this.booleanAdapter.toJson(writer, value_.bonjour)
    writer.name("dvr")
    this.booleanAdapter.toJson(writer, value_.dvr)
    writer.name("guide")
    this.booleanAdapter.toJson(writer, value_.guide)
    writer.endObject()
  }
}
