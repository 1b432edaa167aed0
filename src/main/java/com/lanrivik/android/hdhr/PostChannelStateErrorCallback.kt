/*
 * Reports a failure to the channel-state callback on the main thread, passing null channels with
 * the stored throwable.
 */
package com.lanrivik.android.hdhr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PostChannelStateErrorCallback(private val callback: ((Array<Channel>?, Throwable?) -> Unit),
                                    private val e: Throwable) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            callback(null, e)
        }
    }
}
