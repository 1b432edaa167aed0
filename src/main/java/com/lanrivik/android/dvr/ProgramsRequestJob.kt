/*
 * Takes a programs HTTP response, reads its body as a byte channel, and runs the load job on
 * Dispatchers.Default. Any exception that escapes parsing or applying is routed by type to an
 * error job on Main, and each of those jobs ends by invoking the callback.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Job that handles the programs [HttpResponse]: receives the raw body
 * channel, then parses and applies it on `Dispatchers.Default`.
 * Parse failures are reported on Main.
 */
internal class ProgramsRequestJob(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val dvr: Client,
    private val callback: (() -> Unit)?,
) {
    suspend operator fun invoke(response: HttpResponse) {
        // This runs before the try, so a failure while receiving the body propagates to the caller
        // instead of reaching the error jobs.
        val channel = response.receive<ByteReadChannel>()

        try {
            withContext(Dispatchers.Default) { ProgramsLoadJob(channel, moshi, response, dvr, callback)() }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) { JsonDataErrorJob(verb, uri, e, dvr, callback)() }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) { JsonParseErrorJob(e, dvr, callback)() }
        } catch (e: Throwable) {
            // Throwable must stay the last catch; placed earlier, it would catch the two parser
            // exceptions before their own handlers.
            withContext(Dispatchers.Main) { ThrowableReportJob(e, dvr, callback)() }
        }
    }
}
