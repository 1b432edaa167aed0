/*
 * Logs a Gson parse failure under the HTTP tag, wrapped in a Volley ParseError; the group and
 * callback stay untouched.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError

internal class ReportParseError(private val e: JsonParseException, private val group: Group, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        logError("HTTP", "Group options error: ${ParseError(e)}")
    }
}
