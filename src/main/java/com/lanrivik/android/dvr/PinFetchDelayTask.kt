/*
 * When the timer fires, passes the stored PIN response to authenticator.waitForCode.
 */
package com.lanrivik.android.dvr

import java.util.TimerTask

class PinFetchDelayTask(private val authenticator: RemotePinAuthenticator, private val response: FetchPinResponse) : TimerTask() {
    override fun run() {
        authenticator.waitForCode(response)
    }
}
