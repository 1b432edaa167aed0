/*
 * Finishes a delete request by receiving the response body as a ByteReadChannel, passing it to
 * RecordingJsonParser, then reporting the outcome through CompletionHandler on the main
 * dispatcher. run handles a received response, and onRequestError handles a request that failed
 * before that. A null error makes CompletionHandler drop the recording's id from
 * client.deletedRecordings, while any error leaves the id there. The callback runs in both cases.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import java.lang.reflect.ParameterizedType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteRequestCoroutine(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val recording: Recording,
    private val client: Client,
    private val callback: (() -> Unit)?
) {
    suspend fun run(response: HttpResponse) {
        // The TypeInfo from getChannelClass asks the call for the body as an unparsed
        // ByteReadChannel.
        val rawChannel = response.call.receive(getChannelClass<ByteReadChannel>()) as ByteReadChannel
        try {
            withContext(Dispatchers.IO) {
                withContext(Dispatchers.Default) {
                    RecordingJsonParser(rawChannel, moshi, response).run()
                }.let {
                    withContext(Dispatchers.Main) {
                        // Reached only when parsing returns without throwing, so the id is
                        // removed.
                        CompletionHandler(client, recording, null, callback).complete()
                    }
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                // Only Moshi's JsonDataException is logged before completion.
                logError("HTTP", "parse error during $verb $uri", e)
                CompletionHandler(client, recording, e, callback).complete()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                // Gson failures are wrapped in Volley's ParseError before being passed on.
                CompletionHandler(client, recording, ParseError(e), callback).complete()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                CompletionHandler(client, recording, e, callback).complete()
            }
        }

    }

    /**
     * A null e here counts as success, so the id is still removed.
     */
    suspend fun onRequestError(e: Throwable?) {
        withContext(Dispatchers.Main) {
            CompletionHandler(client, recording, e, callback).complete()
        }
    }

    private open class ResponseTypeToken<T>

    // Reads T back from the generic superclass of an anonymous subclass
    @OptIn(ExperimentalStdlibApi::class)
    private inline fun <reified T: Any> getChannelClass(): TypeInfo {
        /**
         * An anonymous subclass keeps T in its generic superclass, where reflection can read it at
         * runtime.
         */
        val superType = object : ResponseTypeToken<T>() {}.javaClass.genericSuperclass!!
        val type = (superType as ParameterizedType).actualTypeArguments.first()!!
        /**
         * For ByteReadChannel, this gives its KClass, Java Class and KType.
         */
        return TypeInfo(T::class, type, typeOf<T>())
    }
}
