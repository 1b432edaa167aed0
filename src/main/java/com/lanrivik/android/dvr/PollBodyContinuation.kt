/*
 * Reads the response body as a byte channel, parses it on the Default dispatcher and hands any
 * parsing failure to an error step on the Main dispatcher. Each kind of failure has its own step:
 * Moshi data errors, Gson parse errors, and everything else.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pollBody(
  response: HttpResponse,
  useMoshi: Boolean,
  verb: String,
  fullUrl: String,
  callback: (VerifyPinResponse, Throwable?) -> Unit
) {
  // Failures while reading the body propagate to the caller; only parsing failures are reported here.
  val channel = response.call.receive<ByteReadChannel>()
  try {
    // The parse step object is built and then invoked at once, so parsing, and whatever it does
    // with the callback, runs off the main thread.
    withContext(Dispatchers.Default) {
      PollJsonParseStep(channel, useMoshi, response, callback)()
    }
  } catch (e: JsonDataException) {
    // Only the Moshi branch gets the verb and URL, so its error report can name the request.
    withContext(Dispatchers.Main) {
      VerifyPinJsonParseError(verb, fullUrl, e, callback)()
    }
  } catch (e: JsonParseException) {
    withContext(Dispatchers.Main) {
      WrapParseErrorStep(e, callback)()
    }
  } catch (e: Throwable) {
    // Any other failure, after the two JSON-specific types, goes to the generic error delivery.
    withContext(Dispatchers.Main) {
      DeliverErrorCallback(e, callback)()
    }
  }
}
