/*
 * Fills the shows home screen with rows: content rows backed by library lists with different sorts
 * and filters, plus one row of navigation buttons. A content row is added only when its list has
 * items, so missing categories leave no gap. buildRows clears the rows first and ends by notifying
 * the adapter. Each button replaces content_frame with another fragment and adds the change to the
 * back stack under "more", which lets the user return with Back.
 */
package com.lanrivik.android.ui

import androidx.fragment.app.FragmentTransaction
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.FilterType
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.RecordingList
import com.lanrivik.android.util.LibraryShowList
import com.lanrivik.android.util.SortType
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments

class ShowsHomeFragment(fragment: ToolbarFragment, initialPath: String?, title: String?): HomeRowsAdapter(fragment, initialPath, title) {

    /**
     * Clearing first lets buildRows run again without duplicating rows.
     */
    override fun buildRows() {
        rows.clear()

        val showFilterState = DataFilter.getDefaultFilters()
        // Appends a FAVORITED=true filter to the default set, so the Favorites row shows only
        // favorited shows.
        val favoritesFilterState = showFilterState + DataFilter(FilterType.FAVORITED, listOf(true))
        // Uses the default filters unchanged, so the row's contents differ from the others only
        // through the watched-date sort.
        val recentlyWatchedFilterState = showFilterState

        // A list with no items adds nothing, so an empty category leaves no empty row.
        fun buildShowRow(title: String, state: RecordingList) {
            if (!state.isEmpty) {
                rows.add(ContentRow(title, state))
            }
        }

        // favorites
        buildShowRow("Favorites", GroupedLibraryList(SortType.FAVORITED_DATE, favoritesFilterState))

        // recently watched shows
        buildShowRow("Recently Watched Shows", GroupedLibraryList(SortType.WATCHED_DATE, recentlyWatchedFilterState))

        // The button row's place comes from the order of adds: it sits after the two top show rows
        // and before the recently updated and added rows.
        rows.add(ButtonRow(mutableListOf<ContentRowButton>().apply {
            add(ContentRowButton("All Shows", R.drawable.button_all_shows, { _ ->
                val filter = DataFilter.getDefaultFilters()
                val sort = SortType.NONE
                val state = GroupedLibraryList(sort, filter)
                // On TV, a MoreListFragment gets the list as browseState and can be filtered, and
                // the sidebar is hidden. Elsewhere, MoreTouchFragment gets title and menu
                // arguments and receives the list as filterState.
                if (ChannelsApp.isTv) {
                    fragment.parentFragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(fragment.parentFragmentManager)
                        val moreFragment = MoreListFragment(MediaCategory.TV_SHOWS.icon, "TV Shows")
                        moreFragment.browseState = state
                        moreFragment.filterable = true
                        replace(R.id.content_frame, moreFragment)
                        addToBackStack("more")
                    }.commit()
                } else {
                    val moreFragment = MoreTouchFragment().withArguments("title" to "TV Shows", "showMenu" to true)
                    fragment.parentFragmentManager.beginTransaction().apply {
                        applySideBarTransition()
                        moreFragment.filterState = state
                        replace(R.id.content_frame, moreFragment)
                        addToBackStack("more")
                    }.commit()
                }
            }))
            // In kids-only mode the Recordings button is left out. The setting is read while rows
            // are built, so a change shows only after the next buildRows.
            if (!AppSettings.isKidsOnlyMode) {
                add(ContentRowButton("Recordings", R.drawable.button_recordings, { _ ->
                    fragment.parentFragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(fragment.parentFragmentManager)
                        replace(R.id.content_frame, RecordingsFragment())
                        addToBackStack("more")
                    }.commit()
                }))
            }
        }))

        // recently recorded shows
        buildShowRow("Recently Updated Shows", GroupedLibraryList(SortType.RECORDED_DATE, showFilterState))

        // recently added shows
        buildShowRow("Recently Added Shows", GroupedLibraryList(SortType.DATE, showFilterState))

        // Same emptiness rule as buildShowRow, used for the episode lists; their rows land after
        // all show rows.
        fun buildEpisodeRow(title: String, state: RecordingList) {
            if (!state.isEmpty) {
                rows.add(ContentRow(title, state))
            }
        }

        // recently aired episodes (by release date)
        buildEpisodeRow("Recently Aired Episodes", LibraryShowList(SortType.RELEASE_DATE, showFilterState))

        // recently watched episodes (watched episodes, by played date)
        buildEpisodeRow("Recently Watched Episodes", LibraryShowList(SortType.PLAYED_DATE, showFilterState + DataFilter(FilterType.PLAYED, listOf(true))))

        // The whole row set was cleared and rebuilt, so the adapter is told everything changed.
        notifyDataSetChanged()
    }
}
