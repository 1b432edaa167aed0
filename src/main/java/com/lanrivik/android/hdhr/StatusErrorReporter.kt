/*
 * Logs why loading status from one device IP failed, under the discovery log tag, then releases
 * the busy gate the caller passed in.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.logMessage
import kotlin.jvm.internal.Ref

internal class StatusErrorReporter(
    private val error: Throwable,
    private val ip: String,
    private val gate: BusyGate,
    private val count: Ref.IntRef
) {
    suspend operator fun invoke() {
        val volleyError = error
        logMessage(HdhrDiscovery.logTag, "failed to load status from $ip: $volleyError")
        gate.release()
    }
}
