package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.d1
import kotlinx.coroutines.withContext

class GuideResponseReader(private val moshi: Boolean, private val verb: String, private val uri: String, private val client: DvrClient, private val callback: (() -> Unit)?, private val at: Long) {

    suspend fun read(response: HttpResponse) {
        // The body channel is obtained outside the try, so a failure here reaches the caller's
        // catch rather than these reporters.
        val channel = response.call.receive<ByteReadChannel>()

        // Catch order matters: both JSON exception types must come before Throwable, or the
        // generic reporter would take them.
        try {
            withContext(d1.a()) {
                FetchGuideCoroutine(channel, moshi, response, client, callback, at).run()
            }
        } catch (e: JsonDataException) {
            withContext(d1.c()) {
                JsonErrorReporter(verb, uri, e, client, callback, at).run()
            }
        } catch (e: JsonParseException) {
            withContext(d1.c()) {
                ParseErrorReporter(e, client, callback, at).run()
            }
        } catch (e: Throwable) {
            withContext(d1.c()) {
                ThrowableReporter(e, client, callback, at).run()
            }
        }
    }

}
