/*
 * Builds the About screen: inflates the about layout, sets a version title chosen from build flags
 * and a platform subtitle, and rebuilds its view on rotation. While resumed it listens for
 * DVRServerSideSettingsRefreshed and, with an empty back stack and kiosk mode off, replaces itself
 * with SettingsFragment. SettingsFragment does the opposite swap when kiosk mode is on, so the
 * screen shown follows AppSettings.isKioskMode.
 */
package com.lanrivik.android.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.alphaBuild
import com.lanrivik.android.util.amazon
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.betaBuild
import com.lanrivik.android.util.mockTime
import com.lanrivik.android.util.stagingBuild
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus

class AboutFragment : SidebarEntryFragment("About", "\uf05a") {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = LayoutInflater.from(context).inflate(R.layout.about, container, false)

        val appName = resources.getString(R.string.app_name)
        val versionStr = "(109.20.2324)"

        // The flags are tested in order and the first true one wins, so a build with both mockTime
        // and betaBuild shows "Channels DVR 4.0.1". The regex drops any ".debug..." tail; for
        // example, "4.0.1.debug7" would become "4.0.1".
        val t = if (mockTime) {
            "Channels DVR " + "4.0.1".replace("\\.debug.*$".toRegex(), "")
        } else if (automatedTest) {
            "Channels " + "4.0.1".replace("\\.debug.*$".toRegex(), "")
        } else if (stagingBuild) {
            "Debug (209202324)"
        } else if (alphaBuild) {
            "Alpha $versionStr"
        } else if (betaBuild) {
            "Beta $versionStr"
        } else {
            appName + " 4.0.1"
        }

        v.findViewById<TextView>(ResourceIds.appName).text = t

        // Phones always get the Android subtitle. On TV only Amazon devices get one, and other TVs
        // keep whatever text the layout supplies.
        if (!ChannelsApp.isTv()) {
            v.findViewById<TextView>(ResourceIds.subtitle).text = "Live TV on your Android"
        } else if (amazon) {
            v.findViewById<TextView>(ResourceIds.subtitle).text = "Live TV on your Fire TV"
        }

        return v
    }

    private fun showSettingsIfNotDvr(event: DVRServerSideSettingsRefreshed?) {
        // Bus events can arrive after the view is destroyed, so with no view the swap is skipped.
        if (view == null) {
            return
        }

        if (parentFragmentManager.backStackEntryCount == 0) {
            if (!AppSettings.isKioskMode) {
                val transaction = parentFragmentManager.beginTransaction()

                if (ChannelsApp.isTv()) {
                    transaction.replace(R.id.sidebar_container, SettingsFragment(), "settings")
                } else {
                    transaction.replace(R.id.content_frame, SettingsFragment(), "settings")
                }

                // commitNow applies the replace at once, and no back stack entry is added.
                transaction.commitNow()
            }

        }
    }

    override fun onPause() {
        super.onPause()

        RxBus.unregister(this)
    }

    override fun onResume() {
        logWithLevel("AboutFragment", "onResume")
        super.onResume()

        setupToolbar("About", parentFragmentManager.backStackEntryCount != 0)

        // The subscription is keyed to this fragment, matching the RxBus.unregister(this) call in
        // onPause, so events are handled only while resumed.
        val subscription = RxBus.bus.ofType(DVRServerSideSettingsRefreshed::class.java).subscribe { event: DVRServerSideSettingsRefreshed? ->
            this.showSettingsIfNotDvr(
                event
            )
        }

        subscription.registerInBus(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Detaching and reattaching destroys and recreates the view, so onCreateView runs
            // again and inflates the layout for the new orientation.
            parentFragmentManager.beginTransaction().detach(this).attach(this).commit()
        }
    }
}
