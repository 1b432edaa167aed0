/*
 * Logs a job's failure under the client's tag with the job id, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

class InnerErrorLogger(private val e: Throwable, private val client: Client, private val id: String, private val callback: () -> Unit) {
    fun run() {
        log(client.tag, "Job $id error: $e")
        callback()
    }
}
