/*
 * Handles a Moshi data mismatch. It logs the exception with the verb and URI, then logs a
 * job-create error and hands the callback null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

fun DvrClient.jsonDataErrorReporter(
        verb: String,
        uri: String,
        exception: JsonDataException,
        dvrClient: DvrClient,
        callback: ((Job?) -> Unit)?
) {
    logException("HTTP", "parse error during $verb $uri", exception)
    logMessage(dvrClient.tag, "Job create error: $exception")
    callback?.invoke(null)
}
