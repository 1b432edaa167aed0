/*
 * Recovers from a Moshi data error by logging it with verb and uri, clearing the registration,
 * restoring default channel collections and posting a refresh before the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal fun handleJsonDataError(
    verb: String,
    uri: String,
    e: JsonDataException,
    dvrClient: DvrClient,
    callback: () -> Unit
) {
    logError("HTTP", "parse error during $verb $uri", e)
    dvrClient.clientRegistration = null
    dvrClient.applyDefaultChannelCollections()
    lib.rxbus.core.RxBus.post(DVRServerSideSettingsRefreshed(true))
    callback()
}
