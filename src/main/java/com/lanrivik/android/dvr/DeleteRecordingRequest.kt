package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import net.http.client.response.ApiResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Routes the delete response through parsing and sends each outcome to one handler; when a
 * callback is set, every path invokes it.
 */
internal class DeleteRecordingRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {


    suspend operator fun invoke(response: ApiResponse) {
        response.call.receive<ByteReadChannel>().let { bytes ->
            // Body is processed off the main thread; each failure kind is reported on the main thread.
            try {
                // Keep both JSON exception catches ahead of Throwable, which would otherwise take
                // them. Any other failure, including one thrown during completion, goes to
                // DeleteRecordingResult.
                withContext(Dispatchers.Default) {
                    DeleteRecordingFetch(
                        bytes,
                        moshi,
                        response,
                        recording,
                        client,
                        callback
                    )()

                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    DeleteRecordingParseFailure(
                        verb,
                        uri,
                        e,
                        recording,
                        client,
                        callback
                    )()
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    DeleteRecordingErrorReport(e, recording, client, callback)()
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    DeleteRecordingResult(e, recording, client, callback)()
                }
            }
        }
    }
}
