package com.lanrivik.android.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrServerChangedEvent
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.getAlphaBuild
import com.lanrivik.android.util.getAmazon
import com.lanrivik.android.util.getAutomatedTest
import com.lanrivik.android.util.getBetaBuild
import com.lanrivik.android.util.getMockTime
import com.lanrivik.android.util.getStagingBuild
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R
import lib.rxbus.core.a
import lib.rxbus.core.b_2

class AboutFragment : SidebarEntryFragment("About", "\uf05a") {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val v = LayoutInflater.from(context).inflate(R.layout.about, container, false)

        val appName = resources.getString(R.string.app_name)
        // Only the alpha and beta labels use this string.
        val versionStr = "(109.20.2324)"

        // The first true flag wins, so the mock-time label takes priority over every other build
        // flag, and the plain app name appears only when none is set.
        val t = if (getMockTime()) {
            "Channels DVR " + "4.0.1".replace("\\.debug.*$".toRegex(), "")
        } else if (getAutomatedTest()) {
            "Channels " + "4.0.1".replace("\\.debug.*$".toRegex(), "")
        } else if (getStagingBuild()) {
            "Debug (209202324)"
        } else if (getAlphaBuild()) {
            "Alpha $versionStr"
        } else if (getBetaBuild()) {
            "Beta $versionStr"
        } else {
            appName + " 4.0.1"
        }

        v.findViewById<TextView>(ResourceIds.appName).text = t

        // The subtitle is set on phones and on Amazon TV devices only. Other TVs keep the text
        // from the layout.
        if (!ChannelsApp.isTv()) {
            v.findViewById<TextView>(ResourceIds.subtitle).text = "Live TV on your Android"
        } else if (getAmazon()) {
            v.findViewById<TextView>(ResourceIds.subtitle).text = "Live TV on your Fire TV"
        }

        return v
    }

    /**
     * Opposite of SettingsFragment.showAboutIfDvrActive: Settings opens only when not in kiosk
     * mode, and only when this fragment sits at the root of the parent back stack. The event
     * itself is not read.
     */
    private fun showSettingsIfNotDvr(event: DvrServerChangedEvent?) {
        // Events can arrive while no view exists. The handler then does nothing.
        if (view == null) {
            return
        }

        if (parentFragmentManager.backStackEntryCount == 0) {
            if (!AppSettings.isKioskMode()) {
                val transaction = parentFragmentManager.beginTransaction()

                if (ChannelsApp.isTv()) {
                    transaction.s(R.id.sidebar_container, SettingsFragment(), "settings")
                } else {
                    transaction.s(R.id.content_frame, SettingsFragment(), "settings")
                }

                transaction.k()
            }

        }
    }

    override fun onPause() {
        super.onPause()

        a.e.e(this)
    }

    override fun onResume() {
        logWithLevel("AboutFragment", "onResume")
        super.onResume()

        // The second argument is true only when the parent back stack has entries.
        updateToolbar("About", parentFragmentManager.backStackEntryCount != 0)

        val subscription = a.e.a().l(DvrServerChangedEvent::class.java).s { event: DvrServerChangedEvent? ->
            this.showSettingsIfNotDvr(
                event
            )
        }

        b_2.a(subscription, this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only landscape and portrait trigger this. A change with an undefined orientation leaves
        // the fragment alone.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            parentFragmentManager.beginTransaction().m(this).h(this).i()
        }
    }
}
