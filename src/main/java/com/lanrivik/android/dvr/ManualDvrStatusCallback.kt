package com.lanrivik.android.dvr

import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.logMessage

// Tries the saved manual server first, then the saved local one, then the saved remote one.
class ManualDvrStatusCallback(private val withDiscovery: Boolean) : (Status?) -> Unit {
    override fun invoke(status: Status?) {
        if (status != null) {
            logMessage(DvrDiscovery.logTag, "Using saved manual DVR: ${AppSettings.manualUrl}")
            DvrDiscovery.useSaved(AppSettings.manualUrl)
            return
        }

        DvrDiscovery.fetchStatusFor(AppSettings.localUrl) { localStatus ->
            if (localStatus != null) {
                logMessage(DvrDiscovery.logTag, "Using saved local DVR: ${AppSettings.localUrl}")
                DvrDiscovery.useSaved(AppSettings.localUrl)
                return@fetchStatusFor
            }
            DvrDiscovery.fetchStatusFor(AppSettings.remoteUrl) { remoteStatus ->
                if (remoteStatus != null) {
                    logMessage(DvrDiscovery.logTag, "Using saved remote DVR: ${AppSettings.remoteUrl}")
                    DvrDiscovery.useSaved(AppSettings.remoteUrl)
                    // The remote path still starts discovery when asked; the manual and local
                    // paths never do.
                    if (withDiscovery) {
                        DvrDiscovery.discoveryHelper.startDiscovery()
                    }
                    return@fetchStatusFor
                }
                // All three failed, so DvrDiscovery.server is left unchanged. With discovery, a retry is
                // also posted 750 ms later.
                if (withDiscovery) {
                    DvrDiscovery.discoveryHelper.startDiscovery()
                    DvrDiscovery.mainHandler.postDelayed({ DvrDiscovery.tryRestoreSaved() }, 750)
                }
            }
        }
    }
}
