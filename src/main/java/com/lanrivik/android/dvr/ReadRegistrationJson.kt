/*
 * Decodes a ClientRegistration from a ktor byte channel with Moshi or Gson, chosen by the moshi
 * flag, reading through a blocking input stream.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

internal fun readRegistrationJson(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse
): ClientRegistration? {
    val stream = channel.toInputStream()
    return if (moshi) {
        val adapter =
            NetworkConfig.getMoshi().adapter(ClientRegistration::class.java)
        // Moshi reads through an okio buffered source, and the adapter returns null for a JSON
        // null body.
        adapter.fromJson(stream.source().buffer())
    } else {
        // Gson decodes using the response charset, or UTF-8 when none is given, through a 128 KiB
        // buffer.
        Gson().fromJson(
            channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
            ClientRegistration::class.java
        )
    }
}
