/*
 * Turns a channels HTTP response into parsed device channels, or hands it to one of three failure
 * handlers. The body is received as a ByteReadChannel through a TypeInfo built from
 * ByteReadChannelTypeToken. RefreshChannelsParser then reads the body on Dispatchers.Default, away
 * from the main thread. Errors are routed by exception type, and each failure handler runs on
 * Dispatchers.Main.
 */
package com.lanrivik.android.hdhr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.TypeInfo
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.typeOf

internal class ChannelsResponseCoroutine(
        private val moshi: Boolean,
        private val verb: String,
        private val uri: String,
        private val device: Device,
        private val callback: (() -> Unit)?
) {
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun run(response: HttpResponse) {
        // Resolve the reified ByteReadChannel type from the token's generic superclass
        val type: Type = (ByteReadChannelTypeToken::class.java.genericSuperclass!! as ParameterizedType)
                .actualTypeArguments.first()!!
        var typeInfo: TypeInfo
        typeInfo = TypeInfo(
                ByteReadChannel::class,
                type,
                typeOf<ByteReadChannel>()
        )

        // A failure here comes before the try, so it is not caught in this class and propagates to
        // the caller's catch.
        val stream = response.call.receive(typeInfo) as ByteReadChannel

        try {
            withContext(Dispatchers.Default) {
                RefreshChannelsParser(stream, moshi, response, device, callback).run()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                ChannelsParseFailureHandler(verb, uri, e, device, callback).run()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                ChannelsVolleyParseErrorHandler(e, device, callback).run()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                ChannelsFailureHandler(e, device, callback).run()
            }
        }
    }
}
