/*
 * Parses a Job from a response body channel on the IO dispatcher, using Moshi or Gson as chosen by
 * the flag. On the main dispatcher it then stores the job in the client's job map, keyed by its
 * id, and posts a JobUpdated event. A null job is only logged, and the callback gets the result in
 * both cases.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logMessage
import com.google.gson.Gson
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lib.rxbus.core.RxBus
import okio.buffer
import okio.source
import java.io.BufferedReader
import java.io.InputStreamReader

suspend fun DvrClient.jobCreateRequest(
        channel: ByteReadChannel,
        moshi: Boolean,
        response: io.ktor.client.statement.HttpResponse,
        dvrClient: DvrClient,
        callback: ((Job?) -> Unit)?
) {
    // Blocking stream reads and parsing happen off the main thread.
    val job = withContext(Dispatchers.IO) {
        if (moshi) {
            NetworkConfig.getMoshi().adapter(Job::class.java).fromJson(channel.toInputStream().source().buffer())
        } else {
            // Gson reads text decoded with the response charset, or UTF-8 when the response has
            // none, through a 131072-character buffer.
            Gson().fromJson(
                    BufferedReader(InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8), 131072),
                    Job::class.java
            )
        }
    }

    withContext(Dispatchers.Main) {
        if (job == null) {
            logMessage(dvrClient.tag, "Job create error: ${job}")
        } else {
            dvrClient.jobs[job.jobId] = job
            RxBus.post(JobUpdated(job.jobId))
        }

        callback?.invoke(job)
    }
}
