/*
 * Reads and writes DeviceStatus as a JSON object through Moshi. fromJson matches each key by its
 * index in a fixed name list and decodes the value with one of four adapters picked by the field's
 * type and nullability. It keeps results in locals until the object ends, then builds DeviceStatus
 * with the same defaults as the data class. toJson writes the eight keys in a fixed order from the
 * same adapters.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceStatusJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceStatus?>() {
  public override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("DeviceStatus").append(')')
  }

  /**
   * Each name's position here is the case number matched in fromJson, so reordering this list
   * without the cases would send values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("DeviceID", "DeviceAuth", "Legacy", "ModelNumber",
      "FriendlyName", "FirmwareName", "TunerCount", "FirmwareVersion")

  /**
   * Shared by all four non-null text fields: DeviceID, ModelNumber, FirmwareName and
   * FirmwareVersion.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "deviceID")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "deviceAuth")

  /**
   * The boxed Integer type lets a JSON null decode to null, unlike the primitive type used for
   * TunerCount below.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "legacy")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "tunerCount")

  public override fun fromJson(reader: JsonReader): DeviceStatus {
    var deviceID: String? = null
    var deviceAuth: String? = null
    var legacy: Int? = null
    var modelNumber: String? = null
    var friendlyName: String? = null
    var firmwareName: String? = null
    var tunerCount: Int? = null
    var firmwareVersion: String? = null
    reader.beginObject()
    // A key repeated in the object simply overwrites the earlier value, because each case
    // reassigns its local.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for a non-null field throws here, whereas a key that is absent
        // altogether is defaulted when the object is built.
        0 -> deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
            "DeviceID", reader)
        1 -> deviceAuth = nullableStringAdapter.fromJson(reader)
        2 -> legacy = nullableIntAdapter.fromJson(reader)
        3 -> modelNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelNumber",
            "ModelNumber", reader)
        4 -> friendlyName = nullableStringAdapter.fromJson(reader)
        5 -> firmwareName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firmwareName",
            "FirmwareName", reader)
        6 -> tunerCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tunerCount",
            "TunerCount", reader)
        7 -> firmwareVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firmwareVersion",
            "FirmwareVersion", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value still follows the skipped name and must be consumed as well, or the next
          // hasNext and selectName would read it in place of a key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only a missing DeviceID fails; e.g. {"DeviceID":"X"} yields empty modelNumber, firmwareName
    // and firmwareVersion, tunerCount 0 and null deviceAuth, legacy and friendlyName.
    return DeviceStatus(
        deviceID = deviceID ?: throw Util.missingProperty("deviceID", "DeviceID", reader),
        deviceAuth = deviceAuth,
        legacy = legacy,
        modelNumber = modelNumber ?: "",
        friendlyName = friendlyName,
        firmwareName = firmwareName ?: "",
        tunerCount = tunerCount ?: 0,
        firmwareVersion = firmwareVersion ?: "",
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DeviceStatus?) {
    // The adapter's type admits null, but it never writes a null object itself, so a null value is
    // rejected before anything is written.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("DeviceID")
    stringAdapter.toJson(writer, value_.deviceID)
    writer.name("DeviceAuth")
    nullableStringAdapter.toJson(writer, value_.deviceAuth)
    writer.name("Legacy")
    nullableIntAdapter.toJson(writer, value_.legacy)
    writer.name("ModelNumber")
    stringAdapter.toJson(writer, value_.modelNumber)
    writer.name("FriendlyName")
    nullableStringAdapter.toJson(writer, value_.friendlyName)
    writer.name("FirmwareName")
    stringAdapter.toJson(writer, value_.firmwareName)
    writer.name("TunerCount")
    intAdapter.toJson(writer, value_.tunerCount)
    writer.name("FirmwareVersion")
    stringAdapter.toJson(writer, value_.firmwareVersion)
    writer.endObject()
  }
}
