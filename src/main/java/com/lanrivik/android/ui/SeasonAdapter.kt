/*
 * A RecyclerView adapter that shows one button per season of a group. setData replaces the
 * recordings map and the ordered season list. selectedIndex marks the highlighted row. When the
 * user focuses or clicks a different season, the adapter sums the recordings listed before that
 * season and passes the count to seasonListener. At the ends of the row, the key listener consumes
 * D-pad left and right so focus cannot leave the row sideways.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.app.R

class SeasonAdapter(private val context: Context, private val group: Group,
                    private val seasonListener: (Int) -> Unit): RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {
    /**
     * Keyed by season number. The list in seasons fixes the display order, and adapter positions
     * index into that list.
     */
    var recordingsBySeason: Map<Int, List<Recording>> = mapOf()
        private set
    var seasons: List<Int> = listOf()
        private set
    var selectedIndex = 0

    override fun getItemCount(): Int {
        return seasons.size
    }

    //region Updates
    fun setData(recordingsBySeason: Map<Int, List<Recording>>, seasons: List<Int>) {
        this.recordingsBySeason = recordingsBySeason
        this.seasons = seasons

        this.notifyDataSetChanged()
    }

    fun selectSeason(season: Int) {
        // indexOf gives -1 for an unknown season, so no row then matches selectedIndex and none is
        // highlighted.
        val index = seasons.indexOf(season)
        if (selectedIndex != index) {
            selectedIndex = index
            notifyDataSetChanged()
        }
    }

    /**
     * Decides whether a season's recordings come before the selected season in the recording list.
     * For example, oldest first with seasons 1, 2 and 3 holding 3, 4 and 5 recordings: selecting
     * season 3 counts seasons 1 and 2, giving an offset of 7.
     */
    private fun isCountedSeason(selectedSeason: Int, season: Int): Boolean {
        if (selectedSeason != 0) {
            if (group.isOrderNewestFirst()) {
                // Newest first: count the recordings of the later seasons.
                return season > selectedSeason
            } else {
                // Oldest first: count the recordings of the earlier seasons. Season 0 is listed
                // last, so it never comes before.
                return season != 0 && season < selectedSeason
            }
        } else {
            // Selected season is 0: count the recordings of every other season.
            return season != 0
        }
    }
    //endregion

    //region SeasonViewHolder
    enum class SeasonPosition {
        Only, First, Last
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.season_row_item, parent, false)
        return SeasonViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: SeasonViewHolder, i: Int) {
        // Middle rows get null, and bind then clears any key listener left from a recycled end
        // row.
        val position = if (seasons.size == 1) {
            SeasonPosition.Only
        } else if (i == 0) {
            SeasonPosition.First
        } else if (i == seasons.size - 1) {
            SeasonPosition.Last
        } else {
            null
        }

        // The lambda marks the new row selected directly and rebinds only the previous row to drop
        // its highlight.
        viewHolder.bind(RecordingHelpers.seasonLabel(context, recordingsBySeason, seasons, i), position, selectedIndex == i) { itemView: View, position: Int ->
            itemView.isSelected = true
            val previous = selectedIndex
            selectedIndex = position
            if (previous != selectedIndex) {
                notifyItemChanged(previous)

                // Number of recordings listed before the selected season
                val selectedSeason = seasons[position]
                var selectedSeasonOffset = 0
                // Every entry in the map is visited, so the offset does not depend on the map's
                // iteration order.
                for ((season, recordings1) in recordingsBySeason) {
                    selectedSeasonOffset += if (isCountedSeason(selectedSeason, season)) recordings1.size else 0
                }
                seasonListener(selectedSeasonOffset)
            }
        }
    }

    class SeasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(label: String, position: SeasonPosition?, selected: Boolean, selectedListener: (View, Int) -> Unit) {
            val titleView = itemView.findViewById<Button>(R.id.season)
            titleView.text = label
            titleView.isSelected = selected

            // Needed because a recycled holder may still carry a listener from an earlier First,
            // Last or Only binding.
            if (position == null) {
                itemView.setOnKeyListener(null)
            } else {
                // Returning true consumes the key press. This blocks left on the first row, right
                // on the last, and both when there is only one row.
                itemView.setOnKeyListener { _, keyCode, event ->
                    event.action == KeyEvent.ACTION_DOWN &&
                            (position === SeasonPosition.Only && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                                    || position == SeasonPosition.First && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                    || position == SeasonPosition.Last && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                }
            }

            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // bindingAdapterPosition is read when the event fires, not at bind time, so it
                    // reflects the holder's current position.
                    selectedListener(itemView, bindingAdapterPosition)
                }
            }

            itemView.setOnClickListener {
                selectedListener(itemView, bindingAdapterPosition)
            }
        }
    }
    //endregion
}
