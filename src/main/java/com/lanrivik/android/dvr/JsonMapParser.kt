package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

/**
 * Reads the response body from [channel] and parses it into a
 * `Map<String, String>`:
 *   - When Moshi is requested, hands the body stream to
 *     [NetworkConfig.moshi].
 *   - Otherwise falls back to Gson, reading the body with the
 *     response charset (UTF-8 when none is given).
 *
 * Pure I/O decoder with no callback — caller routes any thrown
 * exception to the appropriate failure path.
 */
internal class JsonMapParser(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
) {
    /**
     * Moshi parses from the first stream wrapper. The Gson branch builds its own reader. Either
     * branch yields null for a JSON null body, and ProgramsApplyJob logs that as an error.
     */
    suspend operator fun invoke(): Map<String, String>? {
        val stream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.moshi.adapter<Map<String, String>>(Map::class.java)
                .fromJson(stream.source().buffer())
        } else {
            // The charset comes from the response Content-Type, with UTF-8 as the fallback. The
            // reader buffer is 131072 chars (128 Ki).
            val reader = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072)
            // Gson returns null when the body is empty.
            Gson().fromJson<Map<String, String>>(reader, Map::class.java)
        }
    }
}

/**
 * Returns null when the body is a JSON null.
 */
internal fun parseJsonMap(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse): Map<*, *>? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.moshi.adapter(Map::class.java).fromJson(stream.source().buffer())
    } else {
        // UTF-8 is used when the response names no charset; the reader buffers 131072 bytes, that
        // is 128 KiB.
        Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java)
    }
}
