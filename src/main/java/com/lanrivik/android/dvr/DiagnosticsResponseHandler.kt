package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the response body on the default dispatcher; parse and read failures are reported on the main thread.
internal class DiagnosticsResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val callback: ((Any?, Throwable?) -> Unit)?
) {

    suspend operator fun invoke(response: HttpResponse) {
        // A failure here is not caught below. It reaches the caller's catch and is reported
        // through SubmitDiagnosticsErrorCallback.
        val channel = response.receive<ByteReadChannel>()
        try {
            // Reading runs on the default dispatcher; every error callback below switches to the
            // main thread.
            withContext(Dispatchers.Default) {
                DiagnosticsResponseReader(channel, moshi, response, callback).invoke(this)
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                // Only this error path also passes the verb and uri.
                DiagnosticsDataErrorCallback(verb, uri, e, callback).invoke(this)
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                DiagnosticsParseErrorCallback(e, callback).invoke(this)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                DiagnosticsReadErrorCallback(e, callback).invoke(this)
            }
        }
    }
}
