/*
 * Passes the parsed result, null included, unchanged to the callback.
 */
package com.lanrivik.android.dvr

internal fun deliverSearchGroupResult(
    result: SearchGroupInfo?,
    dvr: DvrClient,
    callback: (SearchGroupInfo?) -> Unit
) {
    callback(result)
}
