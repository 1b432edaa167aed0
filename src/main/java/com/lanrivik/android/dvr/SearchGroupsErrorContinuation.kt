/*
 * Logs a group search failure when one is given, then always answers the callback with an empty
 * array.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

fun SearchGroupsErrorContinuation(
    e: Throwable?,
    client: DvrClient,
    callback: (Array<SearchGroup>) -> Unit
) {
    if (e != null) {
        logError(client.tag, "Group search error: $e")
    }
    callback(emptyArray())
}
