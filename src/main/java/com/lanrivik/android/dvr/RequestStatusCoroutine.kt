package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logMessage
import com.google.gson.Gson
import e.a.a.e.c_2
import io.ktor.http.a
import io.ktor.utils.io.h_2
import io.ktor.utils.io.x.a.d
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestStatusCoroutine(
    channel: h_2,
    shouldUseMoshi: Boolean,
    response: c_2,
    callback: (Status?) -> Unit
) {
    // Parsing runs on the IO dispatcher, and only the result goes back to Main.
    val statusResponse = withContext(Dispatchers.IO) {
        val inputReader = channel.d()
        if (shouldUseMoshi) {
            NetworkConfig.moshi.adapter(Status::class.java).fromJson(j.p.b(j.p.e(inputReader)))
        } else {
            // The charset is whatever response.a() gives, or UTF-8 when that is null. The buffer
            // is 131072 bytes.
            Gson().fromJson(
                channel.d().reader(response.a() ?: Charsets.UTF_8).buffered(131072),
                Status::class.java
            )
        }
    }

    // The result, null included, reaches the callback on Main. An exception thrown while parsing
    // skips this step.
    withContext(Dispatchers.Main) {
        if (statusResponse == null) {
            logMessage(DvrDiscovery.logTag, "Status error: $statusResponse")
        }
        callback(statusResponse)
    }
}
