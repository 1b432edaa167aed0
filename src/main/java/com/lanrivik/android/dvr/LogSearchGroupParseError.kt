/*
 * Reports a Moshi parse failure for the given verb and URI under the HTTP tag, repeats a non-null
 * error under dvr's tag, then calls back with null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log
import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal fun DvrClient.logSearchGroupParseError(
    verb: String,
    uri: String,
    error: JsonDataException?,
    dvr: DvrClient,
    callback: (SearchGroupInfo?) -> Unit
) {
    logError("HTTP", "parse error during $verb $uri", error)
    error?.let { log(dvr.tag, "Group airings error: $error") }
    callback(null)
}
