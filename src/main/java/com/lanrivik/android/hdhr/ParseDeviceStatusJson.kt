package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

/**
 * Parses a discover response body into a [DeviceStatus]. Uses Moshi when [moshi] is true,
 * otherwise Gson with a buffered reader in the response charset (UTF-8 if none is given).
 */
fun parseDeviceStatusJson(
    content: io.ktor.utils.io.ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
): DeviceStatus? =
    if (moshi) {
        // Moshi reads straight from an okio buffered source over the channel's stream, with no
        // charset applied.
        NetworkConfig.moshi.adapter(DeviceStatus::class.java).fromJson(content.toInputStream().source().buffer())
    } else {
        // Gson reads through a 128 KiB (131072 = 128 * 1024) buffered reader.
        Gson().fromJson(
            content.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
            DeviceStatus::class.java,
        )
    }
