/*
 * Shows the library screen as a vertical list of rows supplied by a HomeRowsAdapter, and rebuilds
 * those rows whenever DVR or kids-section events arrive on RxBus between onStart and onStop.
 * onViewCreated gives the list a layout manager that, on TV, keeps the focused row centred by
 * asking FocusSnapHelper for the scroll distance to it. The adapter lives as long as the fragment
 * while the view does not, so onDestroyView detaches it and the snap helper first.
 */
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
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.android.dvr.GroupUpdated
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.dvr.UpNextRefreshed
import com.lanrivik.android.util.AppSettings
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.RxBusUtil

class LibraryFragment(
    private var sidebarIcon: String? = MediaCategory.LIBRARY.icon,
    private var sidebarTitle: String? = "Library"
) : ToolbarFragment(sidebarIcon, sidebarTitle) {
    private val TAG = "LibraryFragment"

    override val title2: String? get() = sidebarTitle
    override val subtitle: String? get() = sidebarIcon

    /**
     * Built once at construction from title2 and subtitle, so each new view of this fragment
     * reuses the same adapter.
     */
    private var adapter = HomeRowsAdapter(this, title2, subtitle)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.library, container, false)
    }

    // snaps to the child that currently holds focus
    class FocusSnapHelper : LinearSnapHelper() {
        /**
         * hasFocus is true when the child or any of its descendants holds focus; if none does,
         * null is returned and there is no snap target.
         */
        override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
            return layoutManager?.childViews?.firstOrNull { it.hasFocus() }
        }
    }

    override fun onDestroyView() {
        // Releases the destroyed RecyclerView from the snap helper and from the adapter, both of
        // which outlive the view.
        snapHelper.attachToRecyclerView(null)
        view?.findViewById<FocusableRecyclerView>(ResourceIds.libraryRecyclerView)?.adapter = null
        super.onDestroyView()
    }

    fun loadLibrary() {
        // The callback ignores the result; rows change only through the initial buildRows and the
        // bus events subscribed in onStart.
        DvrDiscovery.server?.fetchStatus { }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the subscriptions tracked against this fragment in onStart, which registers
        // them again on every start.
        RxBus.unregister(this)
    }

    override fun onStart() {
        super.onStart()
        AppSettings.lastTab = "dvr_library"
        // Builds the rows once from current data, because the subscriptions below only react to
        // later changes.
        adapter.buildRows()

        RxBusUtil.track(RxBus.bus.ofType(UpNextRefreshed::class.java).subscribe {
            // Posting runs the rebuild on the view's UI thread queue; when the view is already
            // gone, the ?. skips it.
            view?.post { adapter.buildRows() }
        }, this)

        loadLibrary()
        RxBusUtil.track(RxBus.bus.ofType(GroupUpdated::class.java).subscribe {
            view?.post { adapter.buildRows() }
        }, this)
        RxBusUtil.track(RxBus.bus.ofType(RecordingUpdated::class.java).subscribe {
            view?.post { adapter.buildRows() }
        }, this)

        RxBusUtil.track(RxBus.bus.ofType(DVRRefreshed::class.java).subscribe {
            view?.post {
                adapter.buildRows()
            }
        }, this)
        RxBusUtil.track(RxBus.bus.ofType(KidsSectionChanged::class.java).subscribe {
            view?.post {
                adapter.buildRows()
            }
        }, this)
        setupToolbar("Library")
    }

    private val snapHelper = FocusSnapHelper()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FocusableRecyclerView>(ResourceIds.libraryRecyclerView).apply {
            setLayoutManager(object : LinearLayoutManager(this@LibraryFragment.context, RecyclerView.VERTICAL, false) {
                // After every completed layout pass, such as one following buildRows, asks the
                // list to refocus its child.
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    view.findViewById<FocusableRecyclerView>(ResourceIds.libraryRecyclerView).refocusChild()
                }

                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView,
                    child: View,
                    rect: Rect,
                    immediate: Boolean,
                    childHasFocus: Boolean
                ): Boolean {
                    return if (!ChannelsApp.isTv()) {
                        super.requestChildRectangleOnScreen(
                            parent,
                            child,
                            rect,
                            immediate,
                            childHasFocus
                        )
                    } else {
                        // On TV, the snap helper measures how far the list must scroll to centre
                        // this child; a null result leaves the request unhandled.
                        val snapDistance =
                            snapHelper.calculateDistanceToFinalSnap(parent.layoutManager!!, child)
                                ?: return false

                        // For example, a distance of (0, 120) scrolls down 120 pixels and returns
                        // true, while (0, 0) means the child is already centred, so nothing
                        // scrolls and false is returned.
                        if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                            if (immediate)
                                parent.scrollBy(snapDistance[0], snapDistance[1])
                            else
                                parent.smoothScrollBy(snapDistance[0], snapDistance[1])
                            return true
                        }
                        return false
                    }
                }
            })
            this.adapter = this@LibraryFragment.adapter
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forces every row to be rebound after the configuration change.
        this.adapter.notifyDataSetChanged()
    }

}
