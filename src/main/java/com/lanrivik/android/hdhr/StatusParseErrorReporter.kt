/*
 * Reports a Gson parse failure on a device status body by wrapping it in a Volley ParseError,
 * logging that with the device IP under the discovery tag, and releasing the busy gate.
 */
package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException
import kotlin.jvm.internal.Ref

internal class StatusParseErrorReporter(
    private val error: JsonParseException,
    private val ip: String,
    private val gate: BusyGate,
    private val count: Ref.IntRef
) {
    suspend operator fun invoke() {
        val volleyError = ParseError(error)
        logMessage(HdhrDiscovery.logTag, "failed to load status from $ip: $volleyError")
        gate.release()
    }
}
