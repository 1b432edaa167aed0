/*
 * Builds the kids-mode home screen as a list of rows, drawing each row's data from a MovieList or
 * GroupedLibraryList built on DataFilter.kidsFilter. buildRows adds rows in a fixed order:
 * favorites, recently watched, a button row, recently added movies and shows. It skips any empty
 * content list, then notifies the adapter once. The two buttons open an unsorted, filterable
 * browse screen through a transaction on the host fragment's parent fragment manager. That screen
 * uses a list layout on TV and a touch layout on other devices.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentTransaction
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.FilterType
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SortType
import com.lanrivik.app.R

class HomeRowsFragment(fragment: ToolbarFragment, headerTitle: String?, headerSubtitle: String?) : HomeRowsAdapter(fragment, headerTitle, headerSubtitle) {
    override fun buildRows() {
        // Rows are rebuilt from scratch on every call, so clearing first keeps repeated calls from
        // stacking duplicate rows.
        rows.clear()
        // Every list on this screen starts from the kids filter. The favorites and played
        // lists each add one more filter to it.
        val allModesFilter = listOf(DataFilter.kidsFilter)
        val favoritesFilter = allModesFilter + listOf(DataFilter(FilterType.FAVORITED, listOf(true)))
        val favorites = MovieList(SortType.FAVORITED_DATE, favoritesFilter)
        // An empty list gets no row at all, not an empty row, so the row count varies with library
        // contents.
        if (!favorites.isEmpty)
            rows.add(ContentRow("Favorites", favorites))

        val recentlyWatchedFilter = allModesFilter + listOf(DataFilter(FilterType.PLAYED, listOf(true)))
        val recentlyWatched = MovieList(SortType.PLAYED_DATE, recentlyWatchedFilter)
        if (!recentlyWatched.isEmpty)
            rows.add(ContentRow("Recently Watched", recentlyWatched))

        // The button row is added unconditionally, so it appears even when every content list is
        // empty.
        val buttons = ArrayList<ContentRowButton>()
        buttons.add(ContentRowButton("All Movies", R.drawable.button_all_movies, View.OnClickListener {
            onAllMoviesClick(allModesFilter, this, it)
        }))
        buttons.add(ContentRowButton("All TV Shows", R.drawable.button_all_shows, View.OnClickListener {
            onAllShowsClick(this, allModesFilter, it)
        }))
        rows.add(ButtonRow(buttons))

        val recentMovies = MovieList(SortType.DATE, allModesFilter)
        if (!recentMovies.isEmpty)
            rows.add(ContentRow("Recently Added Movies", recentMovies))

        val tvShows = GroupedLibraryList(SortType.WATCHED_DATE, allModesFilter)
        if (!tvShows.isEmpty)
            rows.add(ContentRow("Kid Shows", tvShows))

        // One notification after all rows are in place, rather than one per added row.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Both branches replace content_frame and push the new screen under the back-stack name
         * "more", so Back returns to these rows. TV gets a MoreListFragment with the sidebar
         * hidden and filtering enabled. Other devices get a MoreTouchFragment whose title and menu
         * flag travel in its arguments bundle.
         */
        private fun onAllMoviesClick(
            allModesFilter: List<DataFilter>,
            homeRows: HomeRowsFragment,
            view: View
        ) {
            // The browse list starts unsorted (SortType.NONE) and uses the same kids filter
            // as the home rows.
            val browseState = MovieList(SortType.NONE, allModesFilter)
            if (ChannelsApp.isTv) {
                val trans = homeRows.fragment.parentFragmentManager.beginTransaction()

                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(trans, homeRows.fragment.parentFragmentManager)
                val mediaFragment = MoreListFragment(MediaCategory.MOVIES.icon, "Kid Movies")
                mediaFragment.browseState = browseState
                mediaFragment.filterable = true
                trans.replace(R.id.content_frame, mediaFragment)
                trans.addToBackStack("more")
                trans.commit()
            } else {
                val trans = homeRows.fragment.parentFragmentManager.beginTransaction()
                val moreFragment = MoreTouchFragment()
                moreFragment.arguments = bundleOf("title" to "Kid Movies", "showMenu" to true)

                applySideBarTransition(trans)

                moreFragment.filterState = browseState
                trans.replace(R.id.content_frame, moreFragment)
                trans.addToBackStack("more")
                trans.commit()
            }
        }

        /**
         * Mirrors onAllMoviesClick for shows: it builds the same kind of screen per device type,
         * but over an unsorted GroupedLibraryList and titled "Kid Shows".
         */
        private fun onAllShowsClick(homeRows: HomeRowsFragment, allModesFilter: List<DataFilter>, view: View) {
            val trans = homeRows.fragment.parentFragmentManager.beginTransaction()

            val browseState = GroupedLibraryList(SortType.NONE, allModesFilter)

            if (ChannelsApp.isTv) {
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(trans, homeRows.fragment.parentFragmentManager)

                val libraryFragment = MoreListFragment(MediaCategory.TV_SHOWS.icon, "Kid Shows")
                libraryFragment.browseState = browseState
                libraryFragment.filterable = true
                trans.replace(R.id.content_frame, libraryFragment)
                trans.addToBackStack("more")
            } else {
                val moreFragment = MoreTouchFragment()
                moreFragment.arguments = bundleOf("title" to "Kid Shows", "showMenu" to true)
                val fragmentManager = homeRows.fragment.parentFragmentManager
                val trans = fragmentManager.beginTransaction()

                applySideBarTransition(trans)

                moreFragment.filterState = browseState
                trans.replace(R.id.content_frame, moreFragment)
                trans.addToBackStack("more")
                trans.commit()
            }

            trans.commit()
        }
    }
}
