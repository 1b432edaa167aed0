/*
 * Converts a GuideEntry to and from a JSON object with the keys Airings and Channel. It hands the
 * airing array and the channel to adapters obtained from the Moshi instance and only assembles or
 * splits the pair.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GuideEntryJsonAdapter(moshi: Moshi) : JsonAdapter<GuideEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("Airings", "Channel")

  /**
   * Types.arrayOf builds the array type, so Moshi supplies an adapter for the whole Array<Airing>
   * rather than a single Airing.
   */
  private val airingsAdapter: JsonAdapter<Array<Airing>> =
      moshi.adapter(Types.arrayOf(Airing::class.java), kotlin.collections.emptySet(), "airings")

  private val channelAdapter: JsonAdapter<GuideChannel> =
      moshi.adapter(GuideChannel::class.java, kotlin.collections.emptySet(), "channel")

  override fun fromJson(reader: JsonReader): GuideEntry {
    reader.beginObject()
    var airings: Array<Airing>? = null
    var channel: GuideChannel? = null
    // The keys may come in any order. Unknown keys are skipped, and a JSON null for either known
    // key throws unexpectedNull.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> airings = airingsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("airings",
            "Airings", reader)
        1 -> channel = channelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel",
            "Channel", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields have no default, so a key absent from the object throws missingProperty naming
    // its JSON key.
    return GuideEntry(
        airings = airings ?: throw Util.missingProperty("airings", "Airings", reader),
        channel = channel ?: throw Util.missingProperty("channel", "Channel", reader)
    )
  }

  /**
   * Writes Airings before Channel. A null value throws rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: GuideEntry?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Airings")
    airingsAdapter.toJson(writer, value.airings)
    writer.name("Channel")
    channelAdapter.toJson(writer, value.channel)
    writer.endObject()
  }

  /**
   * 32 is the exact length of the built text: 21 + 10 + 1 characters.
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("GuideEntry").append(')')
  }
}
