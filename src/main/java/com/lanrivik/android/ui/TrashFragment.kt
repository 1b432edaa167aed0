/*
 * Shows the server's deleted recordings through TrashAdapter and offers a toolbar action to empty
 * the trash. On each resume it asks the discovered server to fetch deleted recordings, then
 * reloads the adapter and rebuilds the toolbar, so the empty action appears only when items exist.
 * Emptying asks for confirmation and, once the server finishes, reloads and rebuilds the toolbar
 * the same way. When DvrDiscovery.server is null, neither the fetch nor the empty request runs.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.HorizontalGridView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.logDebug
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.app.R
import kotlinx.android.synthetic.main.player_settings.view.*

class TrashFragment: ToolbarFragment(
    "\uf1f8",
    "Trash"
) {
    private val TAG = "TrashFragment"

    // Created once per fragment and reattached to each new view in onCreateView, so loaded
    // contents outlive view recreation.
    private val adapter = TrashAdapter(this)

    // menuBlacklist holds R.id.trash_empty only while the adapter has no items. This is rerun after every
    // reload so it tracks the current contents.
    private fun showMenu() {
        setupToolbar(
            "Trash",
            true,
            R.menu.trash,
            menuBlacklist = if (adapter.isEmpty) { listOf(
                R.id.trash_empty
            ) } else {
                emptyList() },
            menuItemClick = { _, item ->
                when (item.itemId) {
                    R.id.trash_empty -> confirmEmptyTrash()
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.player_settings, container, false)

        v.settings.adapter = adapter
        v.settings.initialFocusIndex = 1

        // On TV, focus scrolling aligns the focused row to the grid's alignment point. Elsewhere,
        // the grid scrolls only enough to show the focused item, with no alignment offset.
        if (ChannelsApp.isTv()) {
            v.settings.focusScrollStrategy = HorizontalGridView.FOCUS_SCROLL_ALIGNED
        } else {
            v.settings.focusScrollStrategy = HorizontalGridView.FOCUS_SCROLL_ITEM
            v.settings.itemAlignmentOffset = 0
        }

        return v
    }

    override fun onResume() {
        logDebug(TAG, "onResume")
        super.onResume()

        DvrDiscovery.server?.fetchDeletedRecordings {
            adapter.loadRecordings()
            showMenu()
        }

        // Builds the toolbar right away from the current adapter contents. The fetch callback
        // above rebuilds it once fresh data arrives.
        showMenu()
    }

    override fun onPause() {
        super.onPause()

        adapter.loadRecordings()
    }

    fun confirmEmptyTrash() {
        val ctx = requireContext()
        val msg = "Everything in the trash will be permanently deleted. Are you sure you want to permanently delete these items?"
        // The callback matches the chosen label string, so the option text and the "Empty Trash"
        // branch must stay identical. Any other choice, including Cancel, does nothing.
        showSingleChoiceDialog(ctx, "Empty Trash", msg, arrayOf("Empty Trash", "Cancel"), destructiveIndex = 0) { _, option ->
            when (option) {
                "Empty Trash" -> {
                    DvrDiscovery.server?.emptyTrash {
                        adapter.loadRecordings()
                        showMenu()
                    }
                }

                else -> {}
            }
        }
    }
}
