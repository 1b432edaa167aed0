package com.lanrivik.android.dvr

import e.a.a.e.c_2
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.withContext

class GroupResponseReader(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: c_2,
    private val group: Group,
    private val callback: (() -> Unit)?
) {
    suspend operator fun invoke() {
        // Parsing runs on IO, and the update and callback run on Main. Exceptions from the read
        // reach the caller.
        val updatedGroup = withContext(kotlinx.coroutines.Dispatchers.IO) {
            readGroupJson(channel, moshi, response)
        }
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            GroupUpdateApplier(updatedGroup, group, callback)()
        }
    }
}
