/*
 * Lists the user's passes (recording rules) and lets them be reordered by dragging while the
 * toolbar is in edit mode. Pressing Done sends the new order to the server as rule priorities.
 * While resumed, the fragment listens for RuleUpdated events and reloads the list on its handler.
 * Reloads are skipped during edit mode so that server data can't overwrite an unsaved order.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.RuleUpdated
import com.lanrivik.android.util.logDebug
import com.lanrivik.app.R
import java.util.Collections

class PassesFragment: ToolbarFragment() {
    private val tag = "PassesFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.player_settings, container, false)

        view.findViewById<SettingsListView>(ResourceIds.settings_list).let {
            // adapter and touchHelper are declared lower down, but property initializers run when
            // the fragment is constructed, so both are ready here.
            it.adapter = adapter
            it.initialFocusIndex = 1

            // TV uses aligned focus scrolling with no drag; touch devices scroll per item and get
            // the drag helper.
            if (ChannelsApp.isTv) {
                it.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED

            } else {
                it.focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ITEM
                it.itemAlignmentOffset = 0

                touchHelper.attachToRecyclerView(view.findViewById<SettingsListView>(ResourceIds.settings_list))
            }
        }

        return view
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the subscription made in onResume, so repeated resumes don't pile up
        // handlers.
        Bus.unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        Bus.unregister(this)
    }

    private val adapter = PassesAdapter(this)
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     */
    private val handler = Handler()

    override fun onResume() {
        logDebug(tag, "onResume")
        super.onResume()

        adapter.reload()

        Bus.observe<RuleUpdated>()
                .subscribe { onRuleUpdated(it) }
                .registerInBus(this)

        setupToolbar()
    }

    private fun setupToolbar() {
        setupToolbar(
                title = "Your Passes",
                backButton = true,
                menu = R.menu.passes_menu,
                menuBlacklist = listOf(if (adapter.editMode) { R.id.passes_edit } else { R.id.passes_done })) { _, menuItem ->

            when (menuItem.itemId) {
                R.id.passes_done -> {
                    adapter.editMode = false

                    if (adapter.hasChanges) {
                        // The flag is cleared before the request, and the rule IDs are sent in
                        // their current list order; rows redraw only when the server call calls
                        // back.
                        adapter.hasChanges = false

                        DvrDiscovery.server!!.updateRulePriorities(adapter.rules.map { it.ID }) {
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        adapter.notifyDataSetChanged()
                    }
                }
                R.id.passes_edit -> {
                    adapter.editMode = true

                    adapter.notifyDataSetChanged()
                }
            }

            // Rebuilds the toolbar so the menu blacklist matches the new edit mode.
            setupToolbar()
        }
    }

    /**
     * Only vertical drags are allowed; swipe and long-press drag are both turned off.
     */
    val touchHelper = ItemTouchHelper(object: ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun isLongPressDragEnabled() = false
        override fun isItemViewSwipeEnabled() = false

        override fun onMove(recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {

            val l1 = viewHolder.adapterPosition
            val l2 = target.adapterPosition

            // Moves the rule by adjacent swaps so the others keep their order, e.g. moving index 1
            // to 3 in [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B].
            if (l1 < l2) {
                var i = l1
                while (i < l2) {
                    Collections.swap(adapter.rules, i, i + 1)
                    i++
                }
            } else {
                var i = l1
                while (i > l2) {
                    Collections.swap(adapter.rules, i, i - 1)
                    i--
                }
            }

            adapter.notifyItemMoved(l1, l2)
            // Marks the order as dirty so that Done sends the priorities.
            adapter.hasChanges = true

            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}
    })

    private fun onRuleUpdated(event: RuleUpdated) {
        // Posting runs the refresh on the handler's looper instead of on the thread that delivers
        // the event.
        handler.post { refreshIfNeeded() }
    }

    private fun refreshIfNeeded() {
        // In edit mode a reload would discard the local, unsaved drag order.
        if (!adapter.editMode) {
            adapter.reload()
        }
    }
}
