/*
 * Reads and writes HelpRequestRelatedDevices as a JSON object whose keys, device_identifier and
 * device_type, are both required non-null strings. There is no mask or cached constructor, because
 * neither field has a default. Both values are gathered in local variables and passed to the
 * constructor once the object ends, and unknown keys are skipped.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HelpRequestRelatedDevicesJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HelpRequestRelatedDevices>() {

  /**
   * selectName returns 0 or 1 from this order, or -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "device_identifier", "device_type"
  )

  /**
   * One String adapter serves both fields.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "deviceIdentifier")

  override fun fromJson(reader: JsonReader): HelpRequestRelatedDevices {
    var deviceIdentifier: String? = null
    var deviceType: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          deviceIdentifier = stringAdapter.fromJson(reader)
          // A key that is present with a null value fails here, while a key that never appears
          // fails at the constructor call with missingProperty.
          if (deviceIdentifier == null) {
            throw Util.unexpectedNull("deviceIdentifier", "device_identifier", reader)
          }
        }
        1 -> {
          deviceType = stringAdapter.fromJson(reader)
          if (deviceType == null) {
            throw Util.unexpectedNull("deviceType", "device_type", reader)
          }
        }
      }
    }
    reader.endObject()
    // If either key is absent, the elvis operators throw before construction.
    return HelpRequestRelatedDevices(
      deviceIdentifier =
          deviceIdentifier ?: throw Util.missingProperty("deviceIdentifier",
              "device_identifier", reader),
      deviceType =
          deviceType ?: throw Util.missingProperty("deviceType", "device_type", reader),
    )
  }

  override fun toJson(writer: JsonWriter, value: HelpRequestRelatedDevices?) {
    // Callers that need to write null must wrap this adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("device_identifier")
    stringAdapter.toJson(writer, value.deviceIdentifier)

    writer.name("device_type")
    stringAdapter.toJson(writer, value.deviceType)

    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(HelpRequestRelatedDevices)"
}
