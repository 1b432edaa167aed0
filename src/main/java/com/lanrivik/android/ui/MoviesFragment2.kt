/*
 * Movie list tab that sets up the base list with an unsorted MovieList under default filters. It
 * rebuilds that list on resume, on DVRRefreshed, and when a movie recording is created or deleted.
 * Bus handlers post the rebuild to the view, so it runs on the main thread and is skipped when no
 * view exists.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.android.dvr.DvrServer
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SortType
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus

class MoviesFragment2 : MoreListFragment() {
    init {
        setSidebarTitle("Movies")
        setSidebarIcon("\uf008")

        browseState =
            MovieList(SortType.NONE, DataFilter.getDefaultFilters())
        filterable = true
    }

    private fun onRecordingUpdated(event: RecordingUpdated?) {
        // event!! throws on a null event. Updates that neither create nor delete a recording are
        // ignored.
        if (!event!!.isDeleted && !event.isCreated) {
            return
        }

        val server: DvrServer =
            DvrDiscovery.server ?: return
        // With no server, or no recording under the event's id, nothing is refreshed.
        val recording = server.recordings?.get(event.id) ?: return

        if (!recording.isMovie) {
            return
        }

        view?.post { this.postRefreshOnRecording() }
    }

    private fun postRefreshOnRecording() {
        refreshView()
    }

    private fun onDvrRefreshed(event: DVRRefreshed?) {
        view?.post { this.postRefreshOnDvrRefresh() }
    }

    private fun postRefreshOnDvrRefresh() {
        refreshView()
    }

    /**
     * Resets the browse state, reloads recording data, then marks items 0 up to the current count
     * as changed. A null browse state gives a count of 0.
     */
    private fun refreshView() {
        clearContent()

        updateRecordingData()

        adapter?.notifyArrayItemRangeChanged(0, browseState?.count ?: 0)
    }

    fun clearContent() {
        browseState?.refresh()
    }

    override fun onPause() {
        super.onPause()

        RxBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        AppSettings.lastTab = "dvr_movies"

        val recordingUpdatedSubscription =
            RxBus.bus.ofType(RecordingUpdated::class.java)
                .subscribe { event: RecordingUpdated? -> this.onRecordingUpdated(event)
                }
        recordingUpdatedSubscription.registerInBus(this)

        val dvrRefreshedSubscription =
            RxBus.bus.ofType(DVRRefreshed::class.java)
                .subscribe { event: DVRRefreshed? -> this.onDvrRefreshed(event)
                }
        dvrRefreshedSubscription.registerInBus(this)

        // The list is rebuilt on every resume, because the subscriptions exist only between
        // onResume and onPause.
        refreshView()
    }
}
