/*
 * Decodes a response body channel into a possibly null SearchGroupInfo, choosing Moshi or Gson by
 * the moshi flag; reading the channel as an InputStream blocks, which is why
 * readSearchGroupResponse runs this on Dispatchers.IO.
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
import java.io.InputStreamReader

internal fun parseSearchGroupJson(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse
): SearchGroupInfo? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.moshi.adapter(SearchGroupInfo::class.java)
            .fromJson(stream.source().buffer())
    } else {
        // Gson reads characters, so it decodes with the response's declared charset, falling back
        // to UTF-8, through a 131072-char buffer.
        Gson().fromJson(
            InputStreamReader(
                channel.toInputStream(),
                response.charset() ?: Charsets.UTF_8
            ).buffered(131072),
            SearchGroupInfo::class.java
        )
    }
}
