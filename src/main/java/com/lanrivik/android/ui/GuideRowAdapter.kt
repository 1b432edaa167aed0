/*
 * Lays out one channel's row in the guide: one program cell per airing plus a trailing padding
 * cell, or, for a channel with no airings, one cell bound to guideEntry.fakeAiring() followed by
 * padding. Each bound program cell is sized by its airing's remaining time, subscribes to
 * ProgramUpdate events on Bus to repaint itself, and is unregistered when recycled. Focus, click,
 * long-press and key handlers call back into GuideFragment to report focus, launch PlayerActivity
 * for the channel, or open a StackedModal for the airing.
 */
package com.lanrivik.android.ui

import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.dvr.ProgramUpdate
import com.lanrivik.android.util.isMenuKey
import com.lanrivik.android.util.isPlayKey
import com.lanrivik.android.util.logEvent
import com.lanrivik.app.R

class GuideRowAdapter(private val guideEntry: GuideEntry, private val fragment: GuideFragment, private val row: GuideRow) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * bind registers a new Bus subscription under the holder each time, so dropping it here stops
     * a recycled holder from repainting for an airing it no longer shows.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        holder.let {
            if (it is ProgramViewHolder) {
                Bus.unregister(it)
            }
        }

        super.onViewRecycled(holder)
    }

    enum class GuideCellType {
        PROGRAM,
        PADDING
    }

    override fun getItemCount(): Int {
        // Example: three airings give 4 items (positions 0-2 programs, 3 padding); no airings give
        // 2, a fake-airing program at 0 and padding at 1.
        if (guideEntry.airings.isEmpty()) {
            return 2
        } else {
            return guideEntry.airings.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The position == 0 test keeps the first cell a program cell when airings is empty, where
        // 0 < 0 would fail.
        if (position == 0 || position < guideEntry.airings.size) {
            return GuideCellType.PROGRAM.ordinal
        } else {
            return GuideCellType.PADDING.ordinal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Padding holders are left as inflated.
        when (holder) {
            is ProgramViewHolder -> {
                if(guideEntry.airings.isEmpty()) {
                    holder.bind(guideEntry.fakeAiring(), guideEntry,row, 0)
                } else {
                    holder.bind(guideEntry.airings[position], guideEntry, row, position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == GuideCellType.PROGRAM.ordinal) {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.guide_cell, parent, false)
            return ProgramViewHolder(cell as GuideCell, fragment)
        } else {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.guide_cell_padding, parent, false)
            return PaddingViewHolder(cell)
        }
    }

    class PaddingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    class ProgramViewHolder(val cell: GuideCell, val fragment: GuideFragment) : RecyclerView.ViewHolder(cell) {
        /**
         * Handler() attaches to the looper of the thread creating the holder; it defers focus
         * details and click actions.
         */
        private val handler = Handler()

        fun bind(airing: Airing?, guideEntry: GuideEntry, row: GuideRow, position: Int) {
            cell.airing = airing
            cell.guideEntry = guideEntry
            cell.row = row
            cell.position = position

            val station = guideEntry.channel.number

            // Repaints only for updates whose programId matches this airing, posting to the cell
            // so updateBackground runs on the view's thread.
            val subscription = Bus.observe<ProgramUpdate>()
                    .subscribe { event ->
                        fragment.let {
                            if (event.programId == airing?.programID) {
                                cell.post {
                                    refreshCellAsync(this)
                                }
                            }
                        }
                    }

            subscription.registerInBus(this)

            // An ended airing becomes a hidden, zero-width, unfocusable cell so it takes no space
            // in the row.
            if (airing?.hasEnded == true) {
                cell.visibility = View.GONE
                cell.layoutParams.width = 0
                cell.setPadding(0, 0, 0, 0)
                cell.isFocusable = false
            } else {
                cell.isFocusable = true
                cell.visibility = View.VISIBLE
                // Remaining seconds times the guide width for one hour, divided by 3600; with no
                // airing a full 24 hours is used. Example: 1800 s left and getGuideWidth() 600
                // give 1800 * 600 / 3600 = 300 px.
                cell.layoutParams.width = (airing?.getRemainingDuration(fragment.alignedNowMillis / 1000) ?: (24 * 60 * 60)) * fragment.getGuideWidth() / (60 * 60)

                cell.setPadding(6, 6, 6, 6)
                cell.findViewById<TextView>(ResourceIds.guideCellTitle).let {
                    // Without an airing the cell shows the channel name.
                    it.text = airing?.primaryTitle ?: guideEntry.channel.name
                    it.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                }

                cell.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    onFocusChanged(this, v, hasFocus)
                }

                cell.updateBackground()

                cell.setOnClickListener { v ->
                    onCellClicked(this, airing, station, v)
                }

                cell.setOnLongClickListener { v ->
                    onCellLongClicked(airing, this, v)
                }

                cell.setOnKeyListener { v, keyCode, event ->
                    onCellKey(airing, this, station, v, keyCode, event)
                }
            }
        }

        private fun refreshCellAsync(holder: ProgramViewHolder) {
            holder.cell.updateBackground()
        }

        private fun onFocusChanged(holder: ProgramViewHolder, v: View, hasFocus: Boolean) {
            // Details are posted so onCellFocused runs after this focus callback returns; the
            // background refreshes on both gaining and losing focus.
            if (hasFocus) {
                handler.post {
                    showCellDetails(holder)
                }
            }

            holder.cell.updateBackground()
        }

        private fun showCellDetails(holder: ProgramViewHolder) {
            holder.fragment.onCellFocused(holder.cell)
        }

        private fun onCellClicked(holder: ProgramViewHolder, airing: Airing?, channel: String, v: View) {
            // After 150 ms: on TV, a current or missing airing plays the channel; otherwise an
            // existing airing opens its modal, and a null airing off TV does nothing.
            handler.postDelayed({
                if (ChannelsApp.isTv() && (airing == null || airing.isAiringNow)) {
                    logEvent("Play Channel", Pair("Source", "Guide Airing Cell"))
                    PlayerActivity.launch(holder.fragment.context!!, channel, airing, holder.fragment.filter) { intent, requestCode ->
                        holder.fragment.startActivityForResult(intent, requestCode)
                    }
                } else {
                    airing?.let {
                        StackedModal.createForAiring(it).show(
                                holder.fragment.fragmentManager!!.beginTransaction().addToBackStack(null), "dialog")
                    }
                }
            }, 150)
        }

        private fun onCellLongClicked(airing: Airing?, holder: ProgramViewHolder, v: View?): Boolean {
            // Returns true, consuming the long press, only when there is an airing to show.
            airing?.let {
                StackedModal.createForAiring(it).show(
                        holder.fragment.fragmentManager!!.beginTransaction().addToBackStack(null), "dialog")

                return true
            }

            return false
        }

        private fun onCellKey(airing: Airing?, holder: ProgramViewHolder, channel: String, v: View?, keyCode: Int, event: KeyEvent): Boolean {
            // Unlike a click, the play key skips the isTv check; keys matching neither case return
            // false so normal key handling continues.
            if (event.isPlayKey() && (airing == null || airing.isAiringNow)) {
                logEvent("Play Channel", Pair("Source", "Guide Airing Cell"))
                PlayerActivity.launch(holder.fragment.context!!, channel, airing, holder.fragment.filter) { intent, requestCode ->
                    holder.fragment.startActivityForResult(intent, requestCode)
                }

                return true
            }

            if (event.isMenuKey() && airing != null) {
                StackedModal.createForAiring(airing).show(
                        holder.fragment.fragmentManager!!.beginTransaction().addToBackStack(null), "dialog")

                return true
            }

            return false
        }
    }
}
