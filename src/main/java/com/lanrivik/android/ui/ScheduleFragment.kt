/*
 * Hosts the DVR schedule screen, showing ScheduleAdapter in a settings list with a sticky-header
 * decoration. The adapter is filled in onCreate from the jobs the server already holds. In onStart
 * it is refreshed again once fetchJobs calls back, and then on every JobUpdated bus event until
 * onStop unregisters the subscription.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.BaseGridView
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.JobUpdated
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.log
import com.lanrivik.app.R

class ScheduleFragment : ToolbarFragment("\uf017", "Schedule") {
    private val logTag = "ScheduleFragment"
    private val adapter: ScheduleAdapter = ScheduleAdapter(this)
    /**
     * Created with the constructing thread's looper. Bus events are posted to this handler before
     * the adapter is reloaded.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val id = R.layout.player_settings
        val view = inflater.inflate(id, container, false)
        view.findViewById<SettingsListView>(ResourceIds.settingsList).adapter = adapter
        view.findViewById<SettingsListView>(ResourceIds.settingsList)
                .addItemDecoration(StickyHeaderDecoration(adapter))
        // On TV, focus scrolling keeps the focused row aligned; on other devices the list scrolls
        // only as far as needed to show the focused item.
        if (ChannelsApp.isTv) {
            view.findViewById<SettingsListView>(ResourceIds.settingsList).focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
        } else {
            view.findViewById<SettingsListView>(ResourceIds.settingsList).focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ITEM
            view.findViewById<SettingsListView>(ResourceIds.settingsList).itemAlignmentOffset = 0
        }

        return view
    }

    override fun onResume() {
        log(logTag, "onResume")
        super.onResume()
        // The last tab is recorded only while the Schedule tab is enabled.
        if (AppSettings.tabEnabled("Schedule")) {
            AppSettings.lastTab = "dvr_schedule"
        }
        setupToolbar("Schedule", true)
    }

    override fun onStart() {
        super.onStart()
        DvrDiscovery.server?.fetchJobs { adapter.reload() }
        // Each JobUpdated event rebuilds all sections, not just the changed job.
        Bus.observe<JobUpdated>().subscribe {
            handler.post {
                adapter.reload()
            }
        }.registerInBus(this)
    }

    override fun onStop() {
        super.onStop()
        Bus.unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the list from already-known jobs before onStart's fetch completes.
        adapter.reload()
    }
}
