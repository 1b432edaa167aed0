/*
 * Shows a channel guide: a leanback grid of channel rows under a horizontal timeline, plus a
 * detail panel for the focused airing on TV. Adapters are built in onCreate, views are wired in
 * onCreateView, and bus subscriptions are made in onResume and dropped in onPause. Each event
 * funnels into refreshGuide or reloadFilters on the UI thread. Focus changes enter through
 * onCellFocused, which records the selected cell, fills the details, toggles the back handler and
 * asks GuideProvider to sync the DVR schedule. The shared filter string drives which rows the grid
 * adapter builds and is saved under "guide.filter" by the dialog, the toolbar menu and
 * reloadFilters.
 */
package com.lanrivik.android.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrChannelChangedEvent
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.dvr.retentionSeconds
import com.lanrivik.android.events.MinutelyTick
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.GuideUpdateState
import com.lanrivik.android.util.NamedFilter
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R

import kotlinx.android.synthetic.main.guide.*
import kotlinx.android.synthetic.main.guide.view.*
import kotlinx.android.synthetic.main.guide_row.view.programs
import kotlinx.android.synthetic.main.toolbar.view.toolbar_title

import org.jetbrains.anko.dip

/**
 * Fragment holding the guide's time and selection state, which the grid and timeline adapters
 * receive through their constructors.
 */
class GuideFragment : ToolbarFragment("\uf550", "Guide") {

    /**
     * Current time rounded down to a multiple of TimeoutDefaults.TIMEOUT_MILLIS; only
     * updateNowTime assigns it.
     */
    var alignedNowMillis: Long = 0
        private set
    /**
     * Epoch seconds; updateNowTime never lowers it, while onCellFocused may set it to a focused
     * airing's start time.
     */
    var lastSeconds: Long = 0
        private set
    /**
     * Channel of the previously focused cell; onCellFocused compares it with the next airing to
     * tell a move along a row from a move to another row.
     */
    private var currentChannel: String? = null
    var selectedCell: GuideCell? = null
        private set
    lateinit var gridAdapter: GuideGridAdapter
    lateinit var timelineAdapter: GuideTimeAdapter

    var selectedRow: GuideRow? = null
    var isTimelineFocused = false
    var isCellSelected = false

    /**
     * Either "Kids" in kids-only mode or a filterId from channelGroups; assigned in onCreate
     * before any view exists.
     */
    lateinit var filter: String
    /**
     * Filled by reloadFilters; the filter dialog indexes into this list, so its order must match
     * the names shown.
     */
    private var channelGroups: List<NamedFilter> = listOf()

    /**
     * Created without a looper argument, so it posts to the looper of the thread constructing the
     * fragment.
     */
    private val handler = Handler()
    private var digitBuffer = ""

