/*
 * Shows the items of a RecordingList (browseState) as a Leanback vertical grid, with a sort filter
 * bar on TV when filterable is set. onViewCreated picks a card presenter by item type, fills a
 * RecordingGroupAdapter2, builds the grid holder into grid_dock, and selects the tab that matches
 * the current or saved sort. Switching tabs stores a sort key in AppSettings and then re-sorts
 * browseState. Clicks, registered in onCreate, open a movie screen, a recording modal or a group
 * screen through the parent fragment manager. browseState and filterable must be set before the
 * view is created, because onViewCreated reads them.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.VerticalGridPresenter

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ItemType
import com.lanrivik.android.util.RecordingList
import com.lanrivik.android.util.UpNextList
import com.lanrivik.app.R

import kotlinx.android.synthetic.main.more_list.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

/**
 * The constructor's icon becomes subtitle and its title becomes title2, which fill the icon and
 * title views.
 */
open class MoreListFragment(sidebarIcon: String? = null, sidebarTitle: String? = null) : ToolbarFragment(sidebarIcon, sidebarTitle) {

    private val fragmentName = "MoreFragment"
    override var subtitle: String? = sidebarIcon
    override var title2: String? = sidebarTitle

    // Subclasses name their sidebar entry through these setters, so they feed title2 and subtitle.
    override fun setSidebarTitle(title: String?) { title2 = title }
    override fun setSidebarIcon(icon: String?) { subtitle = icon }

    /**
     * The column count set here is replaced in onViewCreated: 6 for movies and 4 for everything
     * else.
     */
    private val gridPresenter = VerticalGridPresenter(3, false)

    /**
     * When false, getSortKey returns "" and the filter bar is hidden on TV.
     */
    var filterable = false
    var adapter: RecordingGroupAdapter2? = null
    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    lateinit var gridHolder: VerticalGridPresenter.ViewHolder

    /**
     * Source of the grid items; when null the grid is empty and group cards are used.
     */
    var browseState: RecordingList? = null
    private var filterTabs: Array<String> = arrayOf()

    /**
     * Movies and other lists keep separate saved sort keys, so each list type remembers its own
     * choice.
     */
    private fun getSortKey(): String {
        if (!filterable) return ""
        return if (browseState?.itemType == ItemType.MOVIE) AppSettings.moreMoviesSort else AppSettings.moreSort
    }

    /**
     * Any unknown key, including "", falls back to RELEASE_DATE.
     */
    private fun applySortSelection(){
        val newSort = when (getSortKey()) {
            "rating" -> com.lanrivik.android.util.SortType.RATING
            "year" -> com.lanrivik.android.util.SortType.RELEASE_DATE
            "added" -> com.lanrivik.android.util.SortType.DATE
            "updated" -> com.lanrivik.android.util.SortType.UPDATED_DATE
            "alpha" -> com.lanrivik.android.util.SortType.ALPHA
            else -> com.lanrivik.android.util.SortType.RELEASE_DATE
        }

        // The adapter is reset only when the sort actually changes. For example, key "alpha" while
        // sortType is RELEASE_DATE sets ALPHA and replaces the items without a diff callback.
        if (newSort != browseState?.sortType) {
            browseState?.sortType = newSort
            adapter?.setItems(browseState?.getItems() ?: listOf<Any>(), null)
        }
    }

