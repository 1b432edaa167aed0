package com.lanrivik.android.dvr

import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.logMessage

// Tries the saved manual server first, then the saved local one, then the saved remote one.
class ManualDvrStatusCallback(private val withDiscovery: Boolean) : (Status?) -> Unit {
    override fun invoke(status: Status?) {
        if (status != null) {
            logMessage(DVR.logTag, "Using saved manual DVR: ${AppSettings.manualUrl}")
            // The old client's event pipe is stopped before the reference is replaced; after the
            // assignment it can no longer be reached.
            DVR.server?.stopEventPipe()
            DVR.server = Client(AppSettings.manualUrl)
            return
        }

        DVR.tryServer(AppSettings.localUrl) { localStatus ->
            if (localStatus != null) {
                logMessage(DVR.logTag, "Using saved local DVR: ${AppSettings.localUrl}")
                DVR.server?.stopEventPipe()
                DVR.server = Client(AppSettings.localUrl)
                return@tryServer
            }
            DVR.tryServer(AppSettings.remoteUrl) { remoteStatus ->
                if (remoteStatus != null) {
                    logMessage(DVR.logTag, "Using saved remote DVR: ${AppSettings.remoteUrl}")
                    DVR.server?.stopEventPipe()
                    DVR.server = Client(AppSettings.remoteUrl)
                    // The remote path still starts discovery when asked; the manual and local
                    // paths never do.
                    if (withDiscovery) {
                        DVR.discoveryHelper.startDiscovery()
                    }
                    return@tryServer
                }
                // All three failed, so DVR.server is left unchanged. With discovery, a retry is
                // also posted 750 ms later.
                if (withDiscovery) {
                    DVR.discoveryHelper.startDiscovery()
                    DVR.mainHandler.postDelayed(RemoteRetryRunnable(), 750)
                }
            }
        }
    }
}
