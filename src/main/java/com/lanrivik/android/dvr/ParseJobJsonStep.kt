/*
 * Decodes a job response body into a Job, using Moshi over an Okio buffer or Gson over a character
 * reader, depending on the flag.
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

internal class ParseJobJsonStep(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse) {
    fun invokeSuspend(): Job? {
        val stream = channel.toInputStream()
        return if (moshi)
            NetworkConfig.moshi.adapter(Job::class.java).fromJson(stream.source().buffer())
        else
            Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Job::class.java)
    }
}
