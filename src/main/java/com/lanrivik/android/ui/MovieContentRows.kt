/*
 * Builds the movie home screen's rows and the browse buttons that lead off it, with every query
 * optionally narrowed to a single genre. buildRows starts from one shared filter list and rebuilds
 * the rows from it. It adds each query-backed content row only when its MovieList has items, and
 * adds a button row in the middle. Each button hands that same filter list to a companion
 * callback. Except for All Movies, the callbacks collect choices from the matching items and show
 * a single-choice dialog. The pick then replaces content_frame inside a fragment transaction that
 * is pushed onto the back stack.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DataFilter
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.FilterType
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SortType
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments

/**
 * When genre is non-null, every row and button query gets an extra GENRES filter for it, and the
 * Genres button is left out.
 */
class MovieContentRows(fragment: ToolbarFragment, headerTitle: String?, headerSubtitle: String?, val genre: String?)
    : HomeRowsAdapter(fragment, headerTitle, headerSubtitle) {

    override fun buildRows() {
        // Clearing first lets buildRows run again without stacking duplicate rows.
        rows.clear()

        // This base list feeds every row below and is captured by each button lambda, so the
        // dialogs and screens stay within the same genre scope.
        val filters = if (genre != null) {
            DataFilter.getDefaultFilters() + listOf(DataFilter(FilterType.GENRES, listOf(genre)))
        } else {
            DataFilter.getDefaultFilters()
        }

        // Favorites adds a FAVORITED=true filter on top of the base filters and orders by
        // favorited date.
        val favoriteFilters = filters + DataFilter(FilterType.FAVORITED, listOf(true))
        val favorites = MovieList(SortType.FAVORITED_DATE, favoriteFilters)
        // Rows with no matching movies are skipped entirely. The add order sets the display order:
        // Favorites, New Releases, buttons, Recently Added, UHD Movies, Top Rated, Recently
        // Watched.
        if (!favorites.isEmpty) {
            rows.add(ContentRow("Favorites", favorites))
        }

        val releaseDate = MovieList(SortType.RELEASE_DATE, filters)
        if (!releaseDate.isEmpty) {
            rows.add(ContentRow("New Releases", releaseDate))
        }

        val buttons = mutableListOf<ContentRowButton>()
        // All Movies is always present. Genres needs the enhanced-genre setting and an adapter not
        // already scoped to a genre. Decades and Folders each depend only on their own setting.
        buttons.add(ContentRowButton("All Movies", R.drawable.button_all_movies) { onAllMoviesClick(filters, this, it) })
        if (AppSettings.isEnhancedGenre && genre == null)
            buttons.add(ContentRowButton("Genres", R.drawable.button_genres) { onGenresClick(filters, this, it) })
        if (AppSettings.isEnhancedDecade)
            buttons.add(ContentRowButton("Decades", R.drawable.button_decades) { onDecadesClick(filters, this, it) })
        if (AppSettings.isEnhancedFolder)
            buttons.add(ContentRowButton("Folders", R.drawable.button_folders) { onFoldersClick(filters, this, it) })

        // The button row is added even when All Movies is its only button.
        rows.add(ButtonRow(buttons))

        val dateSort = MovieList(SortType.DATE, filters)

        if (!dateSort.isEmpty) {
            rows.add(ContentRow("Recently Added", dateSort))
        }

        // UHD Movies uses the same date sort as Recently Added but keeps only items tagged "UHD".
        val uhdFilters = filters + listOf(DataFilter(FilterType.TAGS, listOf("UHD")))
        val uhd = MovieList(SortType.DATE, uhdFilters)
        if (!uhd.isEmpty) {
            rows.add(ContentRow("UHD Movies", uhd))
        }

        val topRated = MovieList(SortType.RATING, filters)
        if (!topRated.isEmpty) {
            rows.add(ContentRow("Top Rated", topRated))
        }

        // Only played items are kept, ordered by when they were played.
        val watchedFilters = filters + listOf(DataFilter(FilterType.PLAYED, listOf(true)))
        val recentlyWatched = MovieList(SortType.PLAYED_DATE, watchedFilters)
        if (!recentlyWatched.isEmpty) {
            rows.add(ContentRow("Recently Watched", recentlyWatched))
        }

        // A single notification goes out after all rows are in place.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Opens the full unsorted list for the base filters. On TV it shows a filterable
         * MoreListFragment with a hidden sidebar. On touch devices it shows a MoreTouchFragment
         * that gets its title and menu flag as arguments and the list as filterState.
         */
        private fun onAllMoviesClick(baseFilters: List<DataFilter>, movieRows: MovieContentRows, view: View) {
            val movies = MovieList(SortType.NONE, baseFilters)
            if (ChannelsApp.isTv()) {
                movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, movieRows.fragment.parentFragmentManager)

                    val more = MoreListFragment(MediaCategory.MOVIES.icon, "Movies")
                    more.browseState = movies
                    more.filterable = true
                    replace(R.id.content_frame, more)
                    addToBackStack("more")
                    commit()
                }
            } else {
                // The fragment is created with its arguments before the transaction, and its
                // filterState is set inside the transaction before replace.
                val more = MoreTouchFragment().withArguments("title" to "Movies", "showMenu" to true)
                movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                    applySideBarTransition(this)

                    more.filterState = movies
                    replace(R.id.content_frame, more)
                    addToBackStack("more")
                    commit()
                }
            }
        }

        /**
         * Builds the genre choices as the union of linkedGenres over all items that are
         * Recordings. Other item types, or a missing airing, add nothing, and the set removes
         * repeats.
         */
        private fun onGenresClick(baseFilters: List<DataFilter>, movieRows: MovieContentRows, view: View) {
            val movies = MovieList(filters = baseFilters)
            val genres = mutableSetOf<String>()
            movies.getItems().forEach {
                val recording = it as? Recording
                recording?.airing?.linkedGenres?.let { l -> genres.addAll(l) }
            }

            // Choices are shown alphabetically. The chosen label becomes the title of a
            // MoviesFragment, opened with the TV-style transition and sidebar hiding on any
            // device.
            DialogHelper.showSingleChoiceDialog(view.context, "Choose a Genre", null, genres.sorted().toTypedArray()) { _, label ->
                movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    hideSideBar(this, movieRows.fragment.parentFragmentManager)

                    val movies = MoviesFragment()
                    movies.title = label
                    replace(R.id.content_frame, movies)
                    addToBackStack("movies")
                    commit()
                }
            }
        }

        /**
         * Buckets each Recording's releaseYear into a decade label. For example, 1987 gives
         * 1987/10 = 198, times 10 = 1980, so the label is "1980s". A missing or non-positive year
         * is skipped.
         */
        private fun onDecadesClick(baseFilters: List<DataFilter>, movieRows: MovieContentRows, view: View) {
            val movies = MovieList(filters = baseFilters)
            val decades = mutableSetOf<String>()
            movies.getItems().forEach {
                val recording = it as? Recording
                val airingYear = recording?.airing?.releaseYear ?: 0
                if (airingYear > 0) {
                    val decade = (airingYear / 10) * 10
                    decades.add("${decade}s")
                }
            }

            // The labels are sorted descending as strings, which puts the newest decade first as
            // long as every year has four digits.
            DialogHelper.showSingleChoiceDialog(view.context, "Choose a Decade", null, decades.sortedDescending().toTypedArray()) { _, label ->
                // label looks like "1980s"; drop the trailing "s" to get the start year
                val decade = Integer.parseInt(label.dropLast(1))
                // For 1980 the range values are 1980 and 1989, added on top of the base filters,
                // and the results are ordered by rating.
                val filters = baseFilters + DataFilter(FilterType.ORIGINAL_DATE_RANGE, listOf(decade, decade + 9))
                val decadeMovies = MovieList(SortType.RATING, filters)

                // A genre-scoped adapter prefixes the genre after the decade, for example "1980s
                // Drama".
                val title = if (movieRows.genre != null)
                    "$label ${movieRows.genre}"
                else
                    label

                if (ChannelsApp.isTv()) {
                    movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(this, movieRows.fragment.parentFragmentManager)

                        val more = MoreListFragment(MediaCategory.MOVIES.icon, title)
                        more.browseState = decadeMovies
                        more.filterable = true
                        replace(R.id.content_frame, more)
                        // The TV path names its back-stack entry "decade movies", while the touch
                        // path below uses "more".
                        addToBackStack("decade movies")
                        commit()
                    }
                } else {
                    val more = MoreTouchFragment().withArguments("title" to title, "showMenu" to true)
                    movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                        applySideBarTransition(this)

                        more.filterState = decadeMovies
                        replace(R.id.content_frame, more)
                        addToBackStack("more")
                        commit()
                    }
                }
            }
        }

        /**
         * Folder choices are the distinct sourceLabel values of Recording items.
         */
        private fun onFoldersClick(baseFilters: List<DataFilter>, movieRows: MovieContentRows, view: View) {
            val movies = MovieList(filters = baseFilters)
            val folders = mutableSetOf<String>()
            movies.getItems().forEach {
                val recording = it as? Recording
                recording?.sourceLabel?.let { s -> folders.add(s) }
            }
            // "Imported" and "Recorded" are removed after collection, so they never appear as
            // choices.
            folders.remove("Imported")
            folders.remove("Recorded")

            DialogHelper.showSingleChoiceDialog(view.context, "Choose a Folder", null, folders.sorted().toTypedArray()) { _, label ->
                val filters = baseFilters + DataFilter(FilterType.FOLDER, listOf(label))
                // The chosen folder is added as a FOLDER filter, and the list is sorted
                // alphabetically. The label also serves as the screen title on both device paths.
                val folderMovies = MovieList(SortType.ALPHA, filters)

                if (ChannelsApp.isTv()) {
                    movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        hideSideBar(this, movieRows.fragment.parentFragmentManager)

                        val more = MoreListFragment(MediaCategory.MOVIES.icon, label)
                        more.browseState = folderMovies
                        more.filterable = true
                        replace(R.id.content_frame, more)
                        addToBackStack("folder movies")
                        commit()
                    }
                } else {
                    val more = MoreTouchFragment().withArguments("title" to label, "showMenu" to true)
                    movieRows.fragment.parentFragmentManager.beginTransaction().apply {
                        applySideBarTransition(this)

                        more.filterState = folderMovies
                        replace(R.id.content_frame, more)
                        addToBackStack("more")
                        commit()
                    }
                }
            }
        }
    }
}
