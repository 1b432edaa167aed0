package com.lanrivik.android.dvr

/**
 * Delivers the parsed groups to the callback,
 * or an empty array when parsing gave null.
 */
internal fun deliverSearchGroupsResult(
    json: Any?,
    @Suppress("UNUSED_PARAMETER") client: Client,
    callback: (Array<SearchGroup>) -> Unit
) {
    // The cast accepts null, so a null parse gives an empty array.
    callback(json as Array<SearchGroup>? ?: arrayOf())
}
