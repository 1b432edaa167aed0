/*
 * Converts FetchPinResponse objects to and from JSON objects with Moshi, mapping snake_case keys
 * such as display_url onto the Kotlin properties. Reading stores each field in a nullable local,
 * skips unknown keys and builds the object only after the closing brace. A field that is null or
 * absent throws. Writing emits all five keys in a fixed order.
 */
package com.lanrivik.android.dvr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FetchPinResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FetchPinResponse>() {
  /**
   * Key order fixes the indexes selectName returns: "pin" is 0 through "poll_interval" at 4.
   * Reordering these keys means updating the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("pin", "token", "display_url",
        "qr_code_url", "poll_interval")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(),
      "pin")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      kotlin.collections.emptySet(), "pollInterval")

  override fun fromJson(reader: JsonReader): FetchPinResponse {
    var pin: String? = null
    var token: String? = null
    var displayUrl: String? = null
    var qrCodeUrl: String? = null
    var pollInterval: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present with a JSON null fails here, naming both the property and the JSON
        // key, before the missing-field check runs.
        0 -> pin = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pin", "pin", reader)
        1 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
            reader)
        2 -> displayUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayUrl",
            "display_url", reader)
        3 -> qrCodeUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qrCodeUrl",
            "qr_code_url", reader)
        4 -> pollInterval = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pollInterval", "poll_interval", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole nested object or array, so an unknown key with a nested
          // value leaves the reader on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If a key repeats, the last value read wins. Any field never seen throws missingProperty.
    return FetchPinResponse(
        pin = pin ?: throw Util.missingProperty("pin", "pin", reader),
        token = token ?: throw Util.missingProperty("token", "token", reader),
        displayUrl = displayUrl ?: throw Util.missingProperty("displayUrl", "display_url", reader),
        qrCodeUrl = qrCodeUrl ?: throw Util.missingProperty("qrCodeUrl", "qr_code_url", reader),
        pollInterval = pollInterval ?: throw Util.missingProperty("pollInterval", "poll_interval",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: FetchPinResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pin")
    stringAdapter.toJson(writer, value_.pin)
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("display_url")
    stringAdapter.toJson(writer, value_.displayUrl)
    writer.name("qr_code_url")
    stringAdapter.toJson(writer, value_.qrCodeUrl)
    writer.name("poll_interval")
    intAdapter.toJson(writer, value_.pollInterval)
    writer.endObject()
  }

  /**
   * The initial capacity of 38 equals the length of "GeneratedJsonAdapter(FetchPinResponse)".
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("FetchPinResponse").append(')') }
}
