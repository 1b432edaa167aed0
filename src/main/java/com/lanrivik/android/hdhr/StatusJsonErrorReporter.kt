/*
 * Handles a Moshi data-mapping failure on a status response by logging the exception under an HTTP
 * tag that names the verb and URI, logging the device IP under the discovery tag, and then
 * releasing the gate.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException
import kotlin.jvm.internal.Ref

internal class StatusJsonErrorReporter(
    private val verb: String,
    private val uri: String,
    private val error: JsonDataException,
    private val ip: String,
    private val gate: BusyGate,
    private val count: Ref.IntRef
) {
    suspend operator fun invoke() {
        logError("HTTP", "parse error during $verb $uri", error)
        logMessage(HdhrDiscovery.logTag, "failed to load status from $ip: $error")
        gate.release()
    }
}
