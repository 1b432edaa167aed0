package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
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
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

/**
 * The tag labels every error this client logs and may be null.
 */
class Client(private val tag: String?) {
  @OptIn(DelicateCoroutinesApi::class)
  fun fetchRecordings(
    host: String,
    port: Int,
    useSSL: Boolean = false,
    timeout: Double = 30.0,
    callback: (List<Recording>?) -> Unit,
  ) {
    val url = "${if (useSSL) "https" else "http"}://$host:$port/dvr/recordings/all"

    // GlobalScope ties the request to no caller lifecycle, so the callback can still fire after
    // the caller is gone.
    GlobalScope.launch {
      // Arguments are no Accept header, no body and the Gson parser, and the full url fills the
      // uri slot. With no method set, the request uses Ktor's default GET.
      FetchRecordings.Request(url, false, null, timeout, false, url, this@Client, callback)
        .run()
    }
  }

    // Create
  @OptIn(DelicateCoroutinesApi::class)
  fun createRule(
    host: String,
    port: Int,
    useSSL: Boolean = false,
    timeout: Double = 30.0,
    recording: Recording,
    callback: (Rule?) -> Unit,
  ) {
    val uri = "/dvr/create"
    val url = "${if (useSSL) "https" else "http"}://$host:$port$uri"

    val moshi = NetworkConfig.moshi
    val recordingAdapter = moshi.adapter(Recording::class.java)

    // Kotlin's toByteArray encodes as UTF-8, which matches the application/json body sent with
    // this request.
    val ok = recordingAdapter
      .toJson(recording)
      .toByteArray()

    GlobalScope.launch {
      CreateRuleRequest(
        verb = "PUT",
        url = url,
        acceptHeader = true,
        body = ok,
        timeout = timeout,
        moshi = true,
        uri = uri,
        client = this@Client,
        callback = callback
      ).run()
    }
  }

