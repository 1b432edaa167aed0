package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Job that runs the blocking parse on `Dispatchers.IO` then forwards to Main to apply. */
internal class ProgramsLoadJob(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke() {
        // Reading the channel blocks, so the parse runs on IO. Parse exceptions propagate to
        // ProgramsRequestJob.
        val json = withContext(Dispatchers.IO) { JsonMapParser(channel, moshi, response)() }

        // Client state and the callback are touched only on Main.
        withContext(Dispatchers.Main) { ProgramsApplyJob(json, dvr, callback)() }
    }
}
