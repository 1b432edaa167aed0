/*
 * Counts work in progress under a lock and runs the registered idle callback whenever a release,
 * or registering the callback, leaves the count at zero or below.
 */
package com.lanrivik.android.util

class BusyGate {

    private var onIdle : (() -> Unit)? = null

    private var activeCount = 0

    private fun notifyIfIdle() {
        if (activeCount <= 0) {
            onIdle?.invoke()
        }
    }

    @Synchronized fun acquire() {
        activeCount++
    }

    @Synchronized fun release() {
        activeCount--

        notifyIfIdle()
    }

    fun setOnIdle(r: () -> Unit) {
        onIdle = r
        // Notify right away if nothing is in progress
        notifyIfIdle()
    }
}
