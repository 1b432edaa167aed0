package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadRuleResponse(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val client: Client,
    private val callback: ((Rule?) -> Unit)?
) {
    suspend fun run() {
        // Parsing blocks on the stream, so it runs on IO. The result is stored and reported on the
        // main thread.
        val rule = withContext(Dispatchers.IO) {
            ParseRuleJson(
                channel,
                moshi,
                response
            ).run()
        }

        withContext(Dispatchers.Main) {
            NotifyRuleCreated(
                rule,
                client,
                callback
            ).run()
        }
    }
}
