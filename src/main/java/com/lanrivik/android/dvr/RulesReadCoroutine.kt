package com.lanrivik.android.dvr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.client.statement.HttpResponse

internal suspend fun rulesReadCoroutine(channel: ByteReadChannel, useMoshi: Boolean, response: HttpResponse, client: Client, callback: (() -> Unit)?) {
    // Read the JSON in a background task
    withContext(Dispatchers.IO) {
        // The blocking stream read runs on IO, and a null result still reaches rulesApplier.
        rulesJsonReader(channel, useMoshi, response)
    }.also { rules ->
        // Apply the data on the main thread
        withContext(Dispatchers.Main) {
            // Only the Main thread touches client.rules and the callback.
            rulesApplier(rules, client, callback)
        }
    }
}
