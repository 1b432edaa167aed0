/*
 * Parses the registration body on the IO dispatcher, then switches to Main to apply it, so the
 * blocking read stays off the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshRegistrationRequest(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    dvrClient: DvrClient,
    callback: () -> Unit
) {
    // Parse over on IO thread
    val clientRegistration = withContext(Dispatchers.IO) {
        // A parse exception propagates from here, so nothing is applied.
        readRegistrationJson(channel, moshi, response)
    }

    // Set the updated internal settings
    withContext(Dispatchers.Main) {
        // A null registration still clears settings and applies defaults.
        applyRegistrationSettings(clientRegistration, dvrClient, callback)
    }
}