    /**
     * Turns a tab label into a stored key. Any other text, including "Alphabetical" or null,
     * stores "alpha".
     */
    private fun saveSortPreference(title: String?){
        val key = when (title) {
            "Top Rated" -> "rating"
            "Newly Released" -> "year"
            "Recently Added" -> "added"
            "Recently Updated" -> "updated"
            else -> "alpha"
        }

        if (browseState?.itemType == ItemType.MOVIE) {
            AppSettings.moreMoviesSort = key
        } else {
            AppSettings.moreSort = key
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops this fragment's RxBus registrations once its view is destroyed.
        lib.rxbus.core.RxBus.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Off TV the filter is GONE, so every later block that checks the filter's visibility is
        // skipped.
        if (!ChannelsApp.isTv()) {
            view.title.visibility = View.GONE
            view.filter.visibility = View.GONE
        } else {
            if (filterable) {
                // The labels are kept in filterTabs so that tabs can later be found by label text.
                val tabs = if (browseState?.itemType == ItemType.MOVIE) view.resources.getStringArray(R.array.movie_filters) else view.resources.getStringArray(R.array.tv_filters)
                filterTabs = tabs
                view.filter.setText(*tabs)
            } else {
                view.filter.visibility = View.GONE
            }
        }

        if (subtitle != null) {
            view.icon.visibility = View.VISIBLE
            view.icon.text = subtitle
        } else {
            view.icon.visibility = View.GONE
        }

        val items = browseState?.getItems() ?: listOf()

        // Movies get compact poster rows, airings get rows with episode titles, and any other or
        // null type gets group cards.
        adapter = when(browseState?.itemType){
            ItemType.MOVIE -> RecordingGroupAdapter2(RecordingRowPresenter(compact = true, poster = true))
            ItemType.AIRING -> RecordingGroupAdapter2(RecordingRowPresenter(episodeTitle = true))
            else -> RecordingGroupAdapter2(GroupCardPresenter())
        }
        // A null diff callback replaces the list outright.
        adapter?.setItems(items, null)

        view.title.text = title2
        // Select the tab that matches the current sort
        if (view.filter.visibility != View.GONE) {
            // If the list is already sorted by RATING or ALPHA, only the tab is selected.
            // Otherwise the tab comes from the saved key and the sort is applied. For example,
            // sortType DATE with saved key "year" selects "Newly Released" and re-sorts to
            // RELEASE_DATE.
            when (browseState?.sortType) {
                com.lanrivik.android.util.SortType.RATING,
                com.lanrivik.android.util.SortType.ALPHA -> {
                    val index = when (browseState?.sortType) {
                        com.lanrivik.android.util.SortType.RATING -> filterTabs.indexOf("Top Rated")
                        com.lanrivik.android.util.SortType.ALPHA -> filterTabs.indexOf("Alphabetical")
                        com.lanrivik.android.util.SortType.RELEASE_DATE -> filterTabs.indexOf("Newly Released")
                        com.lanrivik.android.util.SortType.DATE -> filterTabs.indexOf("Recently Added")
                        com.lanrivik.android.util.SortType.RECORDED_DATE -> filterTabs.indexOf("Recently Updated")
                        else -> -1
                    }

                    // indexOf gives -1 when the label is not in the tab array, and then no tab is
                    // selected.
                    if (index != -1) {
                        view.filter.setSelectedTab(index)
                    }
                }
                else -> {
                    val index = when (getSortKey()) {
                        "" -> filterTabs.indexOf("Recently Added")
                        "added" -> filterTabs.indexOf("Recently Added")
                        "year" -> filterTabs.indexOf("Newly Released")
                        "updated" -> filterTabs.indexOf("Recently Updated")
                        "alpha" -> filterTabs.indexOf("Alphabetical")
                        "rating" -> filterTabs.indexOf("Top Rated")
                        else -> -1
                    }

                    if (index != -1) {
                        view.filter.setSelectedTab(index)

                        applySortSelection()
                    }
                }
            }

            // The sort is saved before it is applied, because applySortSelection reads the key
            // back through getSortKey.
            view.filter.setOnSwitchListener { position, tabText ->
                saveSortPreference(tabText)
                applySortSelection()
            }
        }

        gridPresenter.setNumberOfColumns(if (browseState?.itemType == ItemType.MOVIE) 6 else 4)

        val gridDock = view.grid_dock
        // The grid holder is created by hand and added to grid_dock, so the adapter must be bound
        // to it below.
        gridHolder = gridPresenter.onCreateViewHolder(gridDock)
        gridDock.addView(gridHolder.view)

        // Horizontal spacing is given in dp and converted: 30 for "Movies", 40 for a null title,
        // and 34 for any other title.
        gridHolder.gridView.setHorizontalSpacing(
                requireActivity().dip(
                        when (title2) {
                            "Movies" -> 30
                            null -> 40
                            else -> 34
                        }
                )
        )

        // Keeps the side and bottom padding and replaces only the top padding.
        gridHolder.gridView.setPadding(
                gridHolder.gridView.paddingLeft,
                28,
                gridHolder.gridView.paddingRight,
                gridHolder.gridView.paddingBottom
        )
        gridHolder.gridView.setGravity(Gravity.CENTER)
        gridHolder.gridView.setColumnWidth(ViewGroup.LayoutParams.WRAP_CONTENT)

        // Binding attaches the adapter built above to the grid; the adapter must exist before this
        // call.
        gridPresenter.onBindViewHolder(
                gridHolder,
                adapter
        )

        // While the sidebar is not collapsed, reserve its closed width as the end margin
        if (!isSideBarCollapsed()) {
            // This requires the root view's layout params to be margin params, or the cast throws.
            val endMarginParams = view.layoutParams as ViewGroup.MarginLayoutParams
            endMarginParams.marginEnd =  resources.getDimensionPixelSize(R.dimen.sidebar_closed_width)
            view.layoutParams = endMarginParams
        }

        // Handle going back "up" to the Filter bar
        if (view.filter.visibility != View.GONE) {
            val rv = gridHolder.gridView
            rv.setOnKeyInterceptListener { event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Positions below the column count are the first row. With 6 columns,
                            // positions 0 to 5 move focus up to the filter bar, and returning true
                            // consumes the key.
                            if (rv.selectedPosition < gridPresenter.numberOfColumns) {
                                view.filter.requestFocus()
                                true
                            } else {
                                false
                            }
                        }
                        else -> false
                    }
                } else {
                    // Only key-down events are handled; everything else passes through to the
                    // grid.
                    false
                }
            }
        }
    }

    override
    /**
     * The click listener is set on the presenter here, before any view is bound, so every grid
     * built in onViewCreated uses it.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle clicking on an item in the grid
        gridPresenter.setOnItemViewClickedListener { _, item, _, _ ->
            if (item is Recording && item.airing.isMovie) {
                // Hiding the sidebar is queued in the same transaction as the screen change, so
                // both happen in one commit.
                val tx = parentFragmentManager.beginTransaction()
                hideSideBar(tx = tx, fm = parentFragmentManager)

                // 4097: open transition
                tx.setTransition(4097)
                tx.replace(
                    R.id.content_frame,
                    MovieFragment().withArguments("recording" to item.recordingId),
                    "movie"
                )
                // Adding to the back stack lets Back return to this grid.
                tx.addToBackStack("movie")
                tx.commit()
            } else if (item is Recording) {
                val ft = parentFragmentManager.beginTransaction()

                // Non-movie recordings open in a modal over the grid instead of replacing it.
                val modal = StackedModal.createForRecording(item)

                modal.setDismissCallback {
                    // A full refresh is requested for UpNext screens or lists only; other lists
                    // close the modal without a refresh.
                    if (this@MoreListFragment is UpNextFragment || browseState is UpNextList) {
                        // Ask for a full refresh when the modal closes from an UpNext list
                        DvrDiscovery.server?.refresh(true) { }
                    }
                }

                modal.show(ft, "recording_modal")
            } else if (item is Group){
                val tx = parentFragmentManager.beginTransaction()
                hideSideBar(tx = tx, fm = parentFragmentManager)

                tx.setTransition(4097)
                tx.replace(R.id.content_frame, GroupFragment().withArguments("group" to item.ID), "group")
                tx.addToBackStack("group")
                tx.commit()
            }
        }
    }

    /**
     * Groups are matched by ID and count as unchanged when UpdatedAt is equal. Passing gid forces
     * that single group to rebind even when its timestamp has not changed.
     */
    fun updateGroupData(gid: String? = null) {
        val items = browseState?.getItems() ?: listOf()
        adapter?.setItems(items, object : DiffCallback<Group>() {
            override fun areContentsTheSame(oldItem: Group, newItem: Group): Boolean {
                // Force an update of a single group
                if (gid != null && oldItem.ID == gid) {
                    return false
                }

                return oldItem.UpdatedAt == newItem.UpdatedAt
            }

            override fun areItemsTheSame(oldItem: Group, newItem: Group): Boolean {
                return oldItem.ID == newItem.ID
            }
        })
    }

    /**
     * Recordings are matched by recordingId and rebind only when updatedAt differs.
     */
    fun updateRecordingData() {
        val items = browseState?.getItems() ?: listOf()
        adapter?.setItems(items, object : DiffCallback<Recording>() {
            override fun areContentsTheSame(oldItem: Recording, newItem: Recording): Boolean {
                return oldItem.updatedAt == newItem.updatedAt
            }

            override fun areItemsTheSame(oldItem: Recording, newItem: Recording): Boolean {
                return oldItem.recordingId == newItem.recordingId
            }
        })
    }
}
