/*
 * Function object that releases the given BusyGate when invoked.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate

internal class ReleaseAction(private val gate: BusyGate) : () -> Unit {
    fun release() {
        gate.release()
    }

    override fun invoke() {
        release()
    }
}
