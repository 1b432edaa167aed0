/*
 * Parses the response body on the IO dispatcher, then passes the result to ApplyGroupOptions on
 * the main dispatcher, so the group update and callback run on the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadGroupOptions(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse, private val group: Group, private val callback: (() -> Unit)?) {
    suspend operator fun invoke() {
        val json = withContext(Dispatchers.IO) {
            Client.DeleteGroupRequest.ParseGroupJson(channel, moshi, response)()
        }

        // Any parse exception from the step above propagates out of invoke.
        withContext(Dispatchers.Main) {
            ApplyGroupOptions(json, group, callback)()
        }
    }
}
