/*
 * Shows a RecordingList as an auto-fitting grid and lets the user pick how it is sorted from a
 * toolbar menu. onCreate reads the title and menu flag and maps the list's current sort type to a
 * menu item id. onViewCreated builds the adapter and, if no id was found, restores the id saved
 * under the title and applies it. onResume rebuilds the toolbar and reloads the data. Choosing a
 * menu item re-sorts, redraws the toolbar and saves the choice under the title.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.AspectRatio
import com.lanrivik.android.util.GridAutoFitLayoutManager
import com.lanrivik.android.util.ItemType
import com.lanrivik.android.util.RecordingList
import com.lanrivik.android.util.SortType
import com.lanrivik.app.R

@Suppress("unused")
class MoreTouchFragment:ToolbarFragment() {

    private var adapter:ContentRowAdapter? = null
    var title:String? = null
        private set
    var filterState: RecordingList? = null
    var selectedFilterId:Int? = null
    private var showMenu:Boolean = false

    private fun showSortMenu() {
        // With no selection, -1 is passed as the filter id.
        val filter = selectedFilterId ?: -1
        // If showMenu is false the menu is -1; otherwise a MOVIE item type gets movie_filters and
        // any other type, or no filterState, gets tv_filters.
        val menu = when {
            showMenu -> when {
                filterState?.itemType == ItemType.MOVIE -> R.menu.movie_filters
                showMenu -> R.menu.tv_filters
                else -> -1
            }
            else -> -1
        }

        setupToolbar(title ?: "", true, menu, filter) { _, i ->
            selectedFilterId = i.itemId
            applySelectedFilter()
            showSortMenu()
            // The key contains the title, so each titled list keeps its own sort choice.
            AppSettings.putInt("more_fragment.sort.$title.id", i.itemId)
        }
    }

    private fun applySelectedFilter() {
        // Any id not listed here, null included, gives SortType.NONE; for example filter_top_rated
        // gives RATING and the grid is then reloaded in that order.
        filterState?.sortType = when(selectedFilterId) {
            R.id.filter_recently_added -> SortType.DATE
            R.id.filter_recently_updated -> SortType.RECORDED_DATE
            R.id.filter_newly_released -> SortType.RELEASE_DATE
            R.id.filter_top_rated -> SortType.RATING
            R.id.filter_alpha -> SortType.ALPHA
            else -> SortType.NONE
        }
        // Unlike refreshAdapter, this re-reads the items without calling refresh first.
        adapter?.items = filterState?.getItems() ?: listOf()
        adapter?.notifyDataSetChanged()
    }

    private fun refreshAdapter() {
        filterState?.refresh()
        adapter?.items = filterState?.getItems() ?: listOf()
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View? {
        return inflater.inflate(R.layout.more_touch_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every later use of adapter goes through ?. and does nothing once it is null.
        adapter = null
    }

    override fun onResume() {
        super.onResume()
        showSortMenu()
        refreshAdapter()
    }

    override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<RecyclerView>(ResourceIds.moreRecyclerView).let {
            it.layoutManager = GridAutoFitLayoutManager(view.context)

            val itemsL = filterState?.getItems() ?: listOf()
            // Without a filterState the cards use the poster aspect ratio.
            val aspect = (filterState?.getAspectRatio()?.aspect ?: AspectRatio.POSTER.aspect)

            adapter = ContentRowAdapter(
                itemsL,
                this@MoreTouchFragment,
                aspect = aspect
            )
            it.adapter = adapter
        }

        // Runs only when onCreate found no matching sort type, so a sort already set on
        // filterState wins over the saved choice.
        if (null == selectedFilterId) {
            selectedFilterId = AppSettings.getInt("more_fragment.sort.$title.id", R.id.filter_recently_added)
            applySelectedFilter()
        }
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString("title")
        showMenu = arguments?.getBoolean("showMenu") ?: false

        // Reverse of applySelectedFilter; NONE or a missing filterState leaves no selection.
        selectedFilterId = when(filterState?.sortType) {
            SortType.DATE -> R.id.filter_recently_added
            SortType.RECORDED_DATE -> R.id.filter_recently_updated
            SortType.RELEASE_DATE -> R.id.filter_newly_released
            SortType.RATING -> R.id.filter_top_rated
            SortType.ALPHA -> R.id.filter_alpha
            else -> null
        }
    }

}
