package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class Client(private val tag: Int) {

  class DeleteJobRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    suspend operator fun invoke() {
      try {
        val c = NetworkConfig.httpClient()

        val statement = c.request<HttpStatement> {
          // Any verb string is accepted; parse does not restrict it to standard methods.
          this.method = HttpMethod.parse(verb)
          this.url(this@DeleteJobRequest.url)

          if (acceptHeader) {
            header("Accept", "application/json")
          }

          val requestBody = this@DeleteJobRequest.body
          // Content-Type is sent only when a body is present.
          if (requestBody != null) {
            header("Content-Type", "application/json")
            this.body = requestBody
          }

          this.timeout(TimeoutConfig(this@DeleteJobRequest.timeout))
        }
        // The body must be read inside this block, because the response is released once execute
        // returns.
        statement.execute { response ->
          DeleteJobResponseHandler(moshi, verb, uri, client, job, callback).handle(response)
        }
      } catch (e: Throwable) {
        // Request and timeout failures land here and also invoke the callback on Main, so the
        // caller is notified whether or not the delete went through.
        withContext(Dispatchers.Main) {
          DeleteJobErrorLogger(e, client, callback).log()
        }
      }
    }
  }

  // Connect timeout is fixed at five seconds; request and socket timeouts follow the given seconds.
  class TimeoutConfig(private val seconds: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
      config.connectTimeoutMillis = 5000L
      // Seconds are scaled and truncated, so 2.5 gives 2500 ms and 0.0005 gives 0 ms.
      config.requestTimeoutMillis = (1000 * this.seconds).toLong()
      config.socketTimeoutMillis = (1000 * this.seconds).toLong()
    }
  }

  class DeleteJobResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    suspend fun handle(response: HttpResponse) {
      // Receiving a channel streams the body instead of loading it whole into memory.
      val channel = response.receive<ByteReadChannel>()

      try {
        // Parsing reads a blocking InputStream, so it runs off Main; the callback is then switched
        // back to Main.
        withContext(Dispatchers.Default) {
          ChannelParseRun(channel, moshi, response).parse()
          withContext(Dispatchers.Main) {
            callback?.invoke()
          }
        }
      } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
          DeleteJobDataErrorHandler(verb, uri, e, client, job, callback).handle()
        }
      } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
          DeleteJobParseErrorHandler(e, client, job, callback).handle()
        }
      } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
          DeleteJobUnknownErrorLogger(e, client, callback).log()
        }
      }
    }
  }

  class ChannelParseRun(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
  ) {
    fun parse(): Recording? {
      val stream = channel.toInputStream()
      return if (moshi) {
        val b = NetworkConfig.moshi().adapter(Recording::class.java)

        b.fromJson(stream.source().buffer())
      } else {
        with (Gson()) {
          val input = channel.toInputStream()

          fromJson(
            input.reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
            Recording::class.java
          )

        }
      }
    }
  }

  class DeleteJobDataErrorHandler(
    private val verb: String,
    private val uri: String,
    private val e: JsonDataException,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    fun handle() {
      client.tag.logError("Job delete error: $verb $uri: $e")
      callback?.invoke()
    }
  }

  class DeleteJobParseErrorHandler(
    private val e: JsonParseException,
    private val client: Client,
    private val job: Job,
    private val callback: (() -> Unit)?
  ) {
    fun handle() {
      client.tag.logError("Job delete error: $e")
      callback?.invoke()
    }
  }

  class DeleteJobErrorLogger(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
  ) {
    fun log() {
      client.tag.logError("Job delete error: $e")
      callback?.invoke()
    }
  }

  class DeleteJobUnknownErrorLogger(
    private val e: Throwable,
    private val client: Client,
    private val callback: (() -> Unit)?
  ) {
    fun log() {
      client.tag.logError("Job delete error: $e")
      callback?.invoke()
    }
  }

}
