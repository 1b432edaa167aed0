/*
 * Handles the address typed into the manual-connect prompt. A non-empty address is probed, and
 * ConnectStatusCallback reports the outcome. Empty or null input deletes the saved manual URL and
 * confirms the removal.
 */
package com.lanrivik.android.dvr

import android.view.View
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog as showAlert

class ManualAddressCallback(private val view: View, private val completion: (Boolean) -> Unit): (String?) -> Unit {
    override fun invoke(address: String?) {
        if (address != null && address.isNotEmpty()) {
            val url = "http://" + (if (address.contains(":")) address else "$address:8089")
            DvrDiscovery.fetchStatusFor(url, ConnectStatusCallback(url, view, completion, address))
        } else {
            AppSettings.manualUrl = ""
            DvrDiscovery.tryRestoreSaved(true)
            showAlert(view.context, "Removed", "Your manual connection to Channels DVR has been removed.", arrayOf("OK"))
            completion(true)
        }
    }
}
