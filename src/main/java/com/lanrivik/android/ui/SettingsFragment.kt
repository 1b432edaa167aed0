/*
 * Settings screen that shows the DVR connection state and a disk usage bar. When a server is known
 * it shows cards that open schedule, passes and trash screens; when none is, it shows a marketing
 * card. refreshDvrInfo maps DvrDiscovery.server onto these views. It runs on resume, when the
 * fragment is shown again, and on each DVRClientChanged event. While resumed the fragment also
 * listens for DVRServerSideSettingsRefreshed and, in kiosk mode, replaces itself with
 * AboutFragment.
 */
package com.lanrivik.android.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DiskInfo
import com.lanrivik.android.dvr.DVRClientChanged
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.DvrServer
import com.lanrivik.android.dvr.DVRServerSideSettingsRefreshed
import com.lanrivik.android.dvr.Info
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.formatByteSize
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus

class SettingsFragment : ToolbarFragment("\uf013", "Settings") {
    /**
     * Log tag used by the lifecycle log calls.
     */
    private val tag = "SettingsFragment"

    private fun onDvrClientChanged(event: DVRClientChanged) {
        refreshDvrInfo()
    }

    /**
     * With no view the event is ignored. Only kiosk mode triggers the swap. The container is
     * sidebar_container on TV and content_frame elsewhere, the same containers AboutFragment uses
     * for SettingsFragment, and commitNow applies the replace at once.
     */
    private fun showAboutIfDvrActive(event: DVRServerSideSettingsRefreshed) {
        if (view == null) {
            return
        }

        if (AppSettings.isKioskMode) {
            val transaction = parentFragmentManager.beginTransaction()

            if (ChannelsApp.isTv()) {
                transaction.replace(R.id.sidebar_container, AboutFragment(), "about")
            } else {
                transaction.replace(R.id.content_frame, AboutFragment(), "about")
            }

            transaction.commitNow()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching; the framework adds the returned view to container.
        return inflater.inflate(R.layout.settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of the four cards gets the same corner radius of 8, which CardView reads in pixels.
        view.findViewById<CardView>(ResourceIds.marketing_button).run {
            radius = 8f
        }
        view.findViewById<CardView>(ResourceIds.schedule_button).run {
            radius = 8f
        }
        view.findViewById<CardView>(ResourceIds.passes_button).run {
            radius = 8f
        }
        view.findViewById<CardView>(ResourceIds.trash_button).run {
            radius = 8f
        }

        view.findViewById<AppCompatTextView>(ResourceIds.title)?.text = subtitle
        view.findViewById<TextView>(ResourceIds.title2)?.text = title2
        // connected_desc starts hidden, and no code in this file shows it again.
        view.findViewById<TextView>(ResourceIds.connected_desc).visibility = View.GONE
        // The connect handler receives the root view, so it can rewrite serverName and
        // dvr_button_subtitle, which sit outside the clicked button.
        view.findViewById<View>(ResourceIds.connectButton).setOnClickListener { clicked: View -> onDvrConnectClick(view, clicked) }
        view.findViewById<CardView>(ResourceIds.marketing_button).setOnClickListener { clicked: View -> openMarketing(clicked) }
        view.findViewById<CardView>(ResourceIds.schedule_button).setOnClickListener { clicked: View -> openSchedule(clicked) }
        view.findViewById<CardView>(ResourceIds.passes_button).setOnClickListener { clicked: View -> openPasses(clicked) }
        view.findViewById<CardView>(ResourceIds.trash_button).setOnClickListener { clicked: View -> openTrash(clicked) }

        // Phones get the menu list. On TV, onCreate puts PlayerSettingsFragment in settings_subframe
        // instead.
        if (!ChannelsApp.isTv()) {
            view.findViewById<RecyclerView>(ResourceIds.menu).run {
                this.layoutManager = LinearLayoutManager(this@SettingsFragment.context, RecyclerView.VERTICAL, false)
                this.adapter = SettingsMenuListAdapter(this@SettingsFragment)
                this.addItemDecoration(
                    DividerItemDecoration(this@SettingsFragment.context, RecyclerView.VERTICAL)
                        .run {
                            this.setDrawable(this@SettingsFragment.resources.getDrawable(R.drawable.settings_medium_spacer))
                            this
                        }
                )
            }
        }
    }

    /**
     * Hide and show transactions do not call onPause or onResume. Becoming visible therefore
     * re-runs the toolbar setup and DVR refresh that onResume would do.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            setupToolbar("Settings")

            refreshDvrInfo()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commit() is asynchronous, so PlayerSettingsFragment is placed in the parent manager's
        // settings_subframe, tagged "settings_menu", after onCreate returns.
        if (ChannelsApp.isTv()) {
            parentFragmentManager.run {
                beginTransaction().run {
                    replace(R.id.settings_subframe, PlayerSettingsFragment(), "settings_menu")

                    commit()
                }
            }
        }
    }

    override fun onPause() {
        logWithLevel(this.tag, "onPause")
        super.onPause()

        RxBus.unregister(this)
    }

    override fun onResume() {
        logWithLevel(this.tag, "onResume")
        super.onResume()
        AppSettings.lastTab = "settings"

        val bus = RxBus

        // Both subscriptions are keyed to this fragment, matching RxBus.unregister(this) in
        // onPause, so they deliver only while resumed.
        val clientSubscription = bus.bus.ofType(DVRClientChanged::class.java)
                .subscribe { event -> onDvrClientChanged(event) }
        clientSubscription.registerInBus(this)

        val serverSubscription = bus.bus.ofType(DVRServerSideSettingsRefreshed::class.java)
                .subscribe { event -> showAboutIfDvrActive(event) }
        serverSubscription.registerInBus(this)

        // The views are filled from the current server state on every resume, not only when an
        // event arrives.
        refreshDvrInfo()
        setupToolbar("Settings")
    }

    override fun onStop() {
        logWithLevel(this.tag, "onStop")
        super.onStop()
    }

    /**
     * Hides the subtitle and shows "Connecting..." before opening the dialog. The callback passed
     * to showConnectDialog rewrites both labels from whatever DvrDiscovery.server holds at that
     * moment. With a server, the subtitle shows only the host part of baseUrl, without scheme,
     * port or path. With no server, it falls back to the connect prompt. Cards and disk info are
     * not updated here; refreshDvrInfo handles those.
     */
    private fun onDvrConnectClick(parent: View, view: View) {
        // Clear the old value
        parent.findViewById<TextView>(ResourceIds.dvr_button_subtitle).visibility = View.GONE
        parent.findViewById<TextView>(ResourceIds.serverName).text = "Connecting..."

        // The dialog uses the activity's fragment manager, not parentFragmentManager.
        val fm: FragmentManager = requireActivity().supportFragmentManager

        DvrDiscovery.showConnectDialog(
            parent, fm
        ) {
            parent.findViewById<TextView>(ResourceIds.serverName).text = "Channels Plus"
            parent.findViewById<TextView>(ResourceIds.dvr_button_subtitle).run {
                visibility = View.VISIBLE

                val server: DvrServer? = DvrDiscovery.server
                if (server != null) {
                    val dvrUrl: Uri = Uri.parse(server.baseUrl)
                    this.text = "Connected: ${dvrUrl.host}"
                } else {
                    parent.findViewById<TextView>(ResourceIds.dvr_button_subtitle).text = "Connect to Channels"
                }
            }
        }
    }

    /**
     * openMarketing, openSchedule, openPasses and openTrash all follow one pattern. Each sets an
     * open transition, calls hideSideBar on the same transaction, adds a named back stack entry so
     * Back returns here, and replaces content_frame. commit() then runs the transaction
     * asynchronously.
     */
    private fun openMarketing(view: View) {
        parentFragmentManager.run {
            val transaction = beginTransaction()
            transaction.run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(this, this@SettingsFragment.parentFragmentManager)
                addToBackStack("marketing")
                replace(R.id.content_frame, PlusMarketingFragment())

                commit()
            }
        }
    }

    private fun openSchedule(view: View) {
        parentFragmentManager.run {
            val transaction = beginTransaction()
            transaction.run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(this, this@SettingsFragment.parentFragmentManager)
                addToBackStack("schedule")
                replace(R.id.content_frame, ScheduleFragment())

                commit()
            }
        }
    }

