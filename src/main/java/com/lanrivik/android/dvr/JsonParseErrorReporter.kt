/*
 * Wraps a Gson parse failure in a Volley ParseError, logs it as a job-create error under the
 * client's tag, and hands the callback null.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException

fun DvrClient.jsonParseErrorReporter(
        exception: JsonParseException,
        dvrClient: DvrClient,
        callback: ((Job?) -> Unit)?
) {
    val error = ParseError(exception)
    logMessage(dvrClient.tag, "Job create error: $error")
    callback?.invoke(null)
}
