/*
 * Handles a Moshi JsonDataException from a rule update: logs it with the HTTP verb and URI, logs
 * it under the client tag, then runs the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.JsonDataException

private suspend fun updateRuleParseErrorLambda(
    verb: String,
    uri: String,
    ex: JsonDataException,
    client: Client,
    callback: (() -> Unit)?
) {
    logException("HTTP", "parse error during $verb $uri", ex)
    logMessage(client.tag, "Rule update error: $ex")

    callback?.invoke()
}
