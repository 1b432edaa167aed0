/*
 * Builds a list of recording groups shown as placard-shaped items. The groups come from the
 * constructor or else from the discovered server, and then go through the inherited filter and
 * sort steps.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group

/**
 * A null groups falls back to the server's groups, while an empty list yields no items.
 */
class GroupedLibraryList(
    sortType: SortType = SortType.DEFAULT,
    filters: List<DataFilter> = emptyList(),
    private val groups: List<Group>? = null
) : RecordingList(sortType, filters) {
    override val itemType = ItemType.GROUP
    override fun getAspectRatio() = AspectRatio.PLACARD
    private val emptyMessage = "There are no shows in your library. Use the Search tab to find something fun to record."

    /**
     * Explicit groups take precedence over the server's groups; with neither, the list is empty.
     */
    override fun loadItems() = sortGroups(filterGroups(groups ?: DvrDiscovery.server?.groups?.values?.toList() ?: listOf()))
}
