/*
 * Parses a group from a response byte channel on the IO dispatcher, then hands the parsed result
 * to GroupUpdateApplier on the main thread.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.withContext

class GroupResponseReader(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke() {
        val updatedGroup = withContext(kotlinx.coroutines.Dispatchers.IO) {
            Client.DeleteGroupRequest.ParseGroupJson(channel, moshi, response)()
        }
        // Switching to Main runs the group mutation, the bus post and the callback on the main
        // thread.
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            GroupUpdateApplier(updatedGroup, group, callback)()
        }
    }
}