    private fun openPasses(view: View) {
        parentFragmentManager.run {
            val transaction = beginTransaction()
            transaction.run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(this, this@SettingsFragment.parentFragmentManager)
                addToBackStack("passes")
                replace(R.id.content_frame, PassesFragment())

                commit()
            }
        }
    }

    private fun openTrash(view: View) {
        parentFragmentManager.run {
            val transaction = beginTransaction()
            transaction.run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                hideSideBar(this, this@SettingsFragment.parentFragmentManager)
                addToBackStack("trash")
                replace(R.id.content_frame, TrashFragment())

                commit()
            }
        }
    }

    /**
     * Does nothing when the view has not been created or has been destroyed.
     */
    fun setSubtitle(title: String) {
        this.view?.findViewById<TextView>(ResourceIds.title2)?.text = title
    }

    /**
     * Returns early without a view, so calls before onViewCreated or after onDestroyView change
     * nothing.
     */
    fun refreshDvrInfo() {
        val view: View = this.view ?: return
        val server: DvrServer? = DvrDiscovery.server

        // No server: disk info is hidden, the connect prompt is shown, and only the marketing card
        // is visible.
        if (server == null) {
            view.findViewById<View>(ResourceIds.dvr_info).visibility = View.GONE

            view.findViewById<TextView>(ResourceIds.serverName).text = "Channels Plus"
            view.findViewById<TextView>(ResourceIds.dvr_button_subtitle).run {
                visibility = View.VISIBLE
                text = "Connect to Channels"
            }

            view.findViewById<CardView>(ResourceIds.marketing_button).visibility = View.VISIBLE
            view.findViewById<CardView>(ResourceIds.schedule_button).visibility = View.GONE
            view.findViewById<CardView>(ResourceIds.passes_button).visibility = View.GONE
            view.findViewById<CardView>(ResourceIds.trash_button).visibility = View.GONE
        } else {
            view.findViewById<TextView>(ResourceIds.serverName).text = "Channels Plus"
            view.findViewById<TextView>(ResourceIds.dvr_button_subtitle).run {
                visibility = View.VISIBLE
                val dvrUrl: Uri = Uri.parse(server.baseUrl)
                text = "Connected: ${dvrUrl.host}"
            }

            // If either info or its disk is null, only the usage block is hidden; the host and
            // cards still show the connected state.
            val info: Info? = server.info
            val disk: DiskInfo? = info?.disk

            if (disk == null) {
                view.findViewById<View>(ResourceIds.dvr_info).visibility = View.GONE
            } else {
                view.findViewById<View>(ResourceIds.dvr_info).visibility = View.VISIBLE

                // Integer percent with truncation, guarded against a zero total. For example, used
                // 250 and total 1000 gives 25000 / 1000 = 25, so the bar fills 0.25 of its
                // constrained width and reads "25% used". Used 9 and total 1000 gives 900 / 1000 =
                // 0.
                val usedPercent: Long = if (disk.total == 0L) {
                    0L
                } else {
                    disk.used.times(100L).div(disk.total)
                }

                val cardView = view.findViewById<CardView>(ResourceIds.progress_fg)
                val params: ConstraintLayout.LayoutParams = cardView.layoutParams as ConstraintLayout.LayoutParams

                // matchConstraintPercentWidth takes a fraction from 0 to 1. layoutParams is
                // assigned back so the new width is laid out.
                params.matchConstraintPercentWidth = usedPercent.div(100.0f)

                cardView.layoutParams = params

                view.findViewById<TextView>(ResourceIds.diskUsedPct).run {
                    // Below 5 the label is cleared; for example, 4 gives no text while the bar
                    // still fills 0.04.
                    if (usedPercent >= 5L) {
                        this.text = usedPercent.toString() + "% used"
                    } else {
                        this.text = null
                    }
                }
                // Like the percentage, this text is built from used space over total.
                view.findViewById<TextView>(ResourceIds.diskUsed).text =
                    formatByteSize(disk.used) +
                            " of " +
                            formatByteSize(disk.total)
            }

            // Connected: the marketing card is hidden and the three DVR cards are shown.
            view.findViewById<CardView>(ResourceIds.marketing_button).visibility = View.GONE
            view.findViewById<CardView>(ResourceIds.schedule_button).visibility = View.VISIBLE
            view.findViewById<CardView>(ResourceIds.passes_button).visibility = View.VISIBLE
            view.findViewById<CardView>(ResourceIds.trash_button).visibility = View.VISIBLE

            // The counts come from the sizes of server.jobs, server.rules and
            // server.deletedRecordings. Only the passes count supplies an explicit plural form;
            // the other two pass a single word.
            view.findViewById<TextView>(ResourceIds.scheduleCount).text =
                CountFormatter.formatCount(
                    server.jobs.size, "scheduled recording"
                )
            view.findViewById<TextView>(ResourceIds.passesCount).text =
                CountFormatter.formatCount(
                    server.rules.size, "pass", "passes"
                )
            view.findViewById<TextView>(ResourceIds.trashCount).text =
                CountFormatter.formatCount(
                    server.deletedRecordings.size, "item"
                )
        }
    }
}
