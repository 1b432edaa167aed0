/*
 * Reads a device's status response and applies the result to HdhrDiscovery. The body is received
 * as a byte channel and parsed on the IO dispatcher by parseDeviceStatusJson using the moshi flag.
 * The resulting status is then applied on the main thread with the IP, gate and count. Failures
 * are routed by exception type to the matching reporter on the main thread.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StatusResponseReader(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val ip: String,
    private val gate: BusyGate,
    private val count: Ref.IntRef
) {
    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.call.receive<ByteReadChannel>()
        // Parse off the main thread; failures are reported on the main thread.
        try {
            withContext(Dispatchers.Default) {
                val status = withContext(Dispatchers.IO) { parseDeviceStatusJson(channel, moshi, response) }
                withContext(Dispatchers.Main) { HdhrDiscovery.applyStatus(status, null, ip, gate, count) }
            }
        } catch (exception: JsonDataException) {
            // The catches run from most specific to most general. If a JsonDataException fell
            // through to the Throwable handler, the log would lose the verb and URI.
            withContext(Dispatchers.Main) {
                StatusJsonErrorReporter(verb, uri, exception, ip, gate, count)()
            }
        } catch (exception: JsonParseException) {
            withContext(Dispatchers.Main) {
                StatusParseErrorReporter(exception, ip, gate, count)()
            }
        } catch (exception: Throwable) {
            withContext(Dispatchers.Main) {
                StatusFailureReporter(exception, ip, gate, count)()
            }
        }
    }
}
