/*
 * Hands a non-null parsed PIN response to pinCallback and schedules the next poll; a null response
 * does nothing.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.log

internal fun RemotePinAuthenticator.handlePinResponseCoroutine(response: FetchPinResponse?) {
    if (response != null) {
        log(TAG, "fetchPin: response: pin=" + response.pin)
        this.pinCallback(response)

        retryDelay = response.pollInterval
        // pollInterval is in seconds, so a value of 5 gives a 5000 ms delay.
        scheduleOnce(response.pollInterval * 1000L) {
            waitForCode(response)
        }
    }
}
