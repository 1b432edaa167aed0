/*
 * Stores a parsed job under its id, replacing any earlier entry; a null job is only logged.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal fun updateJobStore(j: Job?, client: Client, callback: (() -> Unit)?) {
    if (j == null) {
        logError(client.tag, "Job update error: null")
    } else {
        client.jobs[j.jobId] = j
    }

    callback?.invoke()
}
