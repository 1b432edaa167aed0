/*
 * Reports a failed status load for one device IP by writing the throwable's text to the discovery
 * log and then releasing the shared busy gate.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.logMessage
import kotlin.jvm.internal.Ref

internal class StatusFailureReporter(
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
