/*
 * Maps a JSON object with a single after key to TrashInfo and writes it back; any other keys are
 * skipped when reading.
 */
package com.lanrivik.android.dvr

class TrashInfoJsonAdapter(
  moshi: com.squareup.moshi.Moshi,
) : com.squareup.moshi.JsonAdapter<TrashInfo>() {
  private val options: com.squareup.moshi.JsonReader.Options =
      com.squareup.moshi.JsonReader.Options.of("after")

  private val afterAdapter: com.squareup.moshi.JsonAdapter<String> =
      moshi.adapter(String::class.java, kotlin.collections.emptySet(), "after")

  override fun fromJson(reader: com.squareup.moshi.JsonReader): TrashInfo {
    // Starts at "1" so an object without after yields TrashInfo("1"); an explicit null still
    // throws below.
    var after: String? = "1"

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> after = afterAdapter.fromJson(reader) ?: throw
            com.squareup.moshi.internal.Util.unexpectedNull("after", "after", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TrashInfo(
        after = after ?: "1"
    )
  }

  override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: TrashInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("after")
    // after is always written, even when it equals the default "1".
    afterAdapter.toJson(writer, value_.after)
    writer.endObject()
  }

  /**
   * 31 covers "GeneratedJsonAdapter(" (21), "TrashInfo" (9) and ")" (1).
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("TrashInfo").append(')')
  }
}