    /**
     * Starts disabled; onCellFocused enables it on TV unless focus is on the first row's first
     * cell.
     */
    private val backPressCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (selectedCell == null || selectedCell?.isFocused == false) {
                // Disabling here consumes this press but lets the next back press reach the
                // default handling.
                isEnabled = false
            } else {
                // Past the first cell: focus the row's first cell if the row is not scrolled, else scroll it back.
                // On the first cell: move the grid back to the top.
                val cellPos = selectedCell?.position ?: 0
                logWithLevel("GuideFragment", "backPressed: row=${guide_grid.selectedPosition} cell=$cellPos scrollX=${selectedCell?.row?.programs?.computeHorizontalScrollOffset()}")

                if (cellPos > 0) {
                    val programs = selectedCell?.row?.programs

                    if (programs == null) {
                        logWithLevel("GuideFragment", "backPressed: programs missing!")
                    } else if (programs.computeHorizontalScrollOffset() == 0) {
                        // Row is already unscrolled, so its first attached child is the first
                        // program; focusing it moves the selection without scrolling.
                        programs.getChildAt(0)?.requestFocus()
                    } else {
                        // Records the row being rewound before the smooth scroll starts.
                        selectedRow = selectedCell?.row
                        programs.smoothScrollToPosition(0)
                    }
                } else if (guide_grid.selectedPosition > 0) {
                    guide_grid.smoothScrollToPosition(0)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kids-only mode ignores the saved preference; otherwise the saved value is used,
        // defaulting to "Favorites".
        filter = if (AppSettings.isKidsOnlyMode) "Kids" else AppSettings.getString("guide.filter", "Favorites")
        timelineAdapter = GuideTimeAdapter(this)
        gridAdapter = GuideGridAdapter(this)
        // Sets the aligned time before any view binds, so the adapters start with a valid now.
        updateNowTime()
        // Tied to this fragment's lifecycle, so the callback is active only while the fragment is
        // started.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    /**
     * Jumps to the typed channel: an exact key match first, else the first key whose number is at
     * least the typed value. For keys "2", "4.1", "7", typing "5" selects index 2. Typing "9"
     * matches nothing and leaves the selection unchanged. The buffer is cleared first, so the next
     * digit always starts a new search.
     */
    private val digitSearchRunnable = Runnable {
        val typed = digitBuffer
        digitBuffer = ""
        val grid = view?.guide_grid ?: return@Runnable
        val keys = gridAdapter.getRowKeys()
        val pos = keys.indexOf(typed).takeIf { it != -1 } ?: run {
            val t = typed.toFloatOrNull() ?: return@Runnable
            keys.indexOfFirst { it.toFloatOrNull() != null && it.toFloatOrNull()!! >= t }.takeIf { it != -1 }
        } ?: return@Runnable
        grid.selectedPosition = pos
    }

    /**
     * Debounce: each key restarts the 1500 ms timer, so quickly typing 1, 2, 3 searches for "123".
     */
    private fun appendDigit(digit: String) {
        digitBuffer += digit
        handler.removeCallbacks(digitSearchRunnable)
        handler.postDelayed(digitSearchRunnable, 1500L)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(activity).inflate(R.layout.guide, container, false)

        val timelineView = view.timeline
        timelineView.adapter = timelineAdapter
        // With no item view cache, off-screen cells go to the recycled pool and are rebound when
        // they return instead of being reattached with old content.
        timelineView.setItemViewCacheSize(0)
        timelineView.setFocusable(false)
        timelineView.layoutManager = object : LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
            // Returning true tells RecyclerView the layout manager handled the focus request, so
            // the timeline never scrolls to a focused child.
            override fun onRequestChildFocus(parent: RecyclerView, child: View, focused: View?): Boolean {
                return true
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val rlv = view.selected_container
            // Below Android M the top padding is raised by half, e.g. 40 px becomes 60 px.
            rlv?.setPadding(rlv.getPaddingLeft(), rlv.getPaddingTop() * 3 / 2, rlv.getPaddingRight(), rlv.getPaddingBottom())
        }

        val recycler = view.guide_grid
        recycler.fragment = this
        recycler.setItemViewCacheSize(0)
        recycler.setFocusable(false)
        recycler.setAdapter(gridAdapter)
        if (ChannelsApp.isTv()) {
            recycler.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED)
            // Aligns the focused row just below the channel header and timeline rows, minus 8dp.
            val topHeight = resources.getDimension(R.dimen.guide_channel_row_height) + resources.getDimension(R.dimen.guide_timeline_row_height)
            recycler.setItemAlignmentOffset((topHeight - requireActivity().dip(8)).toInt())
        } else {
            recycler.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM)
            recycler.setItemAlignmentOffset(0)
        }
        // -1 disables the percentage alignment, so only the pixel offset set above applies.
        recycler.setItemAlignmentOffsetPercent(-1f)
        // Only key-down events are handled; unhandled keys return false and reach the grid's
        // normal navigation.
        recycler.setOnKeyInterceptListener { keyEvent ->
            if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyInterceptListener false
            var handled = false
            when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> {
                    // Jumps up seven rows, clamped at 0, and wraps to the last row from the top.
                    // From row 3 this goes to 0; from row 0 of 50 it goes to 49.
                    val newPosition = if (recycler.selectedPosition == 0) gridAdapter.itemCount - 1 else
                        maxOf(recycler.selectedPosition - 7, 0)
                    recycler.selectedPosition = newPosition
                    handled = true
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
                    // Mirror of channel up: seven rows down, clamped at the last row, wrapping to
                    // 0 from the last row.
                    val newPosition = if (recycler.selectedPosition == gridAdapter.itemCount - 1) 0 else
                        minOf(recycler.selectedPosition + 7, gridAdapter.itemCount - 1)
                    recycler.selectedPosition = newPosition
                    handled = true
                }
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // Subtracting KEYCODE_0 turns the key code into its digit, e.g. KEYCODE_5
                    // becomes "5".
                    appendDigit((keyEvent.keyCode - KeyEvent.KEYCODE_0).toString())
                    handled = true
                }
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
                    appendDigit((keyEvent.keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString())
                    handled = true
                }
                KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_NUMPAD_DOT -> {
                    appendDigit(".")
                    handled = true
                }
            }
            handled
        }

        view.guide_filter?.setOnClickListener { _ ->
            val filters = channelGroups.map { it.name }

            DialogHelper.showSingleChoiceDialog(view.context, null, null, filters.toTypedArray(), filter) { index, _ ->
                val selected = channelGroups[index]
                // In kids-only mode both the label and the filter stay "Kids" whatever was chosen.
                view.guide_filter?.text = if (AppSettings.isKidsOnlyMode) "Kids" else selected.name
                filter = if (AppSettings.isKidsOnlyMode) "Kids" else selected.filterId
                gridAdapter.refreshRows()
                gridAdapter.notifyDataSetChanged()

                updateSelectedAiring()
                AppSettings.putString("guide.filter", filter)
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is created in onCreate and outlives the view; detaching it keeps the adapter
        // from holding the destroyed grid.
        guide_grid?.adapter = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registerInBus(this) calls in onResume, which run again on every resume.
        Bus.unregister(this)
    }

    override fun onResume() {
        logWithLevel("GuideFragment", "onResume")
        super.onResume()
        // view?.post runs the refresh on the UI thread and skips it when no view exists.
        Bus.observe<MinutelyTick>()
            .subscribe { _ ->
                view?.post { refreshGuide() }
            }.registerInBus(this)
        Bus.observe<GuideUpdateState>().subscribe { update ->
                view?.post { refreshGuide(update.refreshed) }
            }.registerInBus(this)
        // Forced, so rows are rebuilt on every resume even when the grid already has children.
        refreshGuide(forced = true)
        GuideProvider.refreshIfStale()
        reloadFilters()
        Bus.observe<DvrChannelChangedEvent>().subscribe { _ ->
            view?.post { reloadFilters(); refreshGuide() }
        }.registerInBus(this)
        Bus.observe<DVRServerSideSettingsRefreshed>().subscribe { _ ->
            view?.post { reloadFilters(); refreshGuide() }
        }.registerInBus(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        gridAdapter.refreshRows()
        gridAdapter.notifyDataSetChanged()
        reloadFilters()
        AppSettings.lastTab = "guide"
    }

    /**
     * Rebuilds rows and details when the grid is empty or forced is true. Otherwise it only marks
     * every item of each visible row as changed, so cells redraw against the new time without
     * reloading the rows. The timeline is always notified.
     */
    fun refreshGuide(forced: Boolean = false) {
        updateNowTime()
        timelineAdapter.notifyDataSetChanged()
        val view = view ?: return

        if (view.guide_grid.childCount == 0 || forced) {
            gridAdapter.refreshRows()
            gridAdapter.notifyDataSetChanged()

            updateSelectedAiring()
        } else {
            for (cell in view.guide_grid.children) {
                val adapter = cell.programs.adapter ?: continue
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
        }
    }

    fun updateNowTime() {
        // Integer division truncates, so with step S a time of 2.5·S becomes 2·S.
        alignedNowMillis = getNowMillis(true) / TimeoutDefaults.TIMEOUT_MILLIS * TimeoutDefaults.TIMEOUT_MILLIS
        lastSeconds = maxOf(lastSeconds, alignedNowMillis / 1000)
    }

    fun onCellFocused(cell: GuideCell) {
        val airing = cell.airing

        if (currentChannel == airing?.channel) {
            // Moving within the same channel makes lastSeconds follow the focused airing's start,
            // never earlier than now. A null airing yields now.
            lastSeconds = maxOf(airing?.time ?: 0, alignedNowMillis / 1000)
        }

        currentChannel = cell.channel
        selectedCell = cell

        showAiringDetails(airing)

        // If on first channel and first program, disable back press.
        if (ChannelsApp.isTv()) {
            // Back handling stays on unless focus is on both the first row and the first cell.
            backPressCallback.isEnabled = (guide_grid?.selectedPosition ?: 0) > 0 || cell.position > 0
        }

        if (airing != null && airing.source != "fake") {
            // Sync the DVR schedule up to past the end of this airing.
            val endEpoch = (airing.time + airing.duration + retentionSeconds) * 1000L
            GuideProvider.syncDvrSchedule(endEpoch)
        }
    }

    /**
     * TV only. A null airing clears the texts and hides the subtitle and season lines. The
     * subheader hides only when both of those are hidden.
     */
    fun showAiringDetails(airing: Airing?) {
        val view = this.view ?: return

        if (!ChannelsApp.isTv()) return

        view.selected_title.text = airing?.title

        val subtitle = view.selected_subtitle
        subtitle.text = airing?.episodeTitleOrFallback
        subtitle.visibility = if (airing?.episodeTitleOrFallback.isNullOrBlank()) View.GONE else View.VISIBLE

        view.selected_season_episode.apply {
            text = airing?.seasonEpisodeString
            visibility = if (airing?.seasonEpisodeString.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        view.selected_subheader.visibility =
            if (subtitle.visibility == View.GONE && view.selected_season_episode.visibility == View.GONE) View.GONE else View.VISIBLE

        view.selected_pills.labels = airing?.tags?.toList() ?: listOf()
        view.selected_description.text = airing?.getSummary()

        // Starts visible and centered for the placeholder; the listener hides it on failure or
        // switches to FIT_XY once the image arrives.
        view.selected_image.apply {
            visibility = View.VISIBLE
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        val request = ImageLoader.with(this)
            .load(airing?.fullImageURL)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.guide_image_placeholder)
        request.roundedCorners(6)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    view.selected_image?.apply {
                        visibility = View.GONE
                    }
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    view.selected_image.setImageResource(0)
                    view.selected_image.scaleType = ImageView.ScaleType.FIT_XY
                    // Returning false lets Glide still place the loaded drawable into the image
                    // view.
                    return false
                }
            })
            .into(view.selected_image)
    }

    /**
     * An out-of-range selected position, such as -1 before any selection, falls back to the first
     * row. It returns without changes when there are no rows or no current airing.
     */
    private fun updateSelectedAiring() {
        val rowCount = gridAdapter.getRowKeys().size
        val index = guide_grid.selectedPosition
        val channel = if (index < 0 || index >= rowCount) {
            gridAdapter.getRowKeys().firstOrNull() ?: return
        } else {
            gridAdapter.getRowKeys()[guide_grid.selectedPosition]
        }

        val airing = (GuideProvider.getEntry(channel)?.currentAiring() ?: return)
        showAiringDetails(airing)
    }

    /**
     * Reloads the channel filters, the filter label and the toolbar menu.
     */
    private fun reloadFilters() {
        channelGroups = GuideProvider.getFilterItems()
        // An unknown filter falls back to index 0, and an empty group list returns before anything
        // changes.
        val filterIndex = channelGroups.indexOfFirst { it.filterId == filter }.takeIf { it != -1 } ?: 0

        val currentFilter = channelGroups.getOrNull(filterIndex) ?: return

        view?.guide_filter?.text = currentFilter.name

        val initialFilter = filter

        // If filter changed, replace and refresh.
        filter = if (AppSettings.isKidsOnlyMode) "Kids" else currentFilter.filterId
        // Rows are rebuilt and the setting is saved only when the stored filter had to change.
        if (filter != initialFilter) {
            gridAdapter.refreshRows()
            gridAdapter.notifyDataSetChanged()

            updateSelectedAiring()
            AppSettings.putString("guide.filter", filter)
        }

        // Set menu.
        val selectedFilterName = channelGroups[filterIndex].name
        // The menu is empty in kids-only mode or when guide filters are turned off.
        val menuItems = if (AppSettings.isKidsOnlyMode || !AppSettings.isShowGuideFilters) listOf() else channelGroups.map { it.name }

        setupToolbar(selectedFilterName, false, menuCheckedTitle = selectedFilterName, menuItems = menuItems) { toolbar, menuItem ->
            toolbar.menu.children.forEach { it.isChecked = false }
            menuItem.isChecked = true
            toolbar.toolbar_title.text = menuItem.title
            // The clicked title is matched by name, falling back to "Favorites" when no group has
            // that name.
            filter = if (AppSettings.isKidsOnlyMode) "Kids" else (channelGroups.firstOrNull { it.name == menuItem.title }?.filterId ?: "Favorites")
            AppSettings.putString("guide.filter", filter)
            gridAdapter.refreshRows()
            gridAdapter.notifyDataSetChanged()
        }
    }

    /** On TV, 550px scaled from a 1920px-wide screen to the display width. */
    fun getGuideWidth(): Int {
        // Example: a 1280 px wide screen gives 1280 * 550 / 1920 = 366 after integer truncation.
        return if (ChannelsApp.isTv()) resources.displayMetrics.widthPixels * 550 / 1920 else 550
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PlayerActivity.requestCode) {
            refreshGuide()
            val selectedIndex = gridAdapter.getRowKeys().indexOf(AppSettings.currentChannel)
            if (selectedIndex > -1) {
                // Posted so the selection is applied on a later message, after the adapter change
                // made by refreshGuide; a channel not in the current rows is skipped.
                handler.post { guide_grid?.selectedPosition = selectedIndex }
            }
        }
    }
}
