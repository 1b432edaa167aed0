/*
 * Describes one filter as a type plus accepted values, or as a free-form predicate, and supplies
 * shared audience filters and factories that build filter lists.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.Recording

data class DataFilter(
    val filterType: FilterType,
    val filterValues: List<Any> = emptyList(),
    val predicate: ((Any) -> Boolean)? = null
) {
    /**
     * Predicate-only filter
     */
    constructor(predicate: (Any) -> Boolean): this(FilterType.CUSTOM, predicate = predicate)

    companion object {
        val kidsFilter = DataFilter(FilterType.VISIBILITY_MODE, listOf(ChannelAudience.KIDS, ChannelAudience.BOTH))
        val mainFilter = DataFilter(FilterType.VISIBILITY_MODE, listOf(ChannelAudience.MAIN, ChannelAudience.BOTH))
        val allModesFilter = DataFilter(FilterType.VISIBILITY_MODE,
            listOf(ChannelAudience.MAIN, ChannelAudience.BOTH, ChannelAudience.KIDS))

        // Returns three filters: played, not watched, and played within the last given number of
        // hours.
        fun recentFilters(hours: Int): List<DataFilter> {
            val isPlayedFilter = DataFilter(FilterType.PLAYED, listOf(true))
            val nonWatchedFilter = DataFilter(FilterType.WATCHED, listOf(false))

            // The cutoff is in milliseconds; for example, hours = 24 puts it 86,400,000 ms before
            // now.
            val playedTimeAgo = System.currentTimeMillis() - (hours * 3600 * 1000)
            // Items that are not Recording, or have a null playedAt, count as 0 and so never pass.
            val recentRecordingsFilter = DataFilter { recording -> ((recording as? Recording)?.playedAt ?: 0L) > playedTimeAgo }

            return listOf(isPlayedFilter, nonWatchedFilter, recentRecordingsFilter)
        }

        // Kids-only mode takes precedence over the kids section; with neither set, all three
        // audiences are accepted.
        fun getDefaultFilters(): List<DataFilter> {
            return if (AppSettings.isKidsOnlyMode) {
                listOf(kidsFilter)
            } else if (AppSettings.isKidsSection) {
                listOf(mainFilter)
            } else {
                listOf(allModesFilter)
            }
        }
    }
}
