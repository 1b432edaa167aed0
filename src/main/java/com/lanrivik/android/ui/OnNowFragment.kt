/*
 * Shows a grid of cards for what is airing now, narrowed by a named filter that the user picks
 * from a multi-button switch or a toolbar dropdown and that is saved under "on-now.filter". Bus
 * subscriptions made in onResume and dropped in onPause move guide updates, minute ticks and DVR
 * changes onto the view's thread. There they rebuild the tabs and refresh the cards through the
 * shared GuideAdapter. A wobble mode, toggled through the adapter, animates the attached cards and
 * enables a back callback that ends it. On TV the grid is a fixed four-column OnNowGrid with
 * shadows; elsewhere an auto-fit layout lets favorites be reordered by dragging.
 */
package com.lanrivik.android.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.leanback.widget.ShadowOverlayContainer
import androidx.leanback.widget.ShadowOverlayHelper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.DVRChannelCollectionsRefreshed
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.events.MinutelyTick
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GridAutoFitLayoutManager
import com.lanrivik.android.util.GuideUpdateState
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.NamedFilter
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R

/**
 * Fragment for listing currently playing shows.
 */
class OnNowFragment : ToolbarFragment("\uF004", "On Now") {
    lateinit var onNowAdapter: GuideAdapter

    /**
     * When true, refreshCards returns at once; nothing in this class sets it.
     */
    var suspended = false

    /**
     * Used in onActivityResult to defer scrolling until the refresh's adapter notifications have
     * been handled.
     */
    private val handler = Handler()

    lateinit var shadowHelper: ShadowOverlayHelper

    val isWobbling get() = wobbling

    /**
     * Set in onCreate before any view exists, so updateTabs and the drag check can always read it;
     * holds a filterId, "Kids" or "Favorites".
     */
    lateinit var filter: String

    private var wobbling: Boolean = false
    /**
     * Starts disabled because wobbling is false when this is built; wobble() keeps isEnabled equal
     * to wobbling, so back presses are consumed only while cards wobble.
     */
    private val wobbleCallback = object : OnBackPressedCallback(wobbling) {
        override fun handleOnBackPressed() {
            wobble(false)
        }
    }

    private var tabItems = emptyList<NamedFilter>()

    private fun scrollToSelected(selectedIdx: Int) {
        getGrid()?.setSelectedPosition(selectedIdx)
    }

    /**
     * Each bus handler posts to the view, which runs the refresh on the view's thread; if the view
     * is already gone, the event is dropped.
     */
    private fun onGuideDataUpdated(event: GuideUpdateState) {
        view?.post { refreshAfterGuideUpdate() }
    }

    private fun refreshAfterGuideUpdate() {
        refreshCards()
    }

    private fun onMinutelyTick(event: MinutelyTick) {
        view?.post { refreshAfterMinutelyTick() }
    }

    private fun refreshAfterMinutelyTick() {
        refreshCards()
    }

    private fun onDvrChannelsChanged(event: DVRChannelCollectionsRefreshed) {
        view?.post { refreshAfterDvrChannelsChanged() }
    }

    private fun refreshAfterDvrChannelsChanged() {
        updateTabs()
        refreshCards()
    }

    private fun onDvrServerSidChanged(event: DVRServerSideSettingsRefreshed) {
        view?.post { refreshAfterDvrServerChanged() }
    }

    private fun refreshAfterDvrServerChanged() {
        updateTabs()
        refreshCards()
    }

