package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import net.http.client.response.ApiResponse
import io.ktor.client.call.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.ParameterizedType
import kotlin.reflect.typeOf

internal class RequestGroupOptions(private val moshi: Boolean, private val verb: String, private val uri: String, private val group: Group, private val callback: (() -> Unit)?) {
    suspend operator fun invoke(response: ApiResponse) {
        // Takes the first type argument of ResponseTypeToken's generic superclass.
        val type = ((ResponseTypeToken().javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments.first()
        val typeInfo = TypeInfo(ByteReadChannel::class, type, typeOf<ByteReadChannel>())
        // The body stays a raw channel so that ReadGroupOptions decides how to parse it.
        val channel = response.call.receive(typeInfo) as ByteReadChannel

        // The callback runs only if reading and applying both succeed.
        try {
            withContext(Dispatchers.Default) {
                ReadGroupOptions(channel, moshi, response, group, callback)()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                LogJsonDataError(verb, uri, e, group, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                ReportParseError(e, group, callback)()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                IgnoreRequestFailure(e, group, callback)()
            }
        }
    }
}
