/*
 * Supplies movie recordings to the shared recording list logic, filtered and then sorted, and
 * shown with a poster aspect ratio.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording

class MovieList(sortType: SortType = SortType.DEFAULT, filters: List<DataFilter> = emptyList(), private val recordings: List<Recording>? = null) :
    RecordingList(sortType, filters) {

    override val itemType = ItemType.MOVIE
    override fun getAspectRatio() = AspectRatio.POSTER

    private val emptyMessage = "There are no movies in your library. Use the Search tab to find some great movies to record."

    override fun loadItems(): List<Any> {
        // Recordings passed to the constructor are used first, then the known server's movie
        // recordings, and an empty list when there is no server.
        val items = recordings ?: DvrDiscovery.server?.movieRecordings ?: emptyList()

        // Filtering runs first, so sorting only handles the items that are kept.
        return sortRecordings(filterRecordings(items))
    }

}
