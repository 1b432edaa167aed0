/*
 * Converts ClientRegistration to and from a JSON object holding cid and a nested settings object,
 * which goes to whatever adapter Moshi supplies for ServerSideSettings. Both keys are required and
 * must be non-null. A JSON null throws at once, and a missing key throws after the object closes.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ClientRegistrationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ClientRegistration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cid", "settings")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "cid")

  private val serverSideSettingsAdapter: JsonAdapter<ServerSideSettings> =
      moshi.adapter<ServerSideSettings>(ServerSideSettings::class.java, emptySet(), "settings")

  override fun fromJson(reader: JsonReader): ClientRegistration {
    var cid: String? = null
    var settings: ServerSideSettings? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          cid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cid", "cid", reader)
        }
        1 -> {
          // The settings adapter consumes the whole nested object, which leaves the reader at the
          // next key of this object.
          settings = serverSideSettingsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("settings",
              "settings", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ClientRegistration(
        cid = cid ?: throw Util.missingProperty("cid", "cid", reader),
        settings = settings ?: throw Util.missingProperty("settings", "settings", reader)
    )
  }

  /**
   * Keys are written as cid and then settings, the same order as options.
   */
  override fun toJson(writer: JsonWriter, value_: ClientRegistration?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cid")
    stringAdapter.toJson(writer, value_.cid)
    writer.name("settings")
    serverSideSettingsAdapter.toJson(writer, value_.settings)
    writer.endObject()
  }

  /**
   * 40 = 21 prefix characters + 18 for ClientRegistration + 1 parenthesis.
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("ClientRegistration").append(')') }
}
