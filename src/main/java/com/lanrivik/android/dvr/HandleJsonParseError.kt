/*
 * Recovers from a Gson parse error by logging it wrapped in a Volley ParseError, clearing the
 * registration, restoring default channel collections and posting a refresh before calling back.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logError

internal fun handleJsonParseError(
    e: JsonParseException,
    dvrClient: DvrClient,
    callback: () -> Unit
) {
    logError("HTTP", "parse error", ParseError(e))
    dvrClient.clientRegistration = null
    dvrClient.applyDefaultChannelCollections()
    lib.rxbus.core.RxBus.post(DVRServerSideSettingsRefreshed(true))
    callback()
}
