/*
 * Device-count callback that ignores the count and releases the BusyGate it holds.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate

private class DiscoverCompletion(private val queue: BusyGate) : (Int) -> Unit {
    override fun invoke(count: Int) {
        queue.release()
    }
}
