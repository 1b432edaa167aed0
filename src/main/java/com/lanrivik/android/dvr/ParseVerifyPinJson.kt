package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import e.a.a.e.c_2
import io.ktor.utils.io.h_2
import java.io.InputStreamReader

/** Parses the JSON body of a poll response, with Moshi or Gson. */
internal class ParseVerifyPinJson(
    private val channel: h_2,
    private val moshi: Boolean,
    private val apiResponse: c_2
) {
    fun parse(): VerifyPinCodeReadyResponse? {
        val stream = io.ktor.utils.io.x.a.b_2.d(channel, null)
        // The Moshi path consumes stream. The Gson path below never reads it.
        return if (moshi) {
            NetworkConfig.moshi.c(VerifyPinCodeReadyResponse::class.java).c(
                j.p.b(j.p.e(stream))
            )
        } else {
            // The charset comes from the response and falls back to UTF-8 when none is found.
            val bufferedReader = InputStreamReader(
                io.ktor.utils.io.x.a.b_2.d(channel, null),
                io.ktor.http.r.a(apiResponse) ?: Charsets.UTF_8
            ).buffered(131072)
            // Gson returns null on empty input, and that null is passed back to the caller.
            Gson().fromJson(bufferedReader, VerifyPinCodeReadyResponse::class.java)
        }
    }
}
