/*
 * Run does the release; invoke forwards to run, so both release the BusyGate.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.BusyGate

// Releases the gate.
internal class RefreshCompletion7(
    private val g: BusyGate
) : Function0<Unit> {

    fun run() {
        g.release()
    }

    override fun invoke() {
        run()
    }
}
