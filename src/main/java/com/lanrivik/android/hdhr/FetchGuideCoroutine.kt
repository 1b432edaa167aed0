package com.lanrivik.android.hdhr

import e.a.a.e.c_2
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun receiveGuide(channel: ByteReadChannel, moshi: Boolean, response: c_2, callback: (() -> Unit)?) {
    // Parsing runs off the main dispatcher. Only the result is applied on Main.
    val json = withContext(Dispatchers.b()) {
        parseGuide(channel, moshi, response)
    }
    withContext(Dispatchers.Main) {
        applyGuide(json, callback)
    }
}
