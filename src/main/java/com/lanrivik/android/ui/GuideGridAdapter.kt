/*
 * Feeds the guide's vertical list of channel rows, each holding its own horizontal list of program
 * cells driven by a GuideRowAdapter. refreshRows sets the row order by storing the channel numbers
 * of the filtered entries, and binding looks each number up again through GuideProvider. Sideways
 * scrolling in any row is copied onto the timeline and the other visible rows. Each bind also
 * lines up a fresh adapter with the timeline's offset, so all rows stay scrolled together. Flags
 * on the fragment (isTimelineFocused, isCellSelected, selectedRow) tie this scrolling to the focus
 * moves made by GuideGridView.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.retentionSeconds
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.logEvent
import com.lanrivik.android.util.parseDoubleOrNull
import com.lanrivik.app.R
import org.jetbrains.anko.dip

class GuideGridAdapter(private val fragment: GuideFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var rowKeys: List<String> = emptyList()
    /**
     * One pool of program cell views shared by every row's inner list, attached in
     * onCreateViewHolder, so cells scrolled out of one row can be reused by another.
     */
    private val sharedPool = RecyclerView.RecycledViewPool()

    init {
        // Stable ids let the outer list keep row views matched to channels; the ids come from
        // getItemId.
        setHasStableIds(true)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolder)?.apply {
            // Stops any pending logo load and detaches the inner adapter, so a recycled row keeps
            // neither the old logo nor the old entry; bind sets both again.
            ImageLoader.with(fragment).clear(row.findViewById<ImageView>(R.id.icon))
            row.findViewById<RecyclerView>(R.id.programs).adapter = null
        }

        super.onViewRecycled(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val row = inflater.inflate(R.layout.guide_row, parent, false) as GuideRow

        row.findViewById<RecyclerView>(R.id.programs).setRecycledViewPool(sharedPool)

        return ViewHolder(row, fragment)
    }

    override fun getItemCount(): Int = rowKeys.size

    override fun getItemId(position: Int): Long {
        // The channel number is parsed as a decimal and scaled by 10000, keeping up to four
        // decimal digits in a whole id, for example "12.5" gives 125000; a key that does not parse
        // gets NO_ID.
        return rowKeys[position].parseDoubleOrNull()?.times(10000)?.toLong() ?: RecyclerView.NO_ID
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = viewHolder as? ViewHolder ?: return
        val channelNumber = rowKeys[position]
        // If the provider no longer has an entry for this number, the holder is returned without
        // being bound.
        val entry = GuideProvider.getEntry(channelNumber) ?: return
        viewHolder.bind(entry)
    }

    class ViewHolder(val row: GuideRow, val fragment: GuideFragment) : RecyclerView.ViewHolder(row) {
        init {
            val context = row.context

            // With no view cache here and prefetch turned off below, off-screen cells go straight
            // back to the shared pool instead of being held by each row.
            row.findViewById<RecyclerView>(R.id.programs).setItemViewCacheSize(0)
            row.findViewById<RecyclerView>(R.id.programs).layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    // After each layout pass of this row, every visible cell recomputes its text
                    // padding for its new position.
                    row.findViewById<RecyclerView>(R.id.programs).children.forEach { child ->
                        if (child is GuideCell) {
                            child.updateTextPadding()
                        }
                    }
                }

                override fun onRequestChildFocus(parent: RecyclerView, state: RecyclerView.State, child: View, focused: View?): Boolean {
                    // GuideGridView sets isCellSelected when it picks the cell airing now in a
                    // neighbouring row; returning true consumes the flag and reports the scroll as
                    // handled, so the row keeps its position instead of jumping to that cell.
                    return if (fragment.isCellSelected) {
                        fragment.isCellSelected = false // skip scrolling to the newly focused cell
                        true
                    } else {
                        super.onRequestChildFocus(parent, state, child, focused)
                    }
                }

                // A row can only scroll sideways while the vertical guide grid is idle, so rows do
                // not move while the grid itself is scrolling.
                override fun canScrollHorizontally(): Boolean = fragment.view!!.findViewById<GuideGridView>(R.id.guide_grid).scrollState == RecyclerView.SCROLL_STATE_IDLE
            }.apply {
                isItemPrefetchEnabled = false
            }

            val timeline = fragment.view!!.findViewById<RecyclerView>(R.id.timeline)
            val grid = fragment.view!!.findViewById<GuideGridView>(R.id.guide_grid)

            row.findViewById<RecyclerView>(R.id.programs).clearOnScrollListeners()
            row.findViewById<RecyclerView>(R.id.programs).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dx == 0) {
                        return
                    }

                    // isTimelineFocused is a guard: the scrollBy calls below fire onScrolled on
                    // the other rows, and while it is true those calls return at once instead of
                    // passing the same dx on again.
                    if (fragment.isTimelineFocused) {
                        return
                    }

                    // keep the timeline and the other rows in step with this row
                    fragment.isTimelineFocused = true

                    timeline.scrollBy(dx, 0)
                    // Only rows currently laid out in the grid are moved; rows bound later catch
                    // up through the timeline offset read in bind.
                    grid.children.filter { it != row }.forEach { child ->
                        child.findViewById<RecyclerView>(R.id.programs).scrollBy(dx, 0)
                    }
                    fragment.isTimelineFocused = false
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Padding is refreshed for every visible cell in every row, since all rows
                    // were scrolled together.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        grid.children.forEach { row ->
                            row.findViewById<RecyclerView>(R.id.programs).children.forEach { program ->
                                if (program is GuideCell) {
                                    program.updateTextPadding()
                                }

                                // When scrolling stops in the row the fragment marked in
                                // selectedRow, the mark is cleared on the first cell visited and
                                // focus goes to the row's first laid-out cell; posting delays that
                                // until after the current layout pass.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE && fragment.selectedRow == row) {
                                    fragment.selectedRow = null
                                    row.findViewById<RecyclerView>(R.id.programs).post {
                                        row.findViewById<RecyclerView>(R.id.programs)?.getChildAt(0)?.requestFocus()
                                    }
                                }
                            }
                        }
                    }

                    // Phones and tablets only. The time tag on the first visible timeline cell is
                    // combined with retentionSeconds, which is scaled by 1000 first.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !ChannelsApp.isTv()) {
                        val billboardTime = timeline.getChildAt(0)?.getTag(R.id.guide_time_cell_time) as? Long
                        if (billboardTime != null) {
                            // The tag is only used when it is a Long; for example a tag of 1000000
                            // with retentionSeconds of 60 sends 1060000.
                            GuideProvider.syncDvrSchedule(billboardTime + retentionSeconds * 1000L)
                        }
                    }
                }
            })
        }

        fun bind(data: GuideEntry) {
            // Each bind gets a new GuideRowAdapter, which ties the inner list to this entry and to
            // this row view.
            row.findViewById<RecyclerView>(R.id.programs).adapter = GuideRowAdapter(data, fragment, row)

            val programs = row.findViewById<RecyclerView>(R.id.programs)
            // The inner list goes back to its first program, shifted left by the timeline's
            // current horizontal offset (an offset of 300 px places item 0 at -300), so a newly
            // bound row is scrolled as far as the timeline.
            val scrollOffset = fragment.view!!.findViewById<RecyclerView>(R.id.timeline).computeHorizontalScrollOffset()
            (programs.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -scrollOffset)

            row.findViewById<TextView>(R.id.text).text = data.channel.name
            row.findViewById<TextView>(R.id.channel_number).text = data.channel.number

            val logoUrl = data.channel.imageURL
            // With a logo the name text is hidden. Without one, the icon becomes INVISIBLE rather
            // than GONE so it still takes up its space, and clearing it keeps a recycled row from
            // showing another channel's logo.
            if (logoUrl != null) {
                row.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
                row.findViewById<TextView>(R.id.text).visibility = View.GONE
                ImageLoader.with(fragment).load(logoUrl).into(row.findViewById<ImageView>(R.id.icon))
            } else {
                ImageLoader.with(fragment).clear(row.findViewById<ImageView>(R.id.icon))
                row.findViewById<ImageView>(R.id.icon).visibility = View.INVISIBLE
                row.findViewById<TextView>(R.id.text).visibility = View.VISIBLE
            }

            // Text colours and the cell background are set again on every bind, so a recycled row
            // does not keep styling from its last channel.
            val color = row.resources.getColor(R.color.extra_light_purple)
            row.findViewById<TextView>(R.id.text).setTextColor(color)
            row.findViewById<TextView>(R.id.channel_number).setTextColor(color)
            row.findViewById<ConstraintLayout>(R.id.channel_cell).setBackgroundResource(R.drawable.guide_channel_cell_bg)

            // On TV no click listener is set; on other devices a tap on the row starts playback of
            // the channel's current airing.
            if (ChannelsApp.isTv()) {
                return
            }

            row.setOnClickListener {
                logEvent("Play Channel", "Source" to "Guide Channel Cell")
                // The player is started through the fragment, so the fragment receives the
                // activity result for this request code.
                PlayerActivity.launch(fragment.context!!, data.channel.number, data.currentAiring(), fragment.filter) { intent, requestCode ->
                    fragment.startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    fun getRowKeys(): List<String> = rowKeys

    /**
     * Rebuilds the row order from the entries that match the fragment's filter, then shows or
     * hides the timeline, the empty-state panel and the filter control to suit.
     */
    fun refreshRows() {
        val entries = GuideProvider.getFilteredEntries(fragment.filter)
        rowKeys = entries.map { it.channel.number }

        fragment.view?.findViewById<View>(R.id.timeline)!!.visibility = if (rowKeys.isEmpty()) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        if (rowKeys.isEmpty()) {
            fragment.view!!.findViewById<View>(R.id.empty).visibility = View.VISIBLE

            // The first true case wins, so device checks come before filter checks: if devices are
            // found but all are disabled, the message is "No HDHomeRun Enabled" whatever the
            // filter. needsHdhr is true for the first three cases and hides the filter control
            // below.
            val (title, msg, needsHdhr) = when (true) {
                HdhrDiscovery.devices.isEmpty() -> Triple("No HDHomeRun Detected", "Check the Settings tab to add your HDHomeRun.", true)
                HdhrDiscovery.devices.values.all { it.getDisabled() } -> Triple("No HDHomeRun Enabled", "Visit the Settings tab to enable one or more HDHomeRun.", true)
                fragment.filter == "All" -> Triple("No Channels", "Scan for channels on the Settings tab.", true)
                fragment.filter == "Favorites" -> Triple("No Favorite Channels", "Mark some channels as favorites by click them on the Settings tab.", false)
                else -> Triple("No ${fragment.filter}", "No channels are currently playing anything in this category. Try another one.", false)
            }

            fragment.view?.findViewById<TextView>(R.id.guide_filter)?.visibility = if (needsHdhr) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            if (ChannelsApp.isTv()) {
                val padding = fragment.requireActivity().dip(28)
                // In dp converted to pixels: 0 or 140 for the top, and 242 or 0 for paddingBottom,
                // chosen by needsHdhr.
                val paddingTop = if (needsHdhr) {
                    0
                } else {
                    fragment.requireActivity().dip(140)
                }

                val paddingBottom = if (needsHdhr) {
                    fragment.requireActivity().dip(242)
                } else {
                    0
                }

                fragment.view!!.findViewById<View>(R.id.empty).setPadding(padding, paddingTop, paddingBottom, 0)
            }

            fragment.view!!.findViewById<TextView>(R.id.title).text = title
            fragment.view!!.findViewById<TextView>(R.id.message).text = msg
        } else {
            fragment.view!!.findViewById<View>(R.id.empty).visibility = View.GONE

            // When there are rows, the filter control shows unless kids-only mode is on or guide
            // filters are turned off in settings.
            fragment.view?.findViewById<TextView>(R.id.guide_filter)?.visibility = if (AppSettings.isKidsOnlyMode || !AppSettings.isShowGuideFilters) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
