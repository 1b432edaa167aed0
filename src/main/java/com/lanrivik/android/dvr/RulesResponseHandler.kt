package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import e.a.a.e.c_2
import io.ktor.client.call.h_2
import io.ktor.utils.io.ByteReadChannel
import java.lang.reflect.ParameterizedType
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Response handler for `updateRulesPriority`: Reads the response body and
 * hands it off to background JSON parsing.
 */
class RulesResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?,
) {
    suspend fun handle(response: c_2) {
        val call = response.d()
        // The token's generic superclass carries the requested body type.
        val typeToken = RulesTypeToken()
        // The !! calls sit outside the try below. A failure here propagates to the catch in
        // RulesRequestJob.
        val genericSuperclass = typeToken::class.java.genericSuperclass!!
        // The token has exactly one type argument, ByteReadChannel.
        val type = (genericSuperclass as ParameterizedType).actualTypeArguments.first()!!
        val responseByteReadChannel = call.k(
            h_2(ByteReadChannel::class, type, typeOf<ByteReadChannel>())
        ) as ByteReadChannel

        try {
            // Parsing runs on the Default dispatcher, off the caller's dispatcher.
            withContext(Dispatchers.Default) {
                ParseRulesCoroutine(responseByteReadChannel, moshi, response, client, callback)
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                LogJsonParseError(verb, uri, e, client, callback)
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                LogGsonParseError(e, client, callback)
            }
        } catch (e: Throwable) {
            RulesErrorReporter(e, client, callback).report()
        }
    }
}
