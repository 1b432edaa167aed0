/*
 * Reads and writes HelpRequest as a JSON object with two device strings, an optional user name and
 * two lists. fromJson stores each value it finds, requires device_identifier and device_type, and
 * clears a bit of mask0 only for entities and related_devices. If both lists were read, the
 * constructor is called directly. Otherwise a constructor that takes the mask is cached in
 * constructorRef and fills in the missing lists' defaults. Each list is decoded element by element
 * through the HelpRequestEntity or HelpRequestRelatedDevices adapter that moshi resolves.
 */
package com.lanrivik.android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HelpRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HelpRequest>() {
  /**
   * This order sets the indices 0 to 4 matched in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "device_identifier", "device_type", "auth_username", "entities", "related_devices"
  )

  /**
   * Used for both device_identifier and device_type.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "deviceIdentifier")

  private val authUsernameAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "authUsername")

  /**
   * The parameterized List type makes moshi decode each element with the HelpRequestEntity
   * adapter.
   */
  private val entitiesAdapter: JsonAdapter<List<HelpRequestEntity?>> = moshi.adapter(
    Types.newParameterizedType(List::class.java, HelpRequestEntity::class.java),
    emptySet(),
    "entities"
  )

  private val relatedDevicesAdapter: JsonAdapter<List<HelpRequestRelatedDevices?>> = moshi.adapter(
    Types.newParameterizedType(List::class.java, HelpRequestRelatedDevices::class.java),
    emptySet(),
    "relatedDevices"
  )

  @Volatile
  private var constructorRef: Constructor<HelpRequest>? = null

  override fun fromJson(reader: JsonReader): HelpRequest {
    var deviceIdentifier: String? = null
    var deviceType: String? = null
    var authUsername: String? = null
    var entities: List<HelpRequestEntity?>? = null
    var relatedDevices: List<HelpRequestRelatedDevices?>? = null
    // Bit 3 stands for entities and bit 4 for relatedDevices; a bit that is still set means its
    // key was absent.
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
          deviceIdentifier = stringAdapter.fromJson(reader)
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
        2 -> {
          // auth_username may be null or absent and touches no mask bit, so an absent key leaves
          // authUsername null.
          authUsername = authUsernameAdapter.fromJson(reader)
        }
        3 -> {
          entities = entitiesAdapter.fromJson(reader)
          // A list that is present but null is an error, whereas an absent list falls back to its
          // default.
          if (entities == null) {
            throw Util.unexpectedNull("entities", "entities", reader)
          }
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          relatedDevices = relatedDevicesAdapter.fromJson(reader)
          if (relatedDevices == null) {
            throw Util.unexpectedNull("relatedDevices", "related_devices", reader)
          }
          mask0 = mask0 and 0x00000010.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffe7 is -1 with bits 3 and 4 cleared. Example: JSON without related_devices leaves
    // mask0 at 0xfffffff7, so the reflective path runs with bit 4 set.
    if (mask0 == 0xffffffe7.toInt()) {
      // All parameters with default values were present
      @Suppress("UNCHECKED_CAST")
      return HelpRequest(
          deviceIdentifier =
              deviceIdentifier ?: throw Util.missingProperty("deviceIdentifier",
                  "device_identifier", reader),
          deviceType =
              deviceType ?: throw Util.missingProperty("deviceType", "device_type", reader),
          authUsername = authUsername,
          entities = entities as MutableList<HelpRequestEntity>,
          relatedDevices = relatedDevices as MutableList<HelpRequestRelatedDevices>
      )
    } else {
      // Reflection call with mask and default constructor marker
      @Suppress("UNCHECKED_CAST")
      val constructor = this.constructorRef ?: HelpRequest::class.java.getDeclaredConstructor(
        String::class.java, String::class.java, String::class.java, List::class.java, List::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
      )
        .also { this.constructorRef = it }
      // Kotlin's default-argument constructor reads the mask and uses the default for each list
      // whose bit is still set. The required strings are checked first, so a missing one throws
      // before the call.
      return constructor.newInstance(
        deviceIdentifier
            ?: throw Util.missingProperty("deviceIdentifier", "device_identifier", reader),
        deviceType ?: throw Util.missingProperty("deviceType", "device_type", reader),
        authUsername,
        entities,
        relatedDevices,
          mask0,
          /* DefaultConstructorMarker */ null
        )
    }
  }

  override fun toJson(writer: JsonWriter, value: HelpRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all five keys in the same order as options, including auth_username when it is null.
    writer.beginObject()
    writer.name("device_identifier")
    stringAdapter.toJson(writer, value.deviceIdentifier)
    writer.name("device_type")
    stringAdapter.toJson(writer, value.deviceType)
    writer.name("auth_username")
    authUsernameAdapter.toJson(writer, value.authUsername)
    writer.name("entities")
    entitiesAdapter.toJson(writer, value.entities)
    writer.name("related_devices")
    relatedDevicesAdapter.toJson(writer, value.relatedDevices)
    writer.endObject()
    }

  override fun toString(): String = "GeneratedJsonAdapter(HelpRequest)"
}
