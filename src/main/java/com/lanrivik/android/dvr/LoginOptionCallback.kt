/*
 * Acts on the option picked in the DVR login menu, matching on its label and ignoring the index.
 * "At Home" opens a manual-address prompt. "Away From Home" starts PIN sign-in on TV or opens the
 * web authorization page elsewhere. "Log Out" clears the saved remote URL and tears down a remote
 * connection. The "At Home" branch and the TV path pass completion on to the next step. Every
 * other path, including unknown labels, calls it with false at once.
 */
package com.lanrivik.android.dvr

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.ui.PinAuthenticatorFragment
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog as showAlert
import com.lanrivik.android.util.DialogHelper.showTextInputDialog
import com.lanrivik.app.R

class LoginOptionCallback(private val view: View, private val fragmentManager: FragmentManager, private val completion: (Boolean) -> Unit): (Int, String) -> Unit {

    override fun invoke(which: Int, opt: String) {
        when (opt) {
            "At Home" -> {
                showTextInputDialog(view.context, "Connect At Home",
                        "Enter the local network IP address assigned to the PC/NAS that your Channels DVR server is running on.",
                        "IP Address", "Save", ManualAddressCallback(view, completion))
            }
            "Away From Home" -> {
                if (ChannelsApp.isTv()) {
                    fragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        replace(R.id.fragment_container, PinAuthenticatorFragment.newInstance(
                                "https://community.example", completion))
                        addToBackStack("pin_authenticator")
                    }.commit()
                } else {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://community.example/oauth/authorize?access_type=offline&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=com.lanrivik.app")))
                    // Nothing is connected yet when the browser opens, so completion reports
                    // false.
                    completion(false)
                }
            }
            "Log Out" -> {
                AppSettings.remoteUrl = ""
                DvrDiscovery.server?.let {
                    // Only a remote server is dropped. A local server stays connected, though the
                    // remote URL is still cleared.
                    if (it.isRemoteServer) {
                        DvrDiscovery.server?.stopEventPipe()
                        DvrDiscovery.server = null

                        // Tuner devices reachable only through the remote DVR are removed with it.
                        // Their keys are gathered into a list first, so the map is not edited
                        // while it is being filtered.
                        HdhrDiscovery.devices.filter { it.value.isRemoteDvrOnly }.map { it.key }.forEach {
                            HdhrDiscovery.devices.remove(it)
                        }

                        lib.rxbus.core.RxBus.post(DVRClientChanged(true))
                    }
                }
                showAlert(view.context, "Logged Out", "You have been successfully logged out of Remote DVR.", arrayOf("OK"))
                completion(false)
            }
            else -> completion(false)
        }
    }
}
