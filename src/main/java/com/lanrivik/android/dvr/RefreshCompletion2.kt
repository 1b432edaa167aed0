/*
 * Invoking this callback does one thing: it calls release on its BusyGate.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.BusyGate

// Releases the gate.
internal class RefreshCompletion2(
    private val g: BusyGate
) : Function0<Unit> {

    override fun invoke() {
        g.release()
    }
}
