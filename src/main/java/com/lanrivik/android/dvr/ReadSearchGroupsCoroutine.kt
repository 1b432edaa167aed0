package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine to read & decode the channel comprising of our search json
 */
internal class ReadSearchGroupsCoroutine(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val client: Client,
    private val callback: (Array<SearchGroup>) -> Unit
) {

    /**
     * Parsing runs on the IO dispatcher, which keeps the blocking stream reads off the main
     * thread. The callback then always runs on Main.
     */
    suspend operator fun invoke() {
        // Switch to IO context for deserialization of json
        val json = withContext(Dispatchers.IO) {
            ParseSearchGroupsJson(channel, moshi, response).invoke()
        }
        // Switch to main context to deliver the result
        withContext(Dispatchers.Main) {
            deliverSearchGroupsResult(
                json,
                client,
                callback
            )
        }
    }
}
