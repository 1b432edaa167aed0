/*
 * Merges a parsed job into the client's job map keyed by job id, or logs when parsing yielded
 * null; the callback runs in either case.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal class StoreJobStep(private val json: Any?, private val client: Client, private val id: String, private val callback: () -> Unit) {
    fun invokeSuspend() {
        val job = json as Job?
        if (job == null) {
            logError(client.tag, "Job $id error: null")
        } else {
            val existing = client.jobs[job.jobId]
            // An existing entry is updated in place rather than replaced, so holders of that Job
            // object see the new values.
            if (existing != null) {
                existing.updateFrom(job)
            } else {
                client.jobs[job.jobId] = job
            }
        }
        callback()
    }
}
