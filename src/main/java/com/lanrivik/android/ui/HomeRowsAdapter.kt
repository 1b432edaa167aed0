/*
 * Rebuilds the home screen's row list from scratch each time buildRows is called. The order is
 * optional Continue Watching and Up Next rows, then a row of navigation buttons, then optional
 * Recently Updated and Recently Added Movies rows. Each content row is added only when its list is
 * non-empty, while the button row is always added. Each button click replaces R.id.content_frame
 * through the parent fragment manager and records the change on the back stack under "more".
 * notifyDataSetChanged then redraws the adapter.
 */
package com.lanrivik.android.ui

import androidx.fragment.app.FragmentTransaction

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SortType
import com.lanrivik.android.util.UpNextList
import com.lanrivik.app.R

import org.jetbrains.anko.support.v4.withArguments

open class HomeRowsAdapter(fragment: ToolbarFragment, title: String?, subtitle: String?):
        ContentRowsAdapter(fragment, title, subtitle) {

    open fun buildRows() {
        // Clearing first makes buildRows repeatable, so calling it again replaces the rows instead
        // of appending a second copy.
        rows.clear()

        val defaultFilters = DataFilter.getDefaultFilters()

        // Sorted by played date and narrowed by the default filters plus the recent filters built
        // from AppSettings.continueWatchingDuration.
        val continueWatching = MovieList(SortType.PLAYED_DATE, defaultFilters.plus(DataFilter.recentFilters(
            AppSettings.continueWatchingDuration)))
        if (!continueWatching.isEmpty) {
            rows.add(ContentRow("Continue Watching", continueWatching))
        }

        val upNext = UpNextList(filters = defaultFilters)
        if (!upNext.isEmpty) {
            rows.add(ContentRow("Up Next", upNext))
        }

        // Movies and TV Shows are always added, while Recordings and Kids depend on settings
        // below, so the button row holds two to four buttons in this order.
        val buttons = mutableListOf<ContentRowButton>()

        buttons.add(ContentRowButton("Movies", R.drawable.button_movies) {
            // With the enhanced library the click opens MoviesFragment directly. Otherwise it
            // opens a generic list seeded with an unsorted MovieList under the default filters: a
            // filterable MoreListFragment with the sidebar hidden on TV, or a MoreTouchFragment
            // with a title and menu on other devices.
            if (AppSettings.isEnhancedLibrary) {
                fragment.parentFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, fragment.parentFragmentManager)
                    replace(R.id.content_frame, MoviesFragment())
                    addToBackStack("more")
                    commit()
                }
            } else {
                // Built on every click, so each visit starts from a fresh unsorted list instead of
                // sharing one instance across navigations.
                val filterState = MovieList(SortType.NONE, DataFilter.getDefaultFilters())
                if (ChannelsApp.isTv()) {
                    fragment.parentFragmentManager.beginTransaction().run {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(this, fragment.parentFragmentManager)
                        replace(R.id.content_frame, MoreListFragment(MediaCategory.MOVIES.icon, "Movies").apply {
                            browseState = filterState
                            filterable = true
                        })
                        addToBackStack("more")
                        commit()
                    }
                } else {
                    val moreFragment = MoreTouchFragment().withArguments("title" to "Movies", "showMenu" to true)
                    fragment.parentFragmentManager.beginTransaction().run {
                        applySideBarTransition(this)
                        replace(R.id.content_frame, moreFragment.apply {
                            this.filterState = filterState
                        })
                        addToBackStack("more")
                        commit()
                    }
                }
            }
        })

        buttons.add(ContentRowButton("TV Shows", R.drawable.button_tv_shows) {
            // Makes the same choice as Movies, but the non-enhanced path seeds the screen with a
            // GroupedLibraryList instead of a MovieList.
            if (AppSettings.isEnhancedLibrary) {
                fragment.parentFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, fragment.parentFragmentManager)
                    replace(R.id.content_frame, TvShowsFragment())
                    addToBackStack("more")
                    commit()
                }
            } else {
                fragment.parentFragmentManager.beginTransaction().run {
                    val filterState = GroupedLibraryList(SortType.NONE, DataFilter.getDefaultFilters())
                    if (ChannelsApp.isTv()) {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(this, fragment.parentFragmentManager)
                        replace(R.id.content_frame, MoreListFragment(MediaCategory.TV_SHOWS.icon, "TV Shows").apply {
                            browseState = filterState
                            filterable = true
                        })
                        addToBackStack("more")
                    } else {
                        val moreFragment = MoreTouchFragment().withArguments("title" to "TV Shows", "showMenu" to true)
                        fragment.parentFragmentManager.beginTransaction().run {
                            applySideBarTransition(this)
                            replace(R.id.content_frame, moreFragment.apply {
                                this.filterState = filterState
                            })
                            addToBackStack("more")
                            commit()
                        }
                    }
                    commit()
                }
            }
        })

        // Elvis binds tighter than &&, so the false fallback covers only the last term, where a
        // missing server or recordings map gives false. In kids-only mode or on TV the button is
        // skipped before the server is checked, and a server whose recordings are all imported
        // also gives false.
        val hasRecordings = !AppSettings.isKidsOnlyMode && !ChannelsApp.isTv() &&
                DvrDiscovery.server?.recordings?.values?.any { !it.isImported } ?: false
        if (hasRecordings) {
            buttons.add(ContentRowButton("Recordings", R.drawable.button_recordings) {
                fragment.parentFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, fragment.parentFragmentManager)
                    replace(R.id.content_frame, RecordingsFragment())
                    addToBackStack("more")
                    commit()
                }
            })
        }

        // The Kids button appears only when the kids section setting is on.
        if (AppSettings.isKidsSection) {
            buttons.add(ContentRowButton("Kids", R.drawable.button_kids) {
                fragment.parentFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, fragment.parentFragmentManager)
                    replace(R.id.content_frame, KidsLibraryFragment())
                    addToBackStack("more")
                    commit()
                }
            })
        }

        rows.add(ButtonRow(buttons))

        // This row and the next reuse defaultFilters without the recency filters applied to
        // Continue Watching.
        val recentlyUpdated = GroupedLibraryList(SortType.RECORDED_DATE, defaultFilters)
        if (!recentlyUpdated.isEmpty) {
            rows.add(ContentRow("Recently Updated", recentlyUpdated))
        }

        val recentlyAddedMovies = MovieList(SortType.DATE, defaultFilters)
        if (!recentlyAddedMovies.isEmpty) {
            rows.add(ContentRow("Recently Added Movies", recentlyAddedMovies))
        }

        // The rows were replaced wholesale, so a full dataset notification is used instead of
        // per-item updates.
        notifyDataSetChanged()
    }
}
