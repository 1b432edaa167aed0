/*
 * Supplies the guide's time header: a fixed run of 1056 slots starting at
 * fragment.alignedNowMillis, each TimeoutDefaults.TIMEOUT_MILLIS after the one before. A slot's
 * time serves as its stable item id and as a view tag, and bindTime picks a label format from how
 * far that time lies from the current day.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.util.getNowMillis
import com.lanrivik.app.R
import java.util.Calendar
import java.util.Date

class GuideTimeAdapter(private val fragment: GuideFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Equals the slot's start time in milliseconds, so ids differ per position and stay fixed
        // while alignedNowMillis is unchanged.
        return fragment.alignedNowMillis + TimeoutDefaults.TIMEOUT_MILLIS * position.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GuideTimeViewHolder) {
            holder.bindTime(fragment.alignedNowMillis, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell = LayoutInflater.from(parent.context).inflate(R.layout.guide_time_cell, parent, false)
        cell.findViewById<TextView>(ResourceIds.guideTimeLabel).let {
            // Label width is set to half of getGuideWidth() once, when the cell is created, not on
            // each bind.
            it.layoutParams.width = fragment.getGuideWidth() / 2
        }

        return GuideTimeViewHolder(cell)
    }

    class GuideTimeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindTime(nowMillis: Long, position: Int) {
            val date = Date(nowMillis + TimeoutDefaults.TIMEOUT_MILLIS * position)

            val now = Calendar.getInstance()
            now.time = Date(getNowMillis(true))
            val startDate = Calendar.getInstance()
            startDate.time = date
            val weekAhead = now.clone() as Calendar
            // weekAhead is six days past now; slots on later days get a dated label.
            weekAhead.add(Calendar.DAY_OF_YEAR, 6)

            itemView.setTag(R.id.guide_time_cell_time, nowMillis + TimeoutDefaults.TIMEOUT_MILLIS * position)
            itemView.findViewById<TextView>(ResourceIds.guideTimeLabel).let {
                it.text = when {
                    // Example: with now on a Monday, weekAhead is Sunday, so a Tuesday slot gets
                    // the weekday name, a slot on the following Monday gets a dated label, and a
                    // slot on 2 January when weekAhead is 31 December is dated through the year
                    // comparison.
                    startDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> // Today
                        Airing.localeTimeFormat.format(date)
                    startDate.get(Calendar.YEAR) > weekAhead.get(Calendar.YEAR) ||
                        (startDate.get(Calendar.YEAR) == weekAhead.get(Calendar.YEAR) &&
                            startDate.get(Calendar.DAY_OF_YEAR) > weekAhead.get(Calendar.DAY_OF_YEAR)) ->
                        if (ChannelsApp.isTv()) {
                            Airing.fullWeekdayDateFormat.format(date)
                        } else {
                            Airing.shortWeekdayDateFormat.format(date)
                        }
                    else -> Airing.weekdayFormat.format(date)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return 1056
    }
}
