/*
 * Parses a guide JSON array from a response byte channel and applies it to a Client. Decoding runs
 * on Dispatchers.IO, using Moshi when forceMoshi is set and Gson otherwise. The result is then
 * handled on Dispatchers.Main: when at is 0 it replaces guideEntries, and for any other at it
 * merges airings into matching existing entries. A null parse resets lastGuideRequest to 0
 * instead. Every branch that returns normally ends by invoking callback, but a decoding exception
 * propagates without it.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

suspend fun fetchGuideCoroutine(
    response: ByteReadChannel,
    forceMoshi: Boolean,
    ktorResponse: HttpResponse,
    thisRef: Client,
    callback: (() -> Unit)?,
    at: Long
) {
    val mappedGuide = withContext(Dispatchers.IO) {
        val inputStream = response.toInputStream()
        if (forceMoshi) {
            val jsonAdapter = NetworkConfig.moshi.adapter(Array<GuideEntry>::class.java)
            jsonAdapter.fromJson(inputStream.source().buffer())
        } else {
            val gson = Gson()
            // The charset comes from the response's Content-Type and falls back to UTF-8 when none
            // is declared.
            val isr = InputStreamReader(response.toInputStream(), ktorResponse.charset() ?: Charsets.UTF_8)
            gson.fromJson(isr.buffered(131072), Array<GuideEntry>::class.java)
        }
    }
    withContext(Dispatchers.Main) {
        // Both parsers yield null for a JSON null body, so no guide is applied in that case.
        if (mappedGuide == null) {
            thisRef.lastGuideRequest = 0
            logError(thisRef.tag, "Guide error: ${null}")
            callback?.invoke()
            return@withContext
        }
        // Set all entries, filling in channel details from the matching tuner channels
        if (at == 0L) {
            thisRef.guideEntries = mappedGuide.map { entry ->
                for (device in HdhrDiscovery.visibleDevices) {
                    val tunerChannel = device.channels.find { chan ->
                        chan.guideNumber == entry.channel.number
                    }
                    tunerChannel?.let {
                        entry.channel.id = tunerChannel.key
                        entry.channel.favorite = tunerChannel.isFavorite
                        entry.channel.hd = tunerChannel.isHd
                        entry.channel.tunerCallSign = tunerChannel.tunerCallSign ?: "Unknown"
                        entry.channel.guideCallSign = entry.channel.station ?: entry.channel.name
                        tunerChannel.guideCallSign = entry.channel.name
                        tunerChannel.affiliate = entry.channel.name
                        tunerChannel.image = entry.channel.imageUrlTrimmed
                    }
                }
                // Entries with no matching tuner channel are kept unchanged.
                entry
            }.toTypedArray()
        } else {
            // Merge new airings into the existing guide entries
            mappedGuide.forEach { entry ->
                val existingChannel = thisRef.guideEntries.find { existing ->
                    existing.channel == entry.channel
                }
                // Parsed entries whose channel equals no existing entry are dropped, not added.
                existingChannel?.mergeAirings(entry)
            }
        }

        callback?.invoke()
    }
}
