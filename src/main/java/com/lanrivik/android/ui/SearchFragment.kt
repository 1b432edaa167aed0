/*
 * Runs a TV search screen on the leanback search fragment. When the query is blank it shows browse
 * rows from the DVR server, and after a search it shows result rows. Both modes fill one shared
 * `rowsAdapter`. `loadShows` and `rebuildRows` refill it with browse rows on each resume, while
 * typed text goes through `onQueryTextChange` to `onQueryTextSubmit`, which runs two chained
 * server searches before refilling it. `latestQuery` is shared between those callbacks so answers
 * to superseded queries are dropped. Key and click listeners move D-pad focus among the orb, text
 * editor and result grid, and open detail fragments over `content_frame`.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.SpeechOrbView
import androidx.leanback.widget.VerticalGridView
import com.lanrivik.android.SideBarPageFragment
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.amazon
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.logDebug
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments
import java.lang.reflect.Field

/**
 * Acts as its own result provider, and also supplies the side-bar title, glyph and number through
 * `SideBarPageFragment`.
 */
class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider, SideBarPageFragment {
    private val TAG = "SearchFragment"

    override val title2 = "Search"
    override val subtitle = "\uf002"
    override val number: Int? = null

    /**
     * This adapter is the only one handed to leanback, and its contents switch between browse rows
     * and search rows. The per-row adapters below live as long as the fragment, so clearing this
     * list keeps their items.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Set at the start of every submit. The inner search callback compares its own query against
     * this value, so a slower reply to an older query cannot overwrite newer rows.
     */
    private var latestQuery: String? = null
    private val upcomingShowsAdapter = ArrayObjectAdapter(SearchGroupPresenter(this))
    private val upcomingShowsRow = ListRow(HeaderItem("Upcoming Shows"), upcomingShowsAdapter)
    private val teamsAdapter = ArrayObjectAdapter(SearchGroupPresenter(this))
    private val teamsRow = ListRow(HeaderItem("Teams"), teamsAdapter)
    private val upcomingMoviesAdapter = ArrayObjectAdapter(SearchGroupPresenter(this, true))
    private val upcomingMoviesRow = ListRow(HeaderItem("Upcoming Movies"), upcomingMoviesAdapter)

    private val newShowsAdapter = ArrayObjectAdapter(SearchGroupPresenter(this))
    private val newShowsRow = ListRow(HeaderItem("New Shows & Seasons"), newShowsAdapter)
    private val recommendedShowsAdapter = ArrayObjectAdapter(SearchGroupPresenter(this))
    private val recommendedShowsRow = ListRow(HeaderItem("Recommended Shows"), recommendedShowsAdapter)
    private val moviesAdapter = ArrayObjectAdapter(SearchGroupPresenter(this, true))
    private val moviesRow = ListRow(HeaderItem("Upcoming Movies"), moviesAdapter)

    private val yourShowsAdapter = ArrayObjectAdapter(GroupCardPresenter())
    private val yourShowsRow = ListRow(HeaderItem("Your Shows"), yourShowsAdapter)
    private val yourMoviesAdapter = ArrayObjectAdapter(RecordingRowPresenter(true, false))
    private val yourMoviesRow = ListRow(HeaderItem("Your Movies"), yourMoviesAdapter)

