/*
 * Parses a response body on the IO dispatcher, then hands the result and callback to
 * JsonMapConsumer on the Main dispatcher; invoke suspends, so it must be called from a coroutine.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubmitDiagnosticsCoroutine(private val channel: ByteReadChannel,
                                 private val moshi: Boolean,
                                 private val response: HttpResponse,
                                 private val callback: ((String?, Throwable?) -> Unit)?) {

    suspend operator fun invoke() {
        val json = withContext(Dispatchers.IO) {
            JsonMapParser(channel, moshi, response)()
        }
        // Delivery starts only after parsing returns, because json is the result of the first
        // withContext.
        withContext(Dispatchers.Main) {
            JsonMapConsumer(json, callback)()
        }
    }
}
