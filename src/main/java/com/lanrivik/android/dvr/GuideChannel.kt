/*
 * Describes one guide channel read from JSON by a generated Moshi adapter. It adds derived display
 * text, a rewritten image URL and the numeric parts of a dotted channel number. Equality is
 * narrowed to name and number.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.rewriteTmsImageUrl
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GuideChannel(
    @Json(name = "ID")
    var id: String = "",

    @Json(name = "CallSign")
    var tunerCallSign: String = "Unknown",

    var guideCallSign: String? = null,

    @Json(name = "Name")
    val name: String = "",

    @Json(name = "Number")
    val number: String,

    @Json(name = "Image")
    val imageURL: String?,

    @Json(name = "Station")
    val station: String? = null,

    @Json(name = "Hidden")
    var hidden: Boolean = false,

    @Json(name = "Favorite")
    var favorite: Boolean = false,

    @Json(name = "HD")
    var hd: Boolean = false,

    @Json(name = "Title")
    val title: String? = null,

    @Json(name = "Description")
    val description: String? = null,

    @Json(name = "Art")
    val art: String? = null
) {
    val descriptionOrName: String
        get() = description ?: name

    val titleOrName: String
        get() = title ?: name

    val imageUrlTrimmed get() = rewriteTmsImageUrl(imageURL)

    val isVirtual: Boolean
        get() = id.startsWith("virtual-")

    /**
     * Takes the text before the first dot, so "7.2" gives 7, while non-numeric or empty text gives
     * 0.
     */
    val majorNumber: Int
        get() {
            return try {
                number.split(".").first().toInt()
            } catch (ex: NumberFormatException) {
                0
            }
        }

    /**
     * Takes the second dot-separated part, so "7.2" gives 2 and "7" gives 0; any third part, as in
     * "7.2.1", is ignored.
     */
    val minorNumber: Int
        get() {
            return try {
                number.split(".").getOrNull(1)?.toInt() ?: 0
            } catch (ex: NumberFormatException) {
                0
            }
        }

    /**
     * Only name and number are compared, so channels that differ in id, art or flags still count
     * as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GuideChannel

        if (name != other.name) return false
        if (number != other.number) return false

        return true
    }

    /**
     * Hashing number alone stays consistent with equals, since equal channels share a number;
     * channels with the same number but different names share a hash.
     */
    override fun hashCode(): Int {
        return number.hashCode()
    }
}