    /**
     * Always returns the same instance, so visible rows change only by mutating it.
     */
    override fun getResultsAdapter(): ObjectAdapter { return rowsAdapter }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!amazon) {
            // Abort voice recognition automatically opening.
            var field: Field? = null
            // Searching the declared fields by name, instead of calling `getDeclaredField`, means
            // a missing field leaves `field` null and the default behaviour stays, rather than
            // throwing.
            SearchSupportFragment::class.java.declaredFields.forEach {
                if (it.name == "mAutoStartRecognition") {
                    field = it
                }
            }
            if (field != null) {
                // `!!` is needed because `field` is a var captured by the lambda, so Kotlin cannot
                // smart-cast it.
                field!!.isAccessible = true
                field!!.setBoolean(this, false)
            }
        }

        title = "for Shows, Movies or Sports Teams"
        setSearchResultProvider(this)
        // Dispatches on item type in this order. A Recording that is not a movie falls through to
        // the Group check. Each branch hides the side bar, replaces `content_frame` and adds a
        // back-stack entry, so Back returns to this search screen.
        setOnItemViewClickedListener(OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is SearchGroup) {
                parentFragmentManager.beginTransaction().apply {
                    hideSideBar(this, parentFragmentManager)
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    replace(R.id.content_frame,
                            SearchAiringsFragment().withArguments("group" to item),
                            "search_group")
                    addToBackStack("search_airings")
                    commit()
                }
            } else if (item is Recording && item.airing.isMovie) {
                parentFragmentManager.beginTransaction().apply {
                    hideSideBar(this, parentFragmentManager)
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    replace(R.id.content_frame,
                            MovieFragment().withArguments("recording" to item.recordingId),
                            "movie")
                    addToBackStack("movie")
                    commit()
                }
            } else if (item is Group) {
                parentFragmentManager.beginTransaction().apply {
                    hideSideBar(this, parentFragmentManager)
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    replace(R.id.content_frame,
                            GroupFragment().withArguments("group" to item.ID),
                            "group")
                    addToBackStack("group")
                    commit()
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // By default the speech orb handles orb keys. On Amazon it loses focus and gets a search
        // icon, and the plain search orb becomes the focusable orb; clicking that orb moves focus
        // into the text editor.
        var searchOrb: View = view.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb)
        if (amazon) {
            view.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb).orbIcon = resources.getDrawable(R.drawable.ic_search_24dp)
            view.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb).isFocusable = false
            view.findViewById<View>(R.id.search_orb).isFocusable = true
            searchOrb = view.findViewById<View>(R.id.search_orb)!!
            searchOrb.setOnClickListener { focusSearchEdit(view, it) }

            // Mirror the search orb's focus onto the speech orb through its private method
            try {
                // If the method named `a` is not found, the `NoSuchMethodException` is swallowed
                // and focus is simply not mirrored. Other reflection failures are not caught here.
                val showBlueFunc = SearchOrbView::class.java.getDeclaredMethod("a", java.lang.Boolean.TYPE)
                showBlueFunc.isAccessible = true
                // On each focus change of the search orb, the private method is invoked on the
                // speech orb with the same `hasFocus` value.
                searchOrb.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    showBlueFunc.invoke(view.findViewById<SpeechOrbView>(R.id.lb_search_bar_speech_orb), hasFocus)
                }
            } catch (t: NoSuchMethodException) {
            }
        }

        // Listeners attach to whichever orb was chosen above. The editor's listener gets that orb
        // so D-pad LEFT from the editor returns to it.
        searchOrb.setOnKeyListener { _, keyCode, event -> onSearchOrbKey(view, searchOrb, keyCode, event) }
        view.findViewById<SearchEditText>(R.id.lb_search_text_editor).setOnKeyListener { v, keyCode, event -> onSearchEditKey(searchOrb, view, v, keyCode, event) }
    }

    override fun onResume() {
        logDebug(TAG, "onResume")
        super.onResume()

        // Records this screen as the last tab the user opened.
        AppSettings.lastTab = "dvr_search"

        // Lets D-pad UP on the first grid row jump back to the search bar; see
        // `onGridKeyIntercept`.
        view?.findViewById<VerticalGridView>(R.id.container_list)?.setOnKeyInterceptListener { event -> onGridKeyIntercept(event) }

        // Runs on every resume. Its callback ends in `rebuildRows`, which clears `rowsAdapter`
        // whatever it currently shows.
        loadShows()
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        // A null query is reported as not handled.
        newQuery ?: return false
        logDebug(TAG, "queryChange: $newQuery")
        // Non-empty queries shorter than 3 characters are consumed without searching, except under automated
        // tests. For example, "ab" leaves the current rows unchanged, while "abc" runs a search.
        if (!automatedTest && newQuery.isNotEmpty() && newQuery.length < 3) {
            return true
        }

        // Empty queries and queries of 3 or more characters are handled as a full submit, so
        // typing searches live.
        return onQueryTextSubmit(newQuery)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        logDebug(TAG, "querySubmit: $query")
        latestQuery = query

        // A blank or whitespace-only query restores the browse rows from adapters that are already
        // loaded, with no server call.
        if (query.isBlank()) {
            rebuildRows()
            return true
        }

        // Throws if no DVR server has been discovered.
        val server = DvrDiscovery.server!!
        // The local search runs first, then the group search runs inside its callback. Rows are
        // rebuilt only after both replies, and the stale-query check happens only in the inner
        // callback.
        server.searchLocal(query) { shows, movies ->
            DvrDiscovery.server!!.searchGroups(query) { groups ->
                if (query != latestQuery) return@searchGroups
                val groupsMap = HashMap<String, MutableList<SearchGroup>>()
                groups?.forEach {
                    // Groups are bucketed by ID prefix, with `TEAM-` checked first. For example,
                    // "TEAM-12" goes to teams, "MV0045" to movies, and "EP9" to shows.
                    val map = when {
                        it.ID.startsWith("TEAM-") -> "teams"
                        it.ID.startsWith("MV") -> "movies"
                        else -> "shows"
                    }
                    var list = groupsMap[map]
                    if (list == null) {
                        list = mutableListOf()
                        groupsMap[map] = list
                    }

                    list.add(it)
                }

                // Missing buckets and null lists become empty lists, so a query with no hits
                // clears the previous query's items.
                teamsAdapter.setItems(groupsMap["teams"] ?: listOf<Any>(), null)
                upcomingShowsAdapter.setItems(groupsMap["shows"] ?: listOf<Any>(), null)
                upcomingMoviesAdapter.setItems(groupsMap["movies"] ?: listOf<Any>(), null)
                yourShowsAdapter.setItems(shows ?: listOf<Any>(), null)
                yourMoviesAdapter.setItems(movies ?: listOf<Any>(), null)

                // Result rows appear in a fixed order: teams, upcoming shows, upcoming movies,
                // your shows, your movies. Empty rows are left out, so a search with no hits
                // leaves the grid empty.
                rowsAdapter.clear()
                if (teamsAdapter.size() > 0) {
                    rowsAdapter.add(teamsRow)
                }
                if (upcomingShowsAdapter.size() > 0) {
                    rowsAdapter.add(upcomingShowsRow)
                }
                if (upcomingMoviesAdapter.size() > 0) {
                    rowsAdapter.add(upcomingMoviesRow)
                }
                if (yourShowsAdapter.size() > 0) {
                    rowsAdapter.add(yourShowsRow)
                }
                if (yourMoviesAdapter.size() > 0) {
                    rowsAdapter.add(yourMoviesRow)
                }
            }
        }
        // Returns before any results arrive; the rows update later, from the server callbacks.
        return true
    }

    private fun onGridKeyIntercept(event: KeyEvent): Boolean {
        // Only key-down events are acted on; returning false lets the grid handle the key
        // normally.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Position 0 is the top row, so UP there would otherwise have no row above it.
                if (view?.findViewById<VerticalGridView>(R.id.container_list)?.selectedPosition == 0) {
                    view?.findViewById<SearchBar>(R.id.lb_search_bar)?.requestFocus()
                    return true
                }
                return false
            }
            else -> return false
        }
    }

    private fun onSearchOrbKey(fragmentView: View, view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        // From the orb, DOWN focuses the results frame and RIGHT focuses the text editor. Other
        // keys are left to default handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                fragmentView.findViewById<FrameLayout>(R.id.lb_results_frame).requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                fragmentView.findViewById<SearchEditText>(R.id.lb_search_text_editor).requestFocus()
                true
            }
            else -> {
                false
            }
        }
    }

    private fun onSearchEditKey(view: View, fragmentView: View, tempView: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        // From the editor, DOWN goes to the results frame and LEFT goes back to the orb that was
        // passed in as `view`.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                fragmentView.findViewById<FrameLayout>(R.id.lb_results_frame).requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                view.requestFocus()
                true
            }
            else -> {
                false
            }
        }
    }

    private fun focusSearchEdit(fragmentView: View, view: View) {
        fragmentView.findViewById<SearchEditText>(R.id.lb_search_text_editor).requestFocus()
    }

    private fun loadShows() {
        // Throws if no server has been discovered.
        DvrDiscovery.server!!.fetchBrowseGroups {
            new, recommended, movies ->
            newShowsAdapter.setItems(new, null)
            recommendedShowsAdapter.setItems(recommended, null)
            moviesAdapter.setItems(movies, null)

            rebuildRows()
        }
    }

    private fun rebuildRows() {
        // Browse rows are shown in a fixed order: new shows, recommended, then movies. Empty rows
        // are skipped, the same clear-then-add pattern the search path uses.
        rowsAdapter.clear()

        if (newShowsAdapter.size() > 0) {
            rowsAdapter.add(newShowsRow)
        }
        if (recommendedShowsAdapter.size() > 0) {
            rowsAdapter.add(recommendedShowsRow)
        }
        if (moviesAdapter.size() > 0) {
            rowsAdapter.add(moviesRow)
        }
    }
}
