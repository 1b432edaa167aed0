/*
 * Parses a remote DVR's JSON reply on the IO dispatcher, then decides on the main thread whether
 * to adopt that server. Only a reply whose "success" field is exactly true counts. It saves the
 * URL as the remote URL and installs a new DvrClient unless a DVR-enabled server is already set.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.moshi as sharedMoshi
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

suspend fun handleRemoteServerResponse(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse, server: String,
                                       callback: (Boolean, String?) -> Unit) {
    val result = withContext(Dispatchers.IO)
    {
        val input = channel.toInputStream()
        // The moshi flag picks the parser; the Gson path decodes with the response charset,
        // defaulting to UTF-8.
        if (moshi)
            sharedMoshi.adapter(Map::class.java).fromJson(input.source().buffer())
        else
            Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java)

    }

    withContext(Dispatchers.Main) {
        if (result == null || result["success"] != true) {
            callback(false, "Unable to connect or authorize remote DVR server")
        } else {
            AppSettings.remoteUrl = server
            with (DvrDiscovery) {
                // An existing DVR-enabled server is kept. The callback then gets false with no
                // message, though the remote URL has already been saved.
                if (this.server?.isDvrEnabled != true) {
                    this.server = DvrClient(server)
                    callback(true, null)
                } else {
                    callback(false, null)
                }
            }
        }

    }
}
