/*
 * Converts between Device objects and JSON objects whose keys are capitalised names such as
 * "DeviceID" and "Channels". fromJson reads each known key into a local variable and skips unknown
 * ones. It also clears one bit in a mask for each optional key it finds. When every optional key
 * from IPAddress to Channels was present, it calls the Device constructor directly. Otherwise it
 * calls, by reflection, a constructor that takes the mask and fills in default values for the
 * missing keys. toJson writes the same keys back in a fixed order.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused") class DeviceJsonAdapter(moshi: Moshi) : JsonAdapter<Device>() {
    /**
     * selectName returns a key's position in this list, so the order here must match the numbered
     * branches in fromJson.
     */
    private val options = JsonReader.Options.of("DeviceID", "DeviceAuth",
        "IPAddress", "TunerCount", "IsLegacy", "FriendlyName", "FirmwareName", "FirmwareVersion",
        "ModelNumber", "Channels")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "deviceID")

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
        "deviceAuth")

    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(),
        "tunerCount")

    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "isLegacy")

    private val channelArrayAdapter = moshi.adapter<Array<Channel>?>(Types.arrayOf(Channel::class.java),
        emptySet(), "channelsValue")

    /**
     * The reflective constructor is looked up once and then reused; two threads calling fromJson
     * for the first time may each look it up, and the last write is the one kept.
     */
    @Volatile
    private var constructorRef: Constructor<Device>? = null

    override fun fromJson(reader: JsonReader): Device {
        // These start values only pass type checks; when the key is absent, the constructor's
        // default replaces them because its mask bit stays set.
        var tunerCount: Int? = 0
        var isLegacy: Boolean? = false
        // All bits start set; bit n stands for constructor parameter n, and a cleared bit means
        // the JSON gave that value.
        var mask0 = -1
        var deviceID: String? = null
        var deviceAuth: String? = null
        var ipAddress: String? = null
        var friendlyName: String? = null
        var firmwareName: String? = null
        var firmwareVersion: String? = null
        var modelNumber: String? = null
        var channelsValue: Array<Channel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice is read both times, and the later value overwrites the
            // earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails here with unexpectedNull, while a missing key
                    // fails later with missingProperty.
                    deviceID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceID",
                        "DeviceID", reader)
                }
                1 -> {
                    deviceAuth = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    ipAddress = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                3 -> {
                    tunerCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tunerCount",
                        "TunerCount", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                4 -> {
                    isLegacy = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isLegacy",
                        "IsLegacy", reader)
                    mask0 = mask0 and 0x00000020.inv()
                }
                5 -> {
                    friendlyName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("friendlyName",
                        "FriendlyName", reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                6 -> {
                    firmwareName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                7 -> {
                    firmwareVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                8 -> {
                    modelNumber = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                9 -> {
                    channelsValue = channelArrayAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffff807 is -1 with bits 3 to 10 cleared (0x7F8), meaning all eight optional keys were
        // read. If "Channels" is missing, for example, bit 10 stays set and mask0 is 0xfffffc07,
        // which takes the else branch.
        if (mask0 == 0xfffff807.toInt()) {
            // The non-null assertions hold because tunerCount and isLegacy start non-null and are
            // only replaced with non-null values. friendlyName is non-null because its bit was
            // cleared.
            return Device(deviceID = deviceID ?: throw Util.missingProperty("deviceID", "DeviceID", reader),
                deviceAuth = deviceAuth, ipAddress = ipAddress, tunerCount = tunerCount!!, isLegacy = isLegacy!!,
                friendlyName = friendlyName as String,
                firmwareName = firmwareName, firmwareVersion = firmwareVersion, modelNumber = modelNumber,
                channelsValue = channelsValue)
        } else {
            // The parameter list holds the 13 Device parameters, then the mask and the marker. The
            // long and the two trailing booleans have no JSON key, so their bits are never
            // cleared.
            val localConstructor: Constructor<Device> = constructorRef ?:
                Device::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
                    String::class.java, String::class.java, Array<Channel>::class.java,
                    Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            // 0L and the two falses are placeholders for parameters whose mask bits are set; the
            // constructor swaps them for their declared defaults.
            return localConstructor.newInstance(deviceID ?: throw Util.missingProperty("deviceID",
                "DeviceID", reader), deviceAuth, 0L, ipAddress, tunerCount, isLegacy, friendlyName,
                firmwareName, firmwareVersion, modelNumber, channelsValue, false, false, mask0,
                null)
        }
    }

    /**
     * A null Device is rejected; callers that need null must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: Device?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All ten names are written every time; whether a null value still shows up depends on the
        // writer's null setting.
        writer.name("DeviceID")
        stringAdapter.toJson(writer, value.deviceID)
        writer.name("DeviceAuth")
        nullableStringAdapter.toJson(writer, value.deviceAuth)
        writer.name("IPAddress")
        nullableStringAdapter.toJson(writer, value.ipAddress)
        writer.name("TunerCount")
        intAdapter.toJson(writer, value.tunerCount)
        writer.name("IsLegacy")
        booleanAdapter.toJson(writer, value.isLegacy)
        writer.name("FriendlyName")
        stringAdapter.toJson(writer, value.friendlyName)
        writer.name("FirmwareName")
        nullableStringAdapter.toJson(writer, value.firmwareName)
        writer.name("FirmwareVersion")
        nullableStringAdapter.toJson(writer, value.firmwareVersion)
        writer.name("ModelNumber")
        nullableStringAdapter.toJson(writer, value.modelNumber)
        writer.name("Channels")
        channelArrayAdapter.toJson(writer, value.channelsValue)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Device)"
    }
}
