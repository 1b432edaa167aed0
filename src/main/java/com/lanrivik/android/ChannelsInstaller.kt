/*
 * Downloads and installs app update packages. checkForUpdate drives the flow: fetchLatestVersion
 * reads a JSON version descriptor over HTTP inside a coroutine and returns its version string.
 * checkForUpdate then compares that version against a fixed version code, saves the APK into the
 * app's files directory through downloadApk on a worker thread, and starts the system installer
 * with installApk. Base URLs come from AppSettings, with built-in defaults, and every result
 * handed to checkForUpdate's caller is posted with runOnUiThread.
 */
package com.lanrivik.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.android.volley.ParseError
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.log as logInfo
import com.lanrivik.android.util.moshi
import com.lanrivik.android.util.methodName as requestMethodName
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class ChannelsInstaller {
    companion object {
        val tag = "Installer"

        /**
         * Copies the whole body at link into file on a new thread, overwriting what was there;
         * callback runs once on that worker thread, not on the UI thread.
         */
        fun downloadApk(link: String, file: File, callback: (e: Exception?) -> Unit) {
            thread(start = true) {
                try {
                    URL(link).openStream().use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    logError(tag, "download failed", e)
                    callback(e)
                    // Returning here keeps the success callback below from also firing after a
                    // failure.
                    return@thread
                }
                // Reached only after both use blocks have closed their streams, so the file is
                // complete when the callback sees null.
                callback(null)
            }
        }

        fun installApk(activity: Activity, apk: File) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile throws IllegalArgumentException unless a provider with this
                // authority is configured to cover the file's directory.
                val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", apk)
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                intent.data = apkUri
                // Grants the installer temporary read access to the content URI; assigning flags
                // replaces any flags set earlier.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                activity.startActivity(intent)
            } else {
                // Before N the installer reads the file path directly, so the file in private
                // storage is made readable by everyone (ownerOnly is false).
                apk.setReadable(true, false)
                val apkUri = Uri.fromFile(apk)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
        }

        fun checkForUpdate(activity: FragmentActivity, type: String, callback: (error: Throwable?) -> Unit) {
            fetchLatestVersion(type) { version, error ->
                if (version == null) {
                    activity.runOnUiThread { callback(error) }
                    return@fetchLatestVersion
                }
                // A version that is not an integer becomes 0; for example "abc" gives 0, which
                // satisfies the version half of the check below.
                val versionCode = version.toIntOrNull() ?: 0
                // this build already matches the requested type and is not older than the latest release
                if ("com.lanrivik.app".contains(".$type") &&
                    versionCode <= 209202324) {
                    // Being current is reported through the error slot as UpToDateException, so
                    // callers must tell it apart from real failures.
                    activity.runOnUiThread { callback(UpToDateException()) }
                    return@fetchLatestVersion
                }
                // The name depends only on type, so for type "beta" each download overwrites
                // filesDir/beta.apk.
                val apk = File(activity.filesDir, "$type.apk")
                ChannelsInstaller.downloadApk("${AppSettings.getString("installer.download_url", "https://cdn.channelsdvr.net")}/apk-$type/channels-dvr-$version.apk", apk) { error ->
                    if (error != null) {
                        activity.runOnUiThread { callback(error) }
                    } else {
                        // This runs on the download worker thread and only launches the installer
                        // screen, so a null callback means the screen was started, not that
                        // installation finished.
                        ChannelsInstaller.installApk(activity, apk)
                        activity.runOnUiThread { callback(null) }
                    }
                }
            }
        }

        /**
         * Calls callback with the parsed version, or with null and the failure; both come through
         * onResult on the main dispatcher.
         */
        fun fetchLatestVersion(type: String, callback: (version: String?, error: Throwable?) -> Unit) {
            val uri = "${AppSettings.getString("installer.version_url", "https://channels-dvr.s3.amazonaws.com")}/apk-$type/latest.json"
            val verb = requestMethodName(0)
            val acceptHeader = false
            val requestBody: ByteArray? = null
            val timeoutSeconds = 30.0
            val useMoshi = true
            // Logs the whole parsed object and passes on just its version field, so a null info
            // yields a null version.
            val onResult = { info: VersionInfo?, error: Throwable? ->
                logInfo(tag, "latest info: $info ($error)")
                callback(info?.version, error)
            }
            // Launching on Main makes every onResult call below run on the main thread.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Requesting an HttpStatement only prepares the call; the request is sent when
                    // execute runs.
                    val statement = httpClient.request<HttpStatement> {
                        method = HttpMethod.parse(verb)
                        url(uri)
                        if (acceptHeader) {
                            header("Accept", "application/json")
                        }
                        if (requestBody != null) {
                            header("Content-Type", "application/json")
                            body = requestBody
                        }
                        timeout {
                            connectTimeoutMillis = 5000L
                            // For example, 30.0 seconds times 1000 gives 30000 ms for the whole
                            // request and for socket inactivity, while connecting is capped at
                            // 5000 ms.
                            requestTimeoutMillis = (timeoutSeconds * 1000L).toLong()
                            socketTimeoutMillis = (timeoutSeconds * 1000L).toLong()
                        }
                    }
                    // The response stays open only inside this block, so the body channel must be
                    // read and parsed before it returns.
                    statement.execute { response ->
                        val channel = response.receive<ByteReadChannel>()
                        try {
                            withContext(Dispatchers.Default) {
                                // parse on the IO dispatcher, report back on the main thread
                                val json = withContext(Dispatchers.IO) {
                                    val stream = channel.toInputStream()
                                    if (useMoshi) {
                                        moshi.adapter(VersionInfo::class.java).fromJson(stream.source().buffer())
                                    } else {
                                        Gson().fromJson(
                                            InputStreamReader(
                                                channel.toInputStream(),
                                                response.charset() ?: Charsets.UTF_8
                                            ).buffered(131072),
                                            VersionInfo::class.java
                                        )
                                    }
                                }
                                withContext(Dispatchers.Main) { onResult(json, null) }
                            }
                        } catch (e: JsonDataException) {
                            // JsonDataException comes from Moshi when the JSON shape does not
                            // match VersionInfo; it is logged with the verb and URI before being
                            // reported.
                            withContext(Dispatchers.Main) {
                                logError("HTTP", "parse error during $verb $uri", e)
                                onResult(null, e)
                            }
                        } catch (e: JsonParseException) {
                            // Gson's JsonParseException is wrapped in Volley's ParseError before
                            // being passed on.
                            withContext(Dispatchers.Main) { onResult(null, ParseError(e)) }
                        } catch (e: Throwable) {
                            // Any other failure while reading or parsing the body is reported
                            // unchanged.
                            withContext(Dispatchers.Main) { onResult(null, e) }
                        }
                    }
                } catch (e: Throwable) {
                    // Catches failures before the body is handled, such as a connect timeout or a
                    // refused connection while sending the request.
                    withContext(Dispatchers.Main) { onResult(null, e) }
                }
            }
        }
    }
}
