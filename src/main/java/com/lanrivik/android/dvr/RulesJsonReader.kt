/*
 * Parses a response body into a nullable Rule array, using Moshi or Gson as the flag selects.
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

/**
 * Gson decodes with the response's declared charset, falling back to UTF-8, through a 128 KiB
 * buffer.
 */
internal fun rulesJsonReader(channel: ByteReadChannel, useMoshi: Boolean, response: HttpResponse): Array<Rule>?
    = if (useMoshi) NetworkConfig.moshi.adapter(Array<Rule>::class.java).fromJson(channel.toInputStream().source().buffer())
    else Gson().fromJson(
        channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
        Array<Rule>::class.java
    )
