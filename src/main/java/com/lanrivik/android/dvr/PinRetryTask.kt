/*
 * Lets a java.util.Timer run waitForCode with the stored FetchPinResponse on the timer's own
 * thread.
 */
package com.lanrivik.android.dvr

import java.util.TimerTask

/**
 * Timer task that runs waitForCode(response).
 */
internal class PinRetryTask(
    private val authenticator: RemotePinAuthenticator,
    private val response: FetchPinResponse
) : TimerTask() {
    override fun run() {
        authenticator.waitForCode(response)
    }
}
