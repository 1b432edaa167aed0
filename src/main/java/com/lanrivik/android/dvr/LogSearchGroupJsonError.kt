/*
 * Logs a Gson parse failure, wrapped in a Volley ParseError, under dvr's tag, then calls back with
 * null.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.log
import com.google.gson.JsonParseException

internal fun DvrClient.logSearchGroupJsonError(
    error: JsonParseException,
    dvr: DvrClient,
    callback: (SearchGroupInfo?) -> Unit
) {
    log(dvr.tag, "Group airings error: ${ParseError(error)}")
    callback(null)
}
