/*
 * Lists the TV show library as grouped, filterable items. On resume, on every DVR refresh and when
 * a group is deleted, it refreshes the browse state, reloads all group data and marks the
 * adapter's full range as changed. A group update without deletion reloads only that group's data.
 */
package com.lanrivik.android.ui

import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.android.dvr.GroupUpdated
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.SortType

/**
 * Subscriptions are registered in `onResume` and dropped in `onPause` and `onDestroyView`.
 */
class TvShowsFragment2 : MoreListFragment() {
    init {
        setSidebarTitle("TV Shows")
        setSidebarIcon("\uF26C")
        // Groups are left unsorted and start with the default data filters.
        browseState = GroupedLibraryList(SortType.NONE, DataFilter.getDefaultFilters())
        filterable = true
    }

    override fun onResume() {
        super.onResume()
        AppSettings.lastTab = "dvr_tv_shows"
        // Work is posted to the view, so it runs only while a view exists; if view is null, the
        // event is dropped.
        Bus.observe<GroupUpdated>().subscribe { event ->
            view?.post {
                if (event.deleted) {
                    clearContent()
                    updateGroupData()
                    if (adapter != null) {
                        // The range covers every item, from 0 to the browse state's count, or 0
                        // items when there is no browse state.
                        adapter!!.notifyArrayItemRangeChanged(0, browseState?.count ?: 0)
                    }
                } else {
                    updateGroupData(event.id)
                }
            }
        }.registerInBus(this)
        Bus.observe<DVRRefreshed>().subscribe {
            view?.post {
                clearContent()
                updateGroupData()
                if (adapter != null) {
                    adapter!!.notifyArrayItemRangeChanged(0, browseState?.count ?: 0)
                }
            }
        }.registerInBus(this)
        // Refreshes on every resume, so changes made while paused are picked up.
        clearContent()
        updateGroupData()
        if (adapter != null) {
            adapter!!.notifyArrayItemRangeChanged(0, browseState?.count ?: 0)
        }
    }

    override fun onPause() {
        Bus.unregister(this)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Bus.unregister(this)
    }

    private fun clearContent() {
        browseState?.refresh()
    }
}
