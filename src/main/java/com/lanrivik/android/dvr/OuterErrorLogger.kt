/*
 * Writes the job id and error to the client's log tag, then invokes the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

class OuterErrorLogger(private val e: Throwable, private val client: Client, private val id: String, private val callback: () -> Unit) {
    fun run() {
        log(client.tag, "Job $id error: $e")
        callback()
    }
}
