/*
 * Runs a touch search screen with a toolbar SearchView over one results list that switches between
 * two ContentRowsAdapters. searchAdapter holds browse rows of shows and movies fetched from the
 * DVR server in onStart and is shown while the query is empty. defaultAdapter is refilled with
 * local and server search results once the query is longer than three characters. The query is
 * saved in onSaveInstanceState, read back in onViewCreated and put back into the SearchView by
 * onResume; onViewCreated creates both adapters before onStart and onResume use them.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ItemType
import com.lanrivik.android.util.GroupedLibraryList
import com.lanrivik.android.util.MovieList
import com.lanrivik.android.util.SearchItem
import com.lanrivik.android.util.logMessage
import com.lanrivik.app.R

class SearchTouchFragment : ToolbarFragment(), SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnFocusChangeListener {
    private val logTag = "SearchTouchFragment"
    /**
     * Holds the last text seen by onQueryTextChange; it is also used to discard search results
     * that arrive after the query has changed.
     */
    private var searchQuery: String? = null
    private var searchAdapter: ContentRowsAdapter? = null
    private var defaultAdapter: ContentRowsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.search_touch, container, false)
    }

    override fun onResume() {
        logMessage(logTag, "onResume: searchQuery=$searchQuery")
        super.onResume()

        setupToolbar("Search", false, R.menu.search_menu)

        // Bind to the search UI
        val toolbar = getToolbar() ?: return
        // The SearchView lives in the toolbar menu set up just above, so its listeners are
        // attached again on every resume.
        val item = toolbar.menu.findItem(R.id.search_view)
        val searchView = item.actionView as? SearchView

        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        searchView?.setOnQueryTextFocusChangeListener(this)

        if (!searchQuery.isNullOrEmpty()) {
            val quickSearchText: String? = this@SearchTouchFragment.searchQuery

            // setQuery is posted so it runs after the expanded view is laid out, and it does not
            // submit the query.
            searchView?.onActionViewExpanded()

            searchView?.post {
                searchView.setQuery(quickSearchText, false)
            }

            // Shows the results adapter at once; after recreation it is empty until a search for
            // the restored query fills it.
            view?.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)?.adapter = defaultAdapter
        } else {
            bindSearchAdapter()
        }

        // Records this screen as the last opened tab in the app settings.
        AppSettings.lastTab = "dvr_search"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("searchQuery", searchQuery)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // Restored before onResume reads searchQuery, so a recreated fragment reopens with the
            // same query.
            searchQuery = savedInstanceState.getString("searchQuery")
        }

        view.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        searchAdapter = ContentRowsAdapter(this)
        defaultAdapter = ContentRowsAdapter(this)

        view.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)?.adapter = searchAdapter
        view.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)?.visibility = View.VISIBLE
    }

    private fun loadGroups() {
        // The callback runs later and checks searchAdapter again; the rows are cleared first so a
        // reload does not duplicate them, and each section is added only when it has items.
        DvrDiscovery.server!!.fetchBrowseGroups { shows, recommendedShows, movies ->
            if (searchAdapter == null) return@fetchBrowseGroups

            searchAdapter?.rows?.clear()

            if (shows.isNotEmpty()) {
                searchAdapter?.rows?.add(ContentRow("New Shows & Seasons", SearchItem(ItemType.GROUP, shows)))
            }

            if(recommendedShows.isNotEmpty()) {
                searchAdapter?.rows?.add(ContentRow("Recommended Shows", SearchItem(ItemType.GROUP, recommendedShows)))
            }

            if (movies.isNotEmpty()) {
                searchAdapter?.rows?.add(ContentRow("Recommended Movies", SearchItem(ItemType.MOVIE, movies)))
            }

            searchAdapter?.notifyDataSetChanged()
        }
    }

    private fun bindSearchAdapter() {
        val view = view?.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)
        view?.adapter = searchAdapter
    }

    override fun onStart() {
        super.onStart()

        val searchRows = searchAdapter?.rows
        // Browse rows are fetched only while searchAdapter is empty, so later starts with rows
        // already loaded skip the server call.
        if (searchAdapter == null || searchRows.isNullOrEmpty()) {
            loadGroups()
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        searchQuery = newText

        // Clearing the query switches back to the browse rows and leaves the search results in
        // defaultAdapter.
        if (newText.isNullOrEmpty()) {
            bindSearchAdapter()
            return true
        }

        // Only queries of four or more characters search: "sta" changes nothing and the list keeps
        // its current adapter, while "star" starts a search.
        if (newText.length > 3) {
            val server = DvrDiscovery.server!!

            // Local recordings are searched first, then server groups, and the rows are built only
            // once both calls have returned.
            server.searchLocal(newText) { shows, movies ->
                DvrDiscovery.server?.searchGroups(newText) { groups ->
                    val adapter = defaultAdapter

                    // Drops results for an outdated query: if "stark" was typed after "star", the
                    // "star" callback sees newText != searchQuery and returns without touching the
                    // adapter.
                    if (adapter == null || newText != searchQuery) return@searchGroups

                    adapter.rows.clear()

                    if (!groups.isNullOrEmpty()) {
                        adapter.rows.add(
                            ContentRow("Upcoming", SearchItem(ItemType.GROUP, groups.toList()))
                        )
                    }

                    if (shows.isNotEmpty()) {
                        adapter.rows.add(
                            ContentRow("Upcoming", GroupedLibraryList(groups = shows))
                        )
                    }

                    if (movies.isNotEmpty()) {
                        adapter.rows.add(ContentRow("Your Movies", MovieList(recordings = movies)))
                    }

                    // The adapter is bound here rather than on each keystroke, so the list
                    // switches to results only when they are ready.
                    val view = this.view
                    view?.findViewById<FocusableRecyclerView?>(ResourceIds.searchResults)?.adapter = adapter
                    adapter.notifyDataSetChanged()
                }
            }
        }

        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning true marks the submit as handled, so the SearchView takes no default action;
        // results already follow each text change.
        return true
    }

    override fun onClose(): Boolean {
        val text = getToolbar()?.findViewById<TextView>(ResourceIds.toolbarTitle)
        text?.text = "Search"

        // Returning false lets the SearchView run its default close behavior after the title is
        // reset.
        return false
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // The toolbar title is cleared while the query field has focus, and onClose sets it back
        // to "Search".
        if (hasFocus) {
            val text = getToolbar()?.findViewById<TextView>(ResourceIds.toolbarTitle)
            text?.text = null
        }
    }
}
