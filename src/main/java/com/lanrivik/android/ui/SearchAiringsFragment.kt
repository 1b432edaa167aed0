/*
 * Shows one search group's title, image and airings grid, then fills in its summary and a pass
 * button once details arrive from the DVR server. onCreate must read the "group" argument before
 * onCreateView or onStart use it. Each onStart fetches a SearchGroupInfo into groupInfo, which
 * bindViews, the adapter refresh, the rule-update handler and the button click all read. The RxBus
 * subscription made in onStart is tracked against this fragment and released again in onStop and
 * onDestroyView.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.leanback.widget.VerticalGridView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.RuleUpdated
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.dvr.SearchGroupInfo
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.StickyHeaderDecoration
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.withArguments

class SearchAiringsFragment : ToolbarFragment() {
    /**
     * Set in onCreate from the "group" parcelable argument; onCreateView and onStart read it, so
     * it must be set before either runs.
     */
    lateinit var group: SearchGroup
    /**
     * Stays null until a fetch returns a non-null result; until then bindViews and the rule-update
     * handler return early.
     */
    var groupInfo: SearchGroupInfo? = null

    private val adapter = AiringListAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(com.lanrivik.app.R.layout.search_airings, container, false)

        view.find<TextView>(ResourceIds.group_title).text = group.Name
        view.find<TextView>(ResourceIds.group_name).text = group.Name

        var requestBuilder = ImageLoader.with(this).load(group.Image)
        requestBuilder = requestBuilder.roundedCorners(8)
        requestBuilder.into(view.find<ImageView>(ResourceIds.group_image))

        view.find<VerticalGridView>(ResourceIds.airings_grid).adapter = adapter
        // The sticky header decoration is given the same adapter as the grid, so headers follow
        // the list's own data.
        view.find<VerticalGridView>(ResourceIds.airings_grid).addItemDecoration(StickyHeaderDecoration(adapter))
        if (ChannelsApp.isTv) {
            view.find<VerticalGridView>(ResourceIds.airings_grid).focusScrollStrategy = VerticalGridView.FOCUS_SCROLL_ALIGNED
            // Scales a 200 px offset for a 1080 px tall screen to the real height: at 720 px, 720
            // * 200 / 1080 = 133 with integer division.
            view.find<VerticalGridView>(ResourceIds.airings_grid).itemAlignmentOffset = resources.displayMetrics.heightPixels * 200 / 1080
            // In leanback, -1 disables the percent alignment, so only the fixed pixel offset
            // places the focused row.
            view.find<VerticalGridView>(ResourceIds.airings_grid).itemAlignmentOffsetPercent = -1.0f
        } else {
            view.find<VerticalGridView>(ResourceIds.airings_grid).focusScrollStrategy = VerticalGridView.FOCUS_SCROLL_ITEM
            view.find<VerticalGridView>(ResourceIds.airings_grid).itemAlignmentOffset = 0
            view.find<TextView>(ResourceIds.group_summary).maxLines = 2
        }

        // Pressing up near the top of the list moves focus to the pass button
        view.find<VerticalGridView>(ResourceIds.airings_grid).setOnKeyInterceptListener { event ->
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Positions 0 and 1 count as near the top; returning true consumes the
                            // key so the grid does not also move.
                            if (view.find<VerticalGridView>(ResourceIds.airings_grid).selectedPosition <= 1) {
                                view.find<Button>(ResourceIds.button_pass).requestFocus()
                                return@setOnKeyInterceptListener true
                            }
                        }
                    }
                }
            }
            // Any other key or action is left to the grid's normal handling.
            false
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases whatever was tracked against this fragment in onStart.
        lib.rxbus.core.RxBus.unregister(this)
    }

    override fun onStop() {
        super.onStop()

        // onStart registers a new subscription on every start, so stopping must release it to keep
        // handlers from piling up.
        lib.rxbus.core.RxBus.unregister(this)
    }

    override fun onStart() {
        super.onStart()

        // With no server nothing is fetched and bindViews is never called; the lambda's group is
        // the fetched info, not the fragment's field.
        DvrDiscovery.server?.fetchSearchGroupInfo(group.ID) { group ->
            if (group == null) {
                return@fetchSearchGroupInfo
            }

            this.groupInfo = group

            bindViews()
            // Runs only after groupInfo is set, so the adapter refreshes from the newly fetched
            // info.
            adapter.updateAirings()
        }

        val subscription = lib.rxbus.core.RxBus.bus.ofType(RuleUpdated::class.java)
                .subscribe { event: RuleUpdated ->
                    val exising = groupInfo?.rules?.firstOrNull()
                    // exising is read before this branch, so a deletion event clears rules but
                    // cannot also adopt a new rule in the same event.
                    if (exising != null && event.id == exising.ID && event.isDeleted) {
                        groupInfo?.rules = arrayOf()

                        // Posting to the view runs the label change from the view's message queue;
                        // if the view is gone nothing is posted.
                        this.view?.post {
                            view?.find<Button>(ResourceIds.button_pass)?.text = "Create ${groupInfo?.passType}"
                        }
                    }

                    val info = this.groupInfo ?: return@subscribe

                    // Events for rules missing from the server's rule map are ignored.
                    val rule = DvrDiscovery.server!!.rules[event.id] ?: return@subscribe

                    // Adopts a rule only when none is held and its seriesId or teamTag equals the
                    // group ID, e.g. a newly created pass for this series turns the label to
                    // Manage.
                    if (exising == null && (rule.seriesId == group.ID || rule.teamTag == group.ID)) {
                        info.rules = arrayOf(rule)

                        this.view?.post {
                            view?.find<Button>(ResourceIds.button_pass)?.text = "Manage ${info.passType}"
                        }
                    }
                }
        // Tracks the subscription with this fragment as key, the same key unregister(this) later
        // releases.
        lib.rxbus.core.RxBusUtil.track(subscription, this)

        setupToolbar(group.Name, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "group" argument makes the !! throw a NullPointerException here.
        group = arguments?.getParcelable("group")!!
    }

    /**
     * Needs both a view and fetched info; if either is missing the call does nothing.
     */
    private fun bindViews() {
        val v = view ?: return
        val info = this.groupInfo ?: return

        // Swaps the loading views for the content views once info is present.
        v.find<Group>(ResourceIds.loading_group).visibility = View.GONE
        v.find<Group>(ResourceIds.content_group).visibility = View.VISIBLE

        v.find<TextView>(ResourceIds.group_summary).text = info.group?.Summary

        v.find<Button>(ResourceIds.button_pass).visibility = if (group.isMovie) View.GONE else View.VISIBLE
        // An empty rules array means no pass yet; the label then offers to create one of
        // info.passType.
        v.find<Button>(ResourceIds.button_pass).text = if (info.rules.isEmpty()) "Create ${info.passType}" else "Manage ${info.passType}"
        v.find<Button>(ResourceIds.button_pass).setOnClickListener {
            // Read at click time, so rule changes applied by the bus handler to the same info
            // object decide which modal opens.
            val existing = info.rules.firstOrNull()

            val ft = fragmentManager!!.beginTransaction().addToBackStack(null)
            if (existing != null) {
                // An existing rule is opened by its ID; otherwise a new rule is started from the
                // search group.
                StackedModal().withArguments("type" to "rule", "ruleID" to existing.ID).show(ft, "dialog")
            } else {
                StackedModal().withArguments("type" to "rule", "searchGroup" to info.group).show(ft, "dialog")
            }
        }
    }
}
