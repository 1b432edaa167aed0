package com.lanrivik.android.ui

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.GroupUpdated
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus

/**
 * Base fragment for library screens that show a vertical list of rows.
 */
abstract class EnhancedLibraryFragment : ToolbarFragment() {

    /**
     * Snap helper whose snap target is the child that currently has focus.
     */
    class FocusedChildFinder : LinearSnapHelper() {

        /**
         * Picks the first child that has focus as the snap target; returns null when no child is
         * focused or there is no layout manager.
         */
        override fun findSnapView(layoutManager: RecyclerView.LayoutManager?) =
                layoutManager
                        ?.childViews?.firstOrNull { child ->
                            child.hasFocus()
                        }
    }

    private val rowIndexes = mutableMapOf<Int, Int>()

    private val focusFinder = FocusedChildFinder()

    private lateinit var rowsAdapter: HomeRowsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.library, container, false).apply {
                // On TV with the sidebar collapsed, only the left and right padding of the rows
                // list change; top and bottom keep their layout values.
                if (ChannelsApp.isTv() && isSideBarCollapsed()) {
                    val padding = resources.getDimensionPixelSize(R.dimen.library_no_sidebar_padding)
                    findViewById<FocusableRecyclerView>(ResourceIds.rows).run {
                        setPadding(padding, paddingTop, padding, paddingBottom)
                    }
                }
            }

    override fun onDestroyView() {
        focusFinder.attachToRecyclerView(null)
        // The list drops its adapter before super.onDestroyView() runs, while getView() can still return the view.
        view?.findViewById<FocusableRecyclerView>(ResourceIds.rows)?.adapter = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        RxBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        val rxBus = RxBus
        // The rebuild is posted to the view, so it runs later on that view's queue and is skipped
        // when getView() is null at event time.
        rxBus.bus
                .ofType(GroupUpdated::class.java)
                .subscribe { view?.post { rowsAdapter.buildRows() } }
                .also { subscription ->
                    subscription.registerInBus(this)
                }

        // Recording updates rebuild the rows the same way as group updates.
        rxBus.bus
                .ofType(RecordingUpdated::class.java)
                .subscribe { view?.post { rowsAdapter.buildRows() } }
                .also { subscription ->
                    subscription.registerInBus(this)
                }
    }

    override fun onStart() {
        super.onStart()
        // Rows are rebuilt on every onStart, then the list takes focus so its requestFocus override can
        // hand focus on to a child.
        rowsAdapter.buildRows()
        view?.findViewById<FocusableRecyclerView>(ResourceIds.rows)?.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val homeRows = view.findViewById<FocusableRecyclerView>(ResourceIds.rows)

        homeRows.layoutManager = object : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                // refocusChild acts only while the list itself holds focus, so this is a no-op
                // otherwise.
                view.findViewById<FocusableRecyclerView>(ResourceIds.rows).refocusChild()
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean) =
                    if (ChannelsApp.isTv()) {
                        // On TV, scrolling follows the distance from focusFinder instead of the
                        // default rectangle logic. A null distance returns false.
                        focusFinder.calculateDistanceToFinalSnap(parent.layoutManager!!, child)
                                ?.let { (dX, dY) ->
                                    // no distance on either axis means the child is already in place
                                    if (dX != 0 || dY != 0) {
                                        if (immediate) parent.scrollBy(dX, dY) else parent.smoothScrollBy(dX, dY)
                                        true
                                    } else
                                        false
                                } ?: false
                    } else
                        super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }

        // rowsAdapter is lateinit. onResume, onStart and onConfigurationChanged read it, so they must run
        // only after onViewCreated.
        rowsAdapter = createRowsAdapter()
        homeRows.adapter = rowsAdapter
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rowsAdapter.notifyDataSetChanged()
    }

    /**
     * Creates the adapter for the rows of this screen.
     */
    abstract fun createRowsAdapter(): HomeRowsAdapter

    /**
     * Gets the index for a row.
     */
    fun getIndexForRow(row: Int): Int = rowIndexes[row] ?: -1

    /**
     * Records the index for a row.
     */
    fun setIndexForRow(row: Int, index: Int) {
        // A later call for the same row replaces the index. getIndexForRow returns -1 for a row
        // never set.
        rowIndexes[row] = index
    }
}
