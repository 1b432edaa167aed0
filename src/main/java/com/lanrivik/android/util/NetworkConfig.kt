/*
 * Holds one app-wide HTTP client and one Moshi instance as top-level values, and NetworkConfig
 * exposes them to callers that use the object form. The client uses the OkHttp engine with a user
 * agent, timeout support, a five-second connect timeout, redirects followed, no retry on
 * connection failure, and cookies kept in the app's shared cookie manager. Moshi gets
 * qualifier-specific adapters for CharPointer, String and string-array values, plus a visibility
 * mode adapter.
 */
package com.lanrivik.android.util

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.CharPointerAdapter
import com.lanrivik.android.dvr.CharPointerBytesAdapter
import com.lanrivik.android.dvr.InternedArray
import com.lanrivik.android.dvr.InternedArrayAdapter
import com.lanrivik.android.dvr.InternedString
import com.lanrivik.android.dvr.NativeString
import com.lanrivik.android.dvr.RawJson
import com.lanrivik.android.dvr.StringInternAdapter
import com.squareup.moshi.Moshi
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.UserAgent
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import org.bytedeco.javacpp.CharPointer

/**
 * Maps codes 0 through 7 to HTTP method names; any other code, including negatives, gives UNKNOWN.
 */
internal fun methodName(method: Int) = when(method) {
    0 -> "GET"
    1 -> "POST"
    2 -> "PUT"
    3 -> "DELETE"
    4 -> "HEAD"
    5 -> "OPTIONS"
    6 -> "TRACE"
    7 -> "PATCH"
    else -> "UNKNOWN"
}

/**
 * The setter is private, so only code in this file can replace the client.
 */
var httpClient: HttpClient = HttpClient(OkHttp) {
    install(UserAgent) {
        agent = getUserAgentString()
    }
    install(HttpTimeout)

    engine {
        config {
            connectTimeout(5, TimeUnit.SECONDS)
            followRedirects(true)
            // A failed connection goes straight back to the caller instead of being retried.
            retryOnConnectionFailure(false)
            cookieJar(JavaNetCookieJar(ChannelsApp.cookieManager))
        }
    }
}
    private set

val moshi: Moshi = Moshi.Builder()
    .add(CharPointer::class.java, RawJson::class.java, CharPointerBytesAdapter())
    .add(String::class.java, InternedString::class.java, StringInternAdapter())
    .add(Array<String>::class.java, InternedArray::class.java, InternedArrayAdapter())
    .add(CharPointer::class.java, NativeString::class.java, CharPointerAdapter())
    .add(VisibilityModeAdapter())
    .build()

/**
 * The form most callers use: NetworkConfig.httpClient / getHttpClient(), NetworkConfig.moshi / getMoshi().
 */
object NetworkConfig {
    // JvmName keeps these property getters from clashing with the getHttpClient and getMoshi
    // functions on the JVM.
    val httpClient @JvmName("httpClientValue") get() = com.lanrivik.android.util.httpClient
    val moshi @JvmName("moshiValue") get() = com.lanrivik.android.util.moshi
    fun getHttpClient() = httpClient
    fun getMoshi() = moshi
    // Gives the same name as methodName, e.g. 1 gives POST.
    fun successMethod(method: Int) = methodName(method)
}
