/*
 * Presents a ready list of search groups as a RecordingList of the given item type.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.SearchGroup

class SearchItem(
    override val itemType: ItemType,
    private val searchResults: List<SearchGroup>
): RecordingList() {
    override fun loadItems(): List<Any> = searchResults

    /**
     * Movies use the poster ratio, and all other types use the placard ratio.
     */
    override fun getAspectRatio() = when (itemType) {
        ItemType.MOVIE -> AspectRatio.POSTER
        else -> AspectRatio.PLACARD
    }
}
