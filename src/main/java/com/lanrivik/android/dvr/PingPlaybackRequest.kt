package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.http.client.response.ApiResponse
import java.lang.reflect.ParameterizedType
import kotlin.reflect.typeOf

internal suspend fun ApiResponse.pingPlaybackRequest(
    moshi: Boolean,
    verb: String,
    uri: String
) {
    // The type base subclass carries ByteReadChannel as its reified type argument.
    ByteChannelResponseType()
    val superType = ByteChannelResponseType::class.java.genericSuperclass!!
    // The first actual type argument is ByteReadChannel, and the non-null assertion throws if it
    // is absent.
    val reifiedType = (superType as ParameterizedType).actualTypeArguments.first()!!
    // Receiving a raw channel lets parsing stream the body.
    val channel = call.receive(TypeInfo(ByteReadChannel::class, reifiedType, typeOf<ByteReadChannel>())) as ByteReadChannel
    // Moshi errors are logged with the verb and URI, Gson errors are wrapped, and any other
    // throwable is swallowed.
    try {
        withContext(Dispatchers.Default) {
            pingPlaybackBody(channel, moshi, this@pingPlaybackRequest)
        }
    } catch (e: JsonDataException) {
        logParseError(verb, uri, e)
    } catch (e: JsonParseException) {
        reportVolleyParseError(e)
    } catch (e: Throwable) {
        ignoreChannelError(e)
    }
}
