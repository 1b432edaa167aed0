package com.lanrivik.android.dvr

/**
 * A null registration still replaces the stored one, applies the channel-collection defaults,
 * broadcasts the change and calls back.
 */
internal fun applyRegistrationSettings(
    clientRegistration: ClientRegistration?,
    dvrClient: DvrClient,
    callback: () -> Unit
) {
    // Set the client registration
    dvrClient.clientRegistration = clientRegistration

    // Apply the globalSettings
    clientRegistration?.settings?.global?.let {
        for ((key, value) in it) {
            dvrClient.applySetting(key, value)
        }
    }

    // Apply the clientSettings
    clientRegistration?.settings?.client?.let {
        for ((key, value) in it) {
            dvrClient.applySetting(key, value)
        }
    }

    // Apply default settings for channelCollections
    dvrClient.applyDefaultChannelCollections()

    // Broadcast DVR server changed event
    lib.rxbus.core.RxBus.post(DVRServerSideSettingsRefreshed(true))

    // Signal that the request is done
    callback()
}
