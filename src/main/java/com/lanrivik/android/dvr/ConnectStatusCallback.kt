/*
 * Handles the result of probing a manually typed DVR address. A non-null status saves the URL as
 * the manual URL, re-runs saved-server restoration, confirms the connection and reports true. A
 * null status shows an error naming the typed address and reports false.
 */
package com.lanrivik.android.dvr

import android.view.View
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog as showAlert

class ConnectStatusCallback(private val url: String,
                            private val view: View,
                            private val completion: (Boolean) -> Unit,
                            private val manualAddress: String): (Status?) -> Unit {
    override fun invoke(status: Status?) {
        if (status != null) {
            AppSettings.manualUrl = url
            DvrDiscovery.tryRestoreSaved(true)
            showAlert(view.context, "Channels DVR Found", "Your Channels DVR server was successfully found and connected.", arrayOf("OK"))
            completion(true)
        } else {
            showAlert(view.context, "Error", "A Channels DVR server was not found at $manualAddress", arrayOf("OK"))
            completion(false)
        }

    }
}
