/*
 * Shows the source settings screen: a list of tuner cards backed by lineupAdapter, plus two
 * string-list options for lineup sorting and duplicate stacking. Tuners can be reordered by
 * dragging through touchHelper, or with the D-pad through the list's layout manager while a card
 * is reordering. Both paths swap two device IDs and store the result in AppSettings.tunerOrder.
 * The first device sits at row 1, so each path subtracts one from the adapter position to get the
 * device index. startReordering and stopReordering flip the reordering flag and rebind the list.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.SettingsItemBinder.StringListOption
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.log
import com.lanrivik.app.R
import java.util.Collections

class TunerSettingsFragment : SidebarEntryFragment("Manage Sources") {
    val lineupAdapter = SettingsSectionAdapter(this)
    val sourceAdapter = DeviceSettingsAdapter(this)
    val settingsItems = listOf(
        StringListOption(
            "Lineup Order",
            "Choose how to sort your channels in the guide.",
            arrayOf("Default", "Channel Number", "Channel Name"),
            valueText = { AppSettings.getLineupOrderLabel() },
            settingKey = "general.channelsort",
            onChange = { v -> AppSettings.setLineupOrderLabel(v) }
        ),
        StringListOption(
            "Stack Duplicates",
            "Choose how to stack duplicate channels from different sources.",
            arrayOf("By Channel Number", "By Guide Data"),
            valueText = { AppSettings.getLineupMergeModeLabel() },
            settingKey = "lineup.merge_mode",
            onChange = { v -> AppSettings.setLineupMergeModeLabel(v) }
        )
    )

    /**
     * Only vertical drags are allowed, and with long-press dragging and swiping both off, no
     * gesture starts a drag by itself.
     */
    val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPos = viewHolder.adapterPosition
            val toPos = target.adapterPosition

            // Moves only between two tuner rows; returning false for any other row leaves the list
            // unchanged.
            if (viewHolder is SettingsSectionAdapter.TunerViewHolder && target is SettingsSectionAdapter.TunerViewHolder) {
                lineupAdapter.notifyItemMoved(fromPos, toPos)

                val sorted = HdhrDiscovery.sortedDevices
                val ids = mutableListOf<String>()

                for (d in sorted) {
                    ids.add(d.deviceID)
                }

                // Row 1 holds the first device, so positions shift down by one: dragging from 2 to
                // 3 swaps ids[1] and ids[2] in the order sortedDevices gives at that moment.
                Collections.swap(ids, fromPos - 1, toPos - 1)
                AppSettings.tunerOrder = ids.toTypedArray()

                return true
            }

            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The divider draws settings_spacer between rows.
        val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

        divider.setDrawable(resources.getDrawable(R.drawable.settings_spacer))

        val sv = LayoutInflater.from(activity).inflate(R.layout.tuner_settings, container, false)

        sv.findViewById<TunerListView>(ResourceIds.tunerList).also {
            it.adapter = lineupAdapter

            it.addItemDecoration(divider)
        }

        sv.findViewById<TunerListView>(ResourceIds.tunerList).also {
            it.layoutManager = object : LinearLayoutManager(activity, RecyclerView.VERTICAL, false) {
                override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
                    // Focus never leaves the list to the right; the focused view keeps it.
                    if (direction == View.FOCUS_RIGHT) {
                        return focused
                    }

                    (focused as? TunerCardView)?.let {
                        if (it.isReordering) {
                            val oldPos = getPosition(focused)
                            val newPos = when (direction) {
                                // Up stops at row 1 and down stops at row devices.size: with 3
                                // devices, moving down from 3 or up from 1 leaves the card in
                                // place.
                                View.FOCUS_UP -> if (oldPos > 1) oldPos - 1 else oldPos
                                View.FOCUS_DOWN -> if (oldPos < HdhrDiscovery.devices.size) oldPos + 1 else oldPos

                                else -> oldPos
                            }

                            if (oldPos != newPos) {
                                lineupAdapter.notifyItemMoved(oldPos, newPos)

                                val sorted = HdhrDiscovery.sortedDevices
                                val ids = mutableListOf<String>()

                                for (d in sorted) {
                                    ids.add(d.deviceID)
                                }

                                // Uses the same one-row offset as onMove: moving from 3 up to 2
                                // swaps ids[2] and ids[1].
                                Collections.swap(ids, oldPos - 1, newPos - 1)
                                AppSettings.tunerOrder = ids.toTypedArray()
                            }

                            // The reordering card keeps focus after every key press, whether it
                            // moved or not.
                            return focused
                        }
                    }

                    // Up never passes row 1, and down stops at itemCount - 1, so focus stays inside the
                    // list.
                    if (direction == View.FOCUS_UP) {
                        if (getPosition(focused) == 1) {
                            return focused
                        }
                    } else if (direction == View.FOCUS_DOWN) {
                        if (getPosition(focused) == itemCount - 1) {
                            return focused
                        }
                    }

                    return super.onInterceptFocusSearch(focused, direction)
                }

                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)

                    // On TV, the list requests focus each time a layout completes, so the D-pad starts inside
                    // it.
                    if (ChannelsApp.isTv) {
                        sv.findViewById<TunerListView>(ResourceIds.tunerList).requestFocus()
                    }
                }
            }
        }

        // Attached to the same list, so drags started on its rows run through the callback above.
        touchHelper.attachToRecyclerView(sv.findViewById<TunerListView>(ResourceIds.tunerList))

        return sv
    }

    override fun onResume() {
        log("TunerSettingsFragment", "onResume")

        super.onResume()

        setupToolbar("Manage Sources", true)
    }

    /**
     * A read-only view of the flag that startReordering and stopReordering set.
     */
    val isReordering
        get() = reordering

    private var reordering = false

    /**
     * The flag is set before lineupAdapter.notifyDataSetChanged() runs, so anything it reads sees the new state.
     */
    fun startReordering() {
        reordering = true

        lineupAdapter.notifyDataSetChanged()
    }

    fun stopReordering() {
        reordering = false

        // Devices are reloaded before the rebind, so the rebound rows use the reloaded device
        // list.
        lineupAdapter.reloadDevices()
        lineupAdapter.notifyDataSetChanged()
    }
}