  private class CreateRuleRequest(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val callback: (Rule?) -> Unit,
  ) {
    suspend fun run() {
      try {
        val ktorClient = NetworkConfig.httpClient
        val statement = ktorClient.request<HttpStatement> {
          // HttpMethod.parse accepts any verb string; createRule always passes PUT.
          method = HttpMethod.parse(this@CreateRuleRequest.verb)
          url(this@CreateRuleRequest.url)

          if (this@CreateRuleRequest.acceptHeader) {
            header("Accept", "application/json")
          }

          // Content-Type is sent only when there is a body, so a bodiless request carries no JSON
          // content type.
          this@CreateRuleRequest.body?.let {
            header("Content-Type", "application/json")
            this.body = it
          }

          timeout {
            connectTimeoutMillis = 5000L
            // Converts the timeout from seconds to milliseconds, e.g. 30.0 gives 30000. The
            // connect timeout stays at 5000 ms whatever timeout is passed.
            requestTimeoutMillis = (this@CreateRuleRequest.timeout * 1000L).toLong()
            socketTimeoutMillis = (this@CreateRuleRequest.timeout * 1000L).toLong()
          }
        }

        // The response stays open only inside execute, so the channel must be fully read and
        // parsed within this block before it returns.
        statement.execute { response ->
          val channel = response.receive<ByteReadChannel>()

          // Parse failures are caught here, while connection, timeout and status failures are
          // caught by the outer catch.
          try {
            withContext(Dispatchers.Default) {
              ParseRuleResponse.ReadRuleResponse.read(channel, moshi, response, callback, client)
            }
          } catch (e: JsonDataException) {
            // Every callback path switches to Dispatchers.Main, so the caller always receives the
            // result on the main thread.
            withContext(Dispatchers.Main) {
              ParseRuleResponse.LogJsonParseError.log(verb, uri, e, client, callback)
            }
          } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
              ParseRuleResponse.LogGsonParseError.log(e, client, callback)
            }
          } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
              ParseRuleResponse.RuleCreateErrorHandler.handle(e, client, callback)
            }
          }
        }
      } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
          ParseRuleResponse.RuleRequestErrorHandler.handle(e, client, callback)
        }
      }
    }
  }

  /**
   * Every error handler below logs through the client's tag and then reports null, so callers
   * cannot tell a parse error from a network error.
   */
  private class ParseRuleResponse {
    class ReadRuleResponse {
      companion object {
        suspend fun read(
          channel: ByteReadChannel,
          moshi: Boolean,
          response: HttpResponse,
          callback: (Rule?) -> Unit,
          client: Client,
        ) {
          if (moshi) {
            val ruleJsonAdapter =
              NetworkConfig.moshi.adapter(Rule::class.java)

            // Moshi returns null for a JSON null body, so the callback can get null on success as
            // well as on error.
            val rule = ruleJsonAdapter.fromJson(channel.toInputStream().source().buffer())

            withContext(Dispatchers.Main) {
              callback(rule)
            }
          } else {
            val gson = Gson()

            // Falls back to UTF-8 when the response Content-Type names no charset.
            val charset = response.charset() ?: Charsets.UTF_8
            // 128 KiB read buffer
            val rule = gson.fromJson(
              channel.toInputStream().reader(charset).buffered(131072),
              Rule::class.java
            )

            withContext(Dispatchers.Main) { callback(rule) }
          }
        }
      }
    }

    object RuleRequestErrorHandler {
      fun handle(
        e: Throwable,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object RuleCreateErrorHandler {
      fun handle(
        e: Throwable,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object LogJsonParseError {
      fun log(
        verb: String,
        uri: String,
        e: JsonDataException,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }

    object LogGsonParseError {
      fun log(
        e: JsonParseException,
        client: Client,
        callback: (Rule?) -> Unit,
      ) {
        logError(client.tag, "Rule create error: $e")
        callback(null)
      }
    }
  }

  /**
   * Mirrors the rule-creation flow but yields a list of recordings, using the same null-on-error
   * rule.
   */
  private class FetchRecordings {
    class Request(
      private val url: String,
      private val acceptHeader: Boolean,
      private val body: ByteArray?,
      private val timeout: Double,
      private val moshi: Boolean,
      private val uri: String,
      private val client: Client,
      private val callback: (List<Recording>?) -> Unit,
    ) {
      suspend fun run() {
        try {
          val ktorClient = NetworkConfig.httpClient
          val statement = ktorClient.request<HttpStatement> {
            url(this@Request.url)

            if (this@Request.acceptHeader) {
              header("Accept", "application/json")
            }

            this@Request.body?.let {
              header("Content-Type", "application/json")
              this.body = it
            }

            timeout {
              connectTimeoutMillis = 5000L
              requestTimeoutMillis = (this@Request.timeout * 1000L).toLong()
              socketTimeoutMillis = (this@Request.timeout * 1000L).toLong()
            }
          }

          statement.execute { response ->
            val channel = response.receive<ByteReadChannel>()

            try {
              withContext(Dispatchers.Default) {
                // A null result is passed on as null, and a parsed array is wrapped as a List
                // without copying.
                ParseRecordings.ReadRecordings.ReadRecordingsJson(channel, moshi, response).read().also {
                  withContext(Dispatchers.Main) { callback(it?.asList()) }
                }
              }
            } catch (e: Throwable) {
              when (e) {
                is JsonDataException -> withContext(Dispatchers.Main) {
                  LogJsonParseError.log(
                    client,
                    e,
                    callback
                  )
                }

                is JsonParseException -> withContext(Dispatchers.Main) {
                  LogGsonParseError.log(
                    client,
                    e,
                    callback
                  )
                }

                else -> withContext(Dispatchers.Main) {
                  RuntimeErrorHandler.handle(
                    client,
                    e,
                    callback
                  )
                }
              }
            }
          }
        } catch (e: Throwable) {
          withContext(Dispatchers.Main) { RequestError.log(client, e, callback) }
        }
      }
    }

    object LogJsonParseError {
      fun log(
        client: Client,
        e: JsonDataException,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch error: $e")
        callback(null)
      }
    }

    object RequestError {
      fun log(
        client: Client,
        e: Throwable,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Request error: $e")
        callback(null)
      }
    }

    object LogGsonParseError {
      fun log(
        client: Client,
        e: JsonParseException,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch error: $e")
        callback(null)
      }
    }

    object RuntimeErrorHandler {
      fun handle(
        client: Client,
        e: Throwable,
        callback: (List<Recording>?) -> Unit,
      ) {
        logError(client.tag, "Rule fetch runtime error: $e")
        callback(null)
      }
    }

    private class ParseRecordings {
      class ReadRecordings {
        class ReadRecordingsJson(
          private val channel: ByteReadChannel,
          private val moshi: Boolean,
          private val response: HttpResponse,
        ) {
          /**
           * Returns null when Moshi or Gson reads a JSON null, and throws on malformed or
           * mismatched JSON.
           */
          suspend fun read(): Array<Recording>? {
            val stream = channel.toInputStream()
            return if (moshi) {
              val rulesJsonAdapter: JsonAdapter<Array<Recording>> =
                NetworkConfig.moshi.adapter(Array<Recording>::class.java)
              rulesJsonAdapter.fromJson(stream.source().buffer())
            } else {
              val gson = Gson()
              // 128 KiB read buffer
              gson.fromJson(
                channel.toInputStream()
                  .reader(response.charset() ?: Charsets.UTF_8)
                  .buffered(131072),
                Array<Recording>::class.java
              )
            }
          }
        }
      }
    }
  }
}
