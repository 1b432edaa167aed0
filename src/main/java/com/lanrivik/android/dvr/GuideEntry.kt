/*
 * Holds one channel's guide listing and finds the airing that covers a moment. Times come in as
 * milliseconds, while airing starts and lengths are in seconds.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.getNowMillis
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.bytedeco.javacpp.CharPointer

@JsonClass(generateAdapter = true)
data class GuideEntry(
    @Json(name = "Airings") var airings: Array<Airing>,
    @Json(name = "Channel") val channel: GuideChannel
) {

  /**
   * Matches the first airing with time <= secs < time + duration. For example, 1_000_500 ms gives
   * secs 1000, which an airing starting at 900 with duration 100 does not cover.
   */
  fun airingAt(time: Long): Airing? {
    val secs = time / 1000
    return airings.firstOrNull { secs >= it.time && secs < it.time + it.duration } ?: fakeAiring()
  }

  fun nextAiring(): Airing? = nextAiringAt(getNowMillis(true))

  /**
   * Unlike airingAt, this returns null rather than a placeholder when nothing covers the time or
   * the covering airing is the last one.
   */
  fun nextAiringAt(time: Long): Airing? {
    val secs = time / 1000
    val idx = airings.indexOfFirst { secs >= it.time && secs < it.time + it.duration }
    return if (idx > -1 && idx < airings.size - 1) {
      airings[idx + 1]
    } else null
  }

  fun currentAiring(): Airing? = airingAt(getNowMillis(true))

  /**
   * Equality uses only channel, which keeps it consistent with hashCode; airings are ignored.
   */
  override fun equals(other: Any?) =
      this === other || (other?.javaClass == GuideEntry::class.java && channel == (other as GuideEntry).channel)

  override fun hashCode(): Int = channel.hashCode()

  // placeholder airing spanning a day, built from the channel's own info when it has a description
  fun fakeAiring(): Airing? {
    if (channel.description == null) {
      return null
    }
    return Airing(
        source = "fake",
        channel = channel.number,
        programID = "none",
        time = getNowMillis(true) / 1000,
        duration = 3600 * 24,
        title = channel.title ?: "",
        summaryValue = CharPointer(channel.description),
        imageURL = channel.art,
        tags = arrayOf("HDTV")
    )
  }

  // prepends this entry's airings that start before the first airing of e
  fun mergeAirings(e: GuideEntry) {
    val before = e.airings.toMutableList()
    val first = before.firstOrNull()

    var i = 0
    for (a in airings) {
      // Copying stops at the first own airing that starts at or after e's first start. For
      // example, own starts 50, 80, 150 with e's 100, 200 give 50, 80, 100, 200. If e has no
      // airings, all own airings are kept.
      if (first != null && a.time >= first.time) break
      before.add(i, a)
      i++
    }

    this.airings = before.toTypedArray()
  }
}
