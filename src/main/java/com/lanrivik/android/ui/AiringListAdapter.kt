/*
 * Shows a fragment's search results as a sectioned list in which each day gets a header row
 * followed by airing cards, and gives the sticky header decoration the title and id for any
 * position. updateAirings regroups the fragment's airings by source date. Until it runs, or when
 * there are no airings, a single header row stands alone. Each airing card subscribes to program
 * updates on the bus while it is bound, and that subscription is dropped when the holder is
 * recycled.
 */
package com.lanrivik.android.ui

import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.ProgramUpdate
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.weekdayLabel
import com.lanrivik.app.R
import kotlinx.android.synthetic.main.airing_card.view.*
import kotlinx.android.synthetic.main.setting_header_view.view.*

class AiringListAdapter(
    private val fragment: SearchAiringsFragment
) : SectionedAdapter<ViewHolder>(), StickyHeaderDecoration.HeaderListener {
    // Keyed by each airing's sourceDate string and built in updateAirings with groupBy, so each
    // list keeps the fragment's order.
    private var airingsByDay: Map<String, List<Airing>> = emptyMap()
    // Sets the section order: dates in order of first appearance, since groupBy keeps insertion
    // order. Section n maps to days[n].
    private var days: List<String> = emptyList()
    // Starts true so the adapter reports one placeholder section before any data arrives. Every
    // count and type method checks it first.
    private var empty = true

    enum class ViewType {
        HEADER,
        AIRING,
    }

    // Blank while no results have loaded (groupInfo is null), a fixed message when the loaded
    // results are empty, otherwise the weekday label parsed from the section's date string.
    private fun sectionTitle(section: Int): String {
        if (empty && fragment.groupInfo == null) {
            return ""
        } else if (empty) {
            return "No Upcoming Airings"
        } else {
            return weekdayLabel(Airing.sourceDateFormat.parse(days[section]))
        }
    }

    override fun getSectionCount(): Int {
        if (empty) {
            return 1
        }
        return days.size
    }

    // For a day with 3 airings this returns 4: offset 0 is the header, and offsets 1 to 3 map to
    // airings 0 to 2 in bindItem.
    override fun getItemCountInSection(section: Int): Int {
        if (empty) {
            return 1
        }
        // one extra row for the section header
        return airingsByDay[days[section]]!!.size + 1
    }

    // In the empty state the lone row is a header, so it inflates the header layout and shows
    // sectionTitle.
    override fun getItemType(section: Int, offset: Int): Int {
        if (empty) {
            return ViewType.HEADER.ordinal
        } else if (offset == 0) {
            return ViewType.HEADER.ordinal
        } else {
            return ViewType.AIRING.ordinal
        }
    }

    // Requires fragment.groupInfo to be non-null, or the !! throws. Recomputes every section and
    // triggers a full rebind rather than item-level change events.
    fun updateAirings() {
        val groups = fragment.groupInfo!!.airings
        airingsByDay = groups.groupBy { it.sourceDate }
        days = airingsByDay.keys.toList()
        empty = days.isEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == ViewType.HEADER.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_header_view, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.airing_card, parent, false)
            return AiringViewHolder(fragment, view)
        }
    }

    override fun bindItem(holder: ViewHolder, section: Int, offset: Int) {
        val view = holder.itemView
        if (holder is AiringViewHolder) {
            val airings = airingsByDay[days[section]]!!
            // offset - 1 skips the header row at offset 0 of each section.
            val airing = airings[offset - 1]
            holder.bind(airing)
        } else if (holder is HeaderViewHolder) {
            view.row_title.text = sectionTitle(section)
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        if (holder is AiringViewHolder) {
            // Drops the bus subscriptions tracked against this holder in bind, so a recycled card
            // stops reacting to updates for its old airing.
            lib.rxbus.core.RxBus.unregister(holder)
        }
        super.onViewRecycled(holder)
    }


    override fun isHeaderPosition(position: Int): Boolean {
        if (empty) {
            // Returning false keeps the placeholder row from being pinned as a sticky header.
            return false
        }

        val info = getSectionAndOffset(position)
        return (info.second == 0)
    }

    override fun bindHeader(header: View, position: Int) {
        val info = getSectionAndOffset(position)
        val section = info.first
        header.row_title.text = sectionTitle(section)
    }

    // Uses the flat position of the section's header row as the id, so every row of one day yields
    // the same id and shares one pinned header.
    override fun getHeaderId(position: Int): Int {
        val info = getSectionAndOffset(position)
        return getFlatPosition(info.first, 0)
    }

    override fun getHeaderLayout(position: Int): Int {
        return R.layout.setting_header_view
    }

    class HeaderViewHolder(view: View): ViewHolder(view)
    class AiringViewHolder(val fragment: SearchAiringsFragment, val view: View): ViewHolder(view) {
        /**
         * Every card property is set again on each bind because holders are reused across airings.
         * Visibility and styling left over from a previous airing are overwritten here.
         */
        fun bind(airing: Airing) {
            itemView.recording_start_date.visibility = View.GONE
            itemView.airing_time.setTypeface(itemView.airing_time.typeface, Typeface.BOLD)
            itemView.airing_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            itemView.recording_summary.maxLines = 2

            itemView.recording_possible_icon.visibility = View.GONE

            itemView.recording_scheduled_icon.visibility = View.GONE
            itemView.recording_status_icon.visibility = View.VISIBLE

            // refresh the status icon when an update for this airing's program arrives
            val subscription = lib.rxbus.core.RxBus.bus.ofType(ProgramUpdate::class.java).subscribe { update ->
                if (update.programId == airing.programID) {
                    // Posting to the view runs the icon change from the view's message queue
                    // instead of inside the bus callback.
                    itemView.post {
                        runStatusUpdate(this, airing)
                    }
                }
            }
            // Ties the subscription to this holder so the unregister in onViewRecycled can dispose
            // it.
            lib.rxbus.core.RxBusUtil.track(subscription, this)

            itemView.airing_subtitle.apply {
                val title = airing.episodeTitleOrFallback
                text = title

                // Hides the row when there is no episode title or fallback, so no blank line takes
                // up space.
                visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            itemView.airing_season_episode.apply {
                val text = airing.seasonEpisodeString
                this.text = text

                this.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            itemView.recording_summary.text = airing.getSummary()
            itemView.airing_time.text = airing.friendlyTime
            itemView.recording_duration.setText(airing.durationMinutes)
            itemView.recording_channel_name.text = airing.channel

            itemView.airing_pill_stack.apply {
                importantOnly = true
                // A null tag set shows no pills.
                labels = airing.tags?.toList() ?: emptyList()
            }

            itemView.setOnFocusChangeListener(CardFocusListener())

            // Sets the icon now from the airing's current state. The subscription above only
            // repeats this on later updates.
            runStatusUpdate(this, airing)

            val channel = airing.channel
            val guide = if (channel == null) {
                null
            } else {
                GuideProvider.getEntry(channel)
            }

            if (guide == null) {
                // Clearing the drawable stops a reused card from showing the previous airing's
                // channel image.
                itemView.recording_guide_image.setImageDrawable(null)
            } else {
                ImageLoader.with(fragment)
                    .load(guide.channel.imageURL)
                    .into(itemView.recording_guide_image)
            }

            // The modal goes on the back stack so Back closes it. fragmentManager must be non-null
            // when the card is tapped.
            itemView.setOnClickListener {
                val fm = fragment.fragmentManager!!
                val ft = fm.beginTransaction().addToBackStack(null)
                StackedModal.createForAiring(airing).show(ft, "dialog")
            }

            (itemView as CardView).setCardBackgroundColor(itemView.resources.getColor(R.color.muted_dark_purple))

            // Square corners off TV; on TV the layout's radius stays.
            if (!ChannelsApp.isTv()) {
                (itemView as CardView).radius = 0f
            }

            val brightPurple = itemView.resources.getColorStateList(R.color.airing_extra_light_purple)
            val lightPurple = itemView.resources.getColorStateList(R.color.airing_light_purple)

            listOf(itemView.airing_time, itemView.airing_subtitle, itemView.recording_summary).forEach {
                it.setTextColor(brightPurple)
            }
            listOf(itemView.recording_duration, itemView.airing_season_episode, itemView.recording_channel_name).forEach {
                it.setTextColor(lightPurple)
            }

            itemView.recording_guide_image.setBackgroundResource(R.drawable.guide_channel_image_bg)
        }

        /**
         * Precedence runs top to bottom: a fully scheduled airing shows the skipped icon even if
         * it has a job. A job airing now shows recording, a job otherwise shows scheduled, and
         * resource 0 leaves the icon empty.
         */
        private fun runStatusUpdate(holder: AiringViewHolder, airing: Airing) {
            holder.itemView.apply {
                findViewById<ImageView>(R.id.recording_status_icon).setImageResource(
                    if (airing.isFullyScheduled)
                        R.drawable.skipped_icon
                    else if (airing.isJobOnChannel && airing.isAiringNow)
                        R.drawable.recording_icon
                    else if (airing.isJobOnChannel)
                        R.drawable.scheduled_icon
                    else
                        0
                )
            }
        }
    }
}
