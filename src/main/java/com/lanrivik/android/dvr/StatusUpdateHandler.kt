/*
 * Applies a decoded status to the client: a null status clears client.status and runs the callback
 * at once. Otherwise the status is stored, the username is set as the Sentry user, and the
 * callback is passed on to client.fetchAuth.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logDebug
import io.sentry.Sentry
import io.sentry.protocol.User

/**
 * Processes the parsed status response and updates the [DvrClient] state.
 */
internal class StatusUpdateHandler(
    private val json: Any?,
    private val client: DvrClient,
    private val callback: () -> Unit
) {
    fun update() {
        // json must be null or a Status, because any other type fails this cast.
        val status = json as Status?
        if (status == null) {
            logDebug(client.tag, "Status error: $json")
            client.status = null
            callback()
        } else {
            client.status = status
            logDebug(client.tag, "${client.status}")

            Sentry.setUser(User().apply { username = client.status?.username })
            // The callback is not called here; it is handed to fetchAuth.
            client.fetchAuth(callback)
        }
    }
}
