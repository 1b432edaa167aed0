/*
 * Logs a failed group airings request when an error is given, then calls back with null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

internal fun DvrClient.logSearchGroupFailure(
    error: Throwable?,
    dvr: DvrClient,
    callback: (SearchGroupInfo?) -> Unit
) {
    error?.let { log(dvr.tag, "Group airings error: $error") }
    callback(null)
}
