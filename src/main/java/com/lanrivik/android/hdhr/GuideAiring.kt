/*
 * Holds one guide listing decoded from JSON and turns it into an Airing for a given station.
 * airing parses an "S<n>E<n>" code into season and episode numbers and formats the original air
 * date. It tags the listing "New" when that date matches the start's formatted date. Start, end
 * and air date are seconds since the epoch, scaled by 1000 for Date.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.InternedArray
import com.lanrivik.android.dvr.InternedString
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.bytedeco.javacpp.CharPointer
import java.util.Date

@JsonClass(generateAdapter = true)
data class GuideAiring(
    @Json(name = "StartTime") val startTime: Long,
    @Json(name = "EndTime") val endTime: Long,
    @Json(name = "Title") val title: String,
    @Json(name = "EpisodeTitle") val episodeTitle: String?,
    @Json(name = "EpisodeNumber") val seasonEpisode: String?,
    @Json(name = "Synopsis") val synopsis: String?,
    @Json(name = "OriginalAirdate") val originalAirdate: Long?,
    @InternedArray @Json(name = "Filter") val filter: Array<String>?,
    @Json(name = "ImageURL") val image: String?,
    @InternedString @Json(name = "SeriesID") val seriesID: String
) {
    /**
     * The station supplies only the channel number; every other field comes from this listing.
     */
    fun airing(entry: GuideStation): Airing {
        var episodeNumber = 0
        var tags = arrayOf<String>()
        // matchEntire needs the whole string to match, so "S01E02" gives season 1 and episode 2,
        // while "S01E02 x", "EP7" or null leave both at 0.
        val match = seasonEpisode?.let(seasonEpisodeRegex::matchEntire)
        val seasonNumber: Int
        if (match != null) {
            // A digit run too long for Int makes toInt throw NumberFormatException.
            seasonNumber = match.groupValues[1].toInt()
            episodeNumber = match.groupValues[2].toInt()
        } else {
            seasonNumber = 0
        }

        val airdate: String?
        if (originalAirdate != null && originalAirdate != 0L) {
            airdate = Airing.sourceDateFormat.format(Date(originalAirdate * 1000L))
            // An airing on its original air date counts as new
            if (Airing.sourceDateFormat.format(Date(startTime * 1000L)) == airdate) {
                tags = arrayOf("New")
            }
        } else {
            airdate = null
        }

        return Airing(
            source = "sd",
            channel = entry.number,
            seriesID = seriesID,
            originalDate = airdate,
            time = startTime,
            duration = (endTime - startTime).toInt(),
            title = title,
            episodeTitle = episodeTitle,
            summaryValue = synopsis?.let { CharPointer(it) },
            imageURL = image,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber.toLong(),
            categories = filter,
            tags = tags,
        )
    }

    companion object {
        /**
         * Case-sensitive and unanchored in itself; anchoring comes from matchEntire.
         */
        private val seasonEpisodeRegex = "S(\\d+)E(\\d+)".toRegex()
    }
}
