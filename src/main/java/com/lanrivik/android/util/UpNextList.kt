/*
 * Lists the Up Next airings from the discovered DVR server, passed through the inherited
 * filtering; when no server or list is available, the result is empty.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.DvrDiscovery

class UpNextList(sortType: SortType = SortType.DEFAULT, filters: List<DataFilter> = listOf()) : LibraryShowList(sortType, filters) {
    override val itemType = ItemType.AIRING
    private val emptyMessage = "You're all caught up! Keep your eye on Up Next to find out what to watch next."

    override fun loadItems(): List<Any> {
        return filterRecordings(DvrDiscovery.server?.upNextRecordings?.toList() ?: listOf())
    }
}
