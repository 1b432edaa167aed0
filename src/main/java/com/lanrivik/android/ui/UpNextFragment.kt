/*
 * Up Next tab that listens for refresh events only while resumed. Each resume subscribes to
 * UpNextRefreshed and asks the discovered server to fetch; each event refreshes the list and
 * redraws it. onPause unregisters that subscription, so every resume adds exactly one.
 */
package com.lanrivik.android.ui

import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.UpNextRefreshed
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.UpNextList
import com.lanrivik.android.util.logMessage

@Suppress("unused")
class UpNextFragment: MoreListFragment() {
    private val logTag = "UpNextFragment"
    
    init {
        setSidebarTitle("Up Next")
        setSidebarIcon("\uf01e")

        // Starts with the default data filters.
        browseState = UpNextList(filters = DataFilter.getDefaultFilters())
    }
    
    private fun onUpNextRefreshed(event: UpNextRefreshed) {
        logMessage(logTag, "got UpNextRefreshed")
        browseState?.refresh()
        updateRecordingData()
    }
    
    override fun onPause() {
        super.onPause()
        Bus.unregister(this)
    }
    
    override fun onResume() {
        super.onResume()
        AppSettings.lastTab = "dvr_up_next"

        Bus.observe<UpNextRefreshed>()
              .subscribe { onUpNextRefreshed(it) }
              .registerInBus(this)


        // With no discovered server nothing is fetched and the list keeps its current data.
        DvrDiscovery.server?.let {
            it.fetchUpNext()
        }
    }
}
