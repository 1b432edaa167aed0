/*
 * Parses a trash listing from a response byte channel on the IO dispatcher, then applies the
 * recordings through TrashListUpdate on the Main dispatcher.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelReadTask(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val it: HttpResponse,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke() {
        val recordings = withContext(Dispatchers.IO) {
            Client.ParseJobTask.JsonParseJob(channel, moshi, it).run()
        }
        // Main confines the deletedRecordings write and the callback to the main thread.
        withContext(Dispatchers.Main) {
            TrashListUpdate(recordings, client, callback).invoke()
        }
    }
}
