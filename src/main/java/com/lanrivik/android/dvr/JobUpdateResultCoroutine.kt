/*
 * Applies a parsed job: a null result is only logged, otherwise it is stored under its jobId and a
 * JobUpdated event is posted.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log
import lib.rxbus.core.RxBus

internal fun jobUpdateResultCoroutine(
    result: Job?,
    dvrClient: Client,
    callback: (() -> Unit)?,
) {
    when (result) {
        null -> log(dvrClient.tag, "Job update skip error: $result")
        else -> {
            dvrClient.jobs.put(result.jobId, result)
            RxBus.post(JobUpdated(result.jobId))
        }
    }

    callback?.invoke()
}
