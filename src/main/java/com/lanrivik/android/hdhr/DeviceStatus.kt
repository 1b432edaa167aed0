/*
 * Holds a tuner device's status as decoded from JSON with capitalised keys, where DeviceID is the
 * only field with no default. Absent optional text fields become empty strings and an absent tuner
 * count becomes zero. Two derived properties report whether a Legacy value was present and give a
 * display name.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceStatus(
    @Json(name = "DeviceID") val deviceID: String,
    @Json(name = "DeviceAuth") val deviceAuth: String? = null,
    @Json(name = "Legacy") val legacy: Int? = null,
    @Json(name = "ModelNumber") val modelNumber: String = "",
    @Json(name = "FriendlyName") val friendlyName: String? = null,
    @Json(name = "FirmwareName") val firmwareName: String = "",
    @Json(name = "TunerCount") val tunerCount: Int = 0,
    @Json(name = "FirmwareVersion") val firmwareVersion: String = ""
) {
    val hasLegacy
        get() = legacy != null

    val displayModel: String
        get() {
            // A null friendlyName returns "HDHomeRun" directly from the getter; both spellings of
            // each model collapse to one, e.g. "HDHomeRun CONNECT Quatro" becomes "HDHomeRun
            // QUATRO", and any other name is returned unchanged.
            return when (friendlyName ?: return "HDHomeRun") {
                "HDHomeRun CONNECT DUO", "HDHomeRun CONNECT Duo" -> "HDHomeRun DUO"
                "HDHomeRun CONNECT QUATRO", "HDHomeRun CONNECT Quatro" -> "HDHomeRun QUATRO"
                else -> friendlyName
            }
        }
}
