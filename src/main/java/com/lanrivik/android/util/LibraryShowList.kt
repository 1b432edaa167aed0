/*
 * Lists the discovered server's recordings as airing items, using the inherited filter and sort
 * helpers; with no server the list is empty.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording

open class LibraryShowList(sortType: SortType, filters: List<DataFilter>) :
    RecordingList(sortType, filters) {
    override val itemType = ItemType.AIRING
    private val emptyMessage = "There are currently no shows in your library. Use the Search tab to find something fun to record or manually add some to your library."

    /**
     * Filtering runs before sorting, so only the kept recordings are sorted.
     */
    override fun loadItems(): List<Any> = (DvrDiscovery.server?.recordingList ?: listOf<Recording>()).let { recordings ->
        sortRecordings(filterRecordings(recordings))
    }
}