    /**
     * Picks the tab whose filterId matches filter, or tab 0 if none does. For example, with ids
     * [Favorites, Kids] and filter "Kids", indexOfFirst gives 1; with an unknown id it gives -1,
     * which becomes 0.
     */
    private fun updateTabs() {
        // Update the filter views with the latest settings.
        tabItems = GuideProvider.getFilterItems()
        view?.findViewById<MySwitchMultiButton>(R.id.kidsSwitch2)?.let { multiButton ->
            multiButton.setTabTexts(tabItems.map { it.name }.toTypedArray())
        }

        // Then, assign the currently active one.
        val defaultIndex = tabItems.indexOfFirst { it.filterId == filter }.takeIf { it != -1 } ?: 0
        view?.findViewById<MySwitchMultiButton>(R.id.kidsSwitch2)?.let { multiButton ->
            multiButton.setSelectedTab(defaultIndex)
        }

        // Then, update the toolbar dropdown with the selected option, if it's not locked.
        val defaultTabName = tabItems[defaultIndex].name
        // The dropdown lists the tabs only when filtering is offered, the same rule that shows the
        // switch frame on TV; otherwise the toolbar shows just the title.
        val menuItems = if (!AppSettings.isKidsOnlyMode && AppSettings.isShowOnNowFilter) {
            tabItems.map { it.name }
        } else {
            emptyList()
        }
        setupToolbar(
            title = defaultTabName,
            backButton = false,
            menuCheckedTitle = defaultTabName,
            menuItems = menuItems
        ) { toolbar, item ->
            // Update selected item in dropdown.
            val selectedTitle = item.title
            // Unchecks every entry first so that exactly one stays checked.
            toolbar.menu.children.forEach { it.isChecked = false }

            item.isChecked = true
            toolbar.findViewById<TextView>(R.id.toolbarDropdownLabel).text = selectedTitle
            // Kids-only mode forces "Kids"; a title that matches no tab falls back to "Favorites".
            filter = if (AppSettings.isKidsOnlyMode) {
                "Kids"
            } else {
                tabItems.firstOrNull { it.name == selectedTitle }?.filterId ?: "Favorites"
            }
            // Persisted so that onCreate restores the same filter next time.
            AppSettings.putString("on-now.filter", filter)
            // updateEmptyState is called before notifying, because it recomputes channelNumbers
            // for the new filter.
            onNowAdapter.updateEmptyState()
            onNowAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(activity).inflate(R.layout.on_now, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Remove any lingering adapter references.
        getRecyclerView()?.adapter = null
    }

    override fun onPause() {
        super.onPause()
        // Drops every subscription tied to this fragment by registerInBus in onResume, so events
        // arrive only while the fragment is resumed.
        Bus.unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shadowHelper = ShadowOverlayHelper.Builder()
            .needsOverlay(true)
            .needsRoundedCorner(true)
            .needsShadow(true)
            .build(activity)

        // The automated-test build wins, then kids-only mode, then the saved choice with
        // "Favorites" as its default.
        filter = if (automatedTest) {
            "Favorites"
        } else if (AppSettings.isKidsOnlyMode) {
            "Kids"
        } else {
            AppSettings.getString("on-now.filter", "Favorites")
        }

        // The adapter gets wobble and isWobbling as function references, so its cards can start
        // wobble mode and query it.
        onNowAdapter = GuideAdapter(this, this::wobble, this::isWobbling)

        // Add callback for this fragment to become non-wobbly when the user hits back.
        requireActivity().onBackPressedDispatcher.addCallback(this, wobbleCallback)
    }

    fun wobble(enable: Boolean) {
        // Returns early when the state is unchanged, so repeated calls don't restart animations or
        // touch the callback.
        if (enable == wobbling) return

        // On TV, cards may be wrapped in a ShadowOverlayContainer, so unwrap them first. Any child
        // that is not an OnNowImageCard fails the cast. Only currently attached children are
        // touched.
        getRecyclerView()?.children?.map { item: View ->
            if (item is ShadowOverlayContainer) {
                item.wrappedView as OnNowImageCard
            } else {
                item as OnNowImageCard
            }
        }?.forEach {
            if (enable) {
                it.startWobbling()
            } else {
                it.stopWobbling()
            }
        }

        wobbleCallback.isEnabled = enable
        wobbling = enable
    }

    /**
     * Subscriptions are created again on each resume, which pairs with the unregister in onPause.
     */
    override fun onResume() {
        logWithLevel("OnNowFragment", "onResume")
        super.onResume()
        Bus.observe<GuideUpdateState>().subscribe {
            onGuideDataUpdated(it)
        }.registerInBus(this)

        Bus.observe<MinutelyTick>().subscribe {
            onMinutelyTick(it)
        }.registerInBus(this)

        // Refresh the filter tabs.
        updateTabs()

        // Also refresh on DVR changes.
        Bus.observe<DVRChannelCollectionsRefreshed>().subscribe {
            onDvrChannelsChanged(it)
        }.registerInBus(this)

        Bus.observe<DVRServerSideSettingsRefreshed>().subscribe {
            onDvrServerSidChanged(it)
        }.registerInBus(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateTabs()
        // position indexes tabItems as last set by updateTabs, which onViewCreated ran just above.
        view.findViewById<MySwitchMultiButton>(R.id.kidsSwitch2)?.setOnSwitchListener { position, _ ->
            filter = if (AppSettings.isKidsOnlyMode) "Kids" else tabItems[position].filterId
            AppSettings.putString("on-now.filter", filter)
            onNowAdapter.updateEmptyState()
            onNowAdapter.notifyDataSetChanged()
        }

        if (ChannelsApp.isTv()) {
            getGrid()?.setNumColumns(4)

            // Keeps up to eight off-screen card views bound so that moving back over them does not
            // rebind them.
            getGrid()?.setItemViewCacheSize(8)
            // Must run before the adapter is set so that the shadow settings apply to the grid's
            // cards.
            shadowHelper.prepareParentForShadow(getGrid())
            getGrid()?.setAdapter(onNowAdapter)

            // Show the filter switch only when filtering is available.
            view.findViewById<FrameLayout>(R.id.kidsSwitchFrame)?.visibility =
                if (!AppSettings.isKidsOnlyMode && AppSettings.isShowOnNowFilter) View.VISIBLE else View.GONE
        } else {
            // The second argument is larger on large tablets; the auto-fit manager sets the column
            // count from it.
            val layoutManager = GridAutoFitLayoutManager(
                view.context,
                if (ChannelsApp.isLargeTablet()) 250 else 200
            )
            getRecyclerView()?.layoutManager = layoutManager
            getRecyclerView()?.adapter = onNowAdapter

            // Drags may go in all four directions; swipe directions are 0 and
            // isItemViewSwipeEnabled returns false, so onSwiped is never reached.
            val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {

                // Drag is allowed only on the Favorites filter and when the server has no
                // favorites collection of its own; a null server counts as having none.
                override fun isLongPressDragEnabled(): Boolean {
                    return filter == "Favorites" &&
                            DvrDiscovery.server?.hasFavoritesCollection != true
                }

                // Moves the channel within a copy of the list, then saves and reinstalls it. For
                // example, [5,7,9] moving 0→2: removeAt(0) returns 5 and leaves [7,9], then
                // add(2,5) gives [7,9,5]. Returning true tells ItemTouchHelper that the move was
                // applied.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    val fromPosition = viewHolder.adapterPosition
                    val toPosition = target.adapterPosition
                    val r = onNowAdapter.channelNumbers.toMutableList()
                    r.add(toPosition, r.removeAt(fromPosition))

                    // move item in `fromPosition` to `toPosition` in adapter.
                    onNowAdapter.notifyItemMoved(fromPosition, toPosition)

                    // save order.
                    AppSettings.favoritesOrder = r.toTypedArray()
                    onNowAdapter.channelNumbers = r

                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                }

                override fun isItemViewSwipeEnabled(): Boolean {
                    return false
                }
            })
            itemTouchHelper.attachToRecyclerView(getRecyclerView())
        }
        // Fills the grid once for the current filter after either layout branch is set up.
        onNowAdapter.updateEmptyState()
        onNowAdapter.notifyDataSetChanged()

        // Remember this as the last tab.
        AppSettings.lastTab = "on_now"
    }

    /**
     * getRecyclerView and getGrid look up the same view; each returns null when the view is gone
     * or is not of the asked type.
     */
    fun getRecyclerView(): RecyclerView? = view?.findViewById<View>(R.id.onNowGrid) as? RecyclerView

    fun getGrid(): OnNowGrid? = view?.findViewById<View>(R.id.onNowGrid) as? OnNowGrid

    /**
     * On return from the player, refreshes the cards and selects the current channel's card;
     * indexOf gives -1 when that channel is not listed, and nothing is scrolled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PlayerActivity.requestCode) {
            refreshCards()
            val selectedIdx = onNowAdapter.channelNumbers.indexOf(AppSettings.currentChannel)
            if (selectedIdx > -1) {
                handler.post {
                    scrollToSelected(selectedIdx)
                }
            }
        }
    }

    private fun refreshCards() {
        // Refreshing is skipped while suspended or while the focused card wobbles.
        if (suspended) return

        // Skip refreshing while the focused card is wobbling.
        val focusedView = getRecyclerView()?.focusedChild
        if (focusedView is OnNowImageCard) {
            if (focusedView.wobbling) {
                return
            }
        }

        // Captures the size before updateEmptyState, which may change channelNumbers. For example,
        // 12 before and 12 after rebinds rows 0 to 11 in place; 12 before and 11 after resets the
        // whole list.
        val cn = onNowAdapter.channelNumbers
        val size = cn.size
        onNowAdapter.updateEmptyState()
        val newSize = onNowAdapter.channelNumbers.size
        if (newSize == size) {
            onNowAdapter.notifyItemRangeChanged(0, size)
        } else {
            onNowAdapter.notifyDataSetChanged()
        }
    }
}
