/*
 * Handles a Gson parse failure of a job update by wrapping it in a Volley ParseError for logging,
 * then invokes the callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.android.volley.VolleyError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

internal fun updateJobGsonError(e: JsonParseException, client: Client, callback: (() -> Unit)?) {
    val volleyError: VolleyError = ParseError(e)
    logError(client.tag, "Job update error: $volleyError")
    callback?.invoke()
}
