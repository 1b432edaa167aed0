/*
 * Shows scheduled DVR jobs as a list with one section per day. Each section has a header row
 * followed by one card per job; when there are no jobs, the list has a single message row instead.
 * reload() pulls jobs from the DVR server, sorts them by airing time and groups them by source
 * date. It then stores the map, its keys and the empty flag, which every count, type and bind
 * method reads. The same sections drive the sticky-header callbacks, and JobHolder binds one job
 * to a card that opens a modal when clicked.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.Target
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Job
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.PillStack
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.fromHtmlCompat
import com.lanrivik.android.util.weekdayLabel
import com.lanrivik.app.R
import org.jetbrains.anko.dip

class ScheduleAdapter(private val fragment: ScheduleFragment) :
        SectionedAdapter<RecyclerView.ViewHolder>(),
        StickyHeaderDecoration.HeaderListener {

    /**
     * Maps a day key (airing.sourceDate) to that day's jobs, earliest first.
     */
    private var sections : Map<String, List<Job>> = mapOf()
    /**
     * groupBy keeps keys in first-seen order, and its input is already time-sorted, so sections
     * run in chronological order.
     */
    private var sectionKeys : List<String> = listOf()
    /**
     * Starts true, so the list shows the message row until the first reload finds jobs.
     */
    private var empty = true

    override fun getSectionCount(): Int {
        return when  {
            empty -> 1
            else -> sectionKeys.size
        }
    }

    /**
     * Adds one row for the header; for example, a day with 3 jobs has 4 rows. The !! holds because
     * sectionKeys always comes from the same map as sections.
     */
    override fun getItemCountInSection(section: Int): Int {
        val v = when  {
            empty -> 1
            else -> sections[sectionKeys[section]]!!.size + 1
        }
        return v
    }

    /**
     * The empty case wins over the position test, so the lone row is the message and never a
     * header.
     */
    override fun getItemType(section: Int, position: Int): Int = when  {
        empty -> RowType.MESSAGE.ordinal
        position == 0 -> RowType.HEADER.ordinal
        else -> RowType.JOB.ordinal
    }

    /**
     * View types are RowType ordinals, matching the values returned by getItemType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            RowType.HEADER.ordinal -> {
                val id = R.layout.setting_header_view
                HeaderHolder(LayoutInflater.from(parent.context).inflate(id, parent, false))
            }
            RowType.MESSAGE.ordinal -> {
                val id = R.layout.setting_message_view
                MessageHolder(LayoutInflater.from(parent.context).inflate(id, parent, false))
            }
            else -> {
                val id = R.layout.airing_card
                val itemView = LayoutInflater.from(parent.context).inflate(id, parent, false) as CardView
                // Outside TV, cards lose their rounded corners and get a 1dp top margin, so they
                // stack as a flat list with thin gaps.
                if (!ChannelsApp.isTv) {
                    itemView.radius = 0f
                    val t = itemView.layoutParams as ViewGroup.MarginLayoutParams
                    t.setMargins(t.leftMargin, itemView.context.dip(1), t.rightMargin, t.bottomMargin)
                    itemView.layoutParams = t
                }
                JobHolder(fragment, itemView)
            }
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, section: Int, position: Int) {
        val v = holder.itemView
        if (holder is JobHolder) {
            // position 0 of each section is its header row
            val job = sections[sectionKeys[section]]!![position - 1]
            holder.bind(job)
        } else if (holder is HeaderHolder) {
            v.findViewById<TextView>(ResourceIds.headerTitle).setText(formatHeaderTitle(section))
        } else if (holder is MessageHolder) {
            v.findViewById<TextView>(ResourceIds.messageText).text =
                    "<br/><br/><br/>There is currently nothing scheduled to record.<br/><br/><br/>To make recordings or season passes, click on an episode in the Guide that you would like to DVR.".fromHtmlCompat()
            // The 24-point size is for TV; on other devices the next lines override it with 18
            // points and centered text.
            v.findViewById<TextView>(ResourceIds.messageText).setTextSize(24f)
            if (!ChannelsApp.isTv) {
                v.findViewById<TextView>(ResourceIds.messageText).setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                v.findViewById<TextView>(ResourceIds.messageText).setTextSize(18f)
            }
        }
    }

    /**
     * If the key does not parse to a date, the raw key string is used as the title.
     */
    private fun formatHeaderTitle(section: Int): String {
        if (empty) {
            return ""
        } else {
            val date = Airing.sourceDateFormat.parse(sectionKeys[section]) ?: return sectionKeys[section]
            return weekdayLabel(date)
        }
    }

    /**
     * Maps the flat position to its section offset, where offset 0 is a header. When the list is
     * empty nothing is a header, so the message row is never pinned.
     */
    override fun isHeaderPosition(position: Int): Boolean {
        if (empty) {
            return false
        }
        val pos = getSectionAndOffset(position).second
        return pos == 0
    }

    override fun bindHeader(header: View, position: Int) {
        val section = this.getSectionAndOffset(position).first
        header.findViewById<TextView>(ResourceIds.headerTitle).text = formatHeaderTitle(section)
    }

    /**
     * Returns the flat position of the section's header row, so every row in a section yields the
     * same id and the pinned header changes only when the section changes.
     */
    override fun getHeaderId(position: Int): Int {
        val flatPosition = this.getSectionAndOffset(position).first
        return getFlatPosition(flatPosition, 0)
    }

    /**
     * Uses the same layout as the in-list header rows, so the pinned header looks the same as the
     * one it replaces.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.setting_header_view
    }

    /**
     * Orders jobs by airing time in ascending order.
     */
    class JobStartComparator : Comparator<Job> {
        override fun compare(lhs: Job, rhs: Job): Int {
            return compareValues(lhs.airing.time, rhs.airing.time)
        }
    }

    /**
     * With no server or no jobs, the map is empty and the list falls back to the message row.
     * Every section may change, so the whole list is rebound.
     */
    fun reload() {
        val jobMap = DvrDiscovery.server?.jobs
        // jobs in start order, grouped by day
        val jobs = if (jobMap != null) {
            val scheduledJobs: Collection<Job> = jobMap.values
            scheduledJobs.sortedWith(JobStartComparator()).groupBy { it.airing.sourceDate }
        } else {
            mapOf<String, List<Job>>()
        }

        this.sections = jobs
        this.sectionKeys = jobs.keys.toList()
        empty = sectionKeys.isEmpty()
        this.notifyDataSetChanged()
    }

    class JobHolder(val fragment: ScheduleFragment, view: View) : RecyclerView.ViewHolder(view) {
        fun bind(job: Job) {
            // Uses job.channel when it is non-blank; otherwise it takes the first entry of
            // job.channels.
            val channelNumber = if (job.channel?.isBlank() == false) job.channel else job.channels.first()

            itemView.findViewById<TextView>(ResourceIds.airingTitle).text = job.airing.title
            itemView.findViewById<TextView>(ResourceIds.airingSubtitle).text = job.airing.episodeTitleOrFallback
            // The subtitle and the season/episode line are hidden when blank, so the card does not
            // keep empty lines.
            itemView.findViewById<TextView>(ResourceIds.airingSubtitle).visibility = if (!job.airing.episodeTitleOrFallback.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(ResourceIds.airingSeasonEpisode).text = job.airing.seasonEpisodeString
            itemView.findViewById<TextView>(ResourceIds.airingSeasonEpisode).visibility = if (!job.airing.seasonEpisodeString.isNullOrBlank()) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(ResourceIds.airingSummary).text = job.airing.getSummary()
            itemView.findViewById<TextView>(ResourceIds.airingTime).text = job.airing.friendlyTime
            itemView.findViewById<TextView>(ResourceIds.airingDuration).text = job.airing.durationMinutes
            itemView.findViewById<TextView>(ResourceIds.airingChannel).text = channelNumber
            itemView.findViewById<PillStack>(ResourceIds.pillStack).importantOnly = true
            itemView.findViewById<PillStack>(ResourceIds.pillStack).labels = job.airing.tags?.toList() ?: listOf()
            // Icon priority is failed, then skipped, then recording; for example, a failed job
            // that is airing now still shows the failed icon.
            itemView.findViewById<ImageView>(ResourceIds.airingStatusIcon).setImageResource(
                    when {
                        job.isFailed() -> R.drawable.failed_icon
                        job.isSkipped() -> R.drawable.skipped_icon
                        job.airing.isAiringNow -> R.drawable.recording_icon
                        else -> R.drawable.scheduled_icon
                    })
            itemView.onFocusChangeListener = CardFocusListener()


            ImageLoader.with(fragment).load(job.airing.fullImageURL)
                    .placeholder(R.drawable.guide_image_placeholder)
                    .roundedCorners(4)
                    .override(Target.SIZE_ORIGINAL)
                    .into(itemView.findViewById<ImageView>(ResourceIds.airingImage))

            // The channel logo is cleared when there is no guide entry, so a recycled card does
            // not keep the previous job's logo.
            val entry = if (channelNumber == null) null else GuideProvider.getEntry(channelNumber)
            if (entry == null) {
                itemView.findViewById<ImageView>(ResourceIds.airingChannelImage).setImageDrawable(null)
            } else {
                ImageLoader.with(fragment).load(entry.channel.imageURL)
                        .override(Target.SIZE_ORIGINAL)
                        .into(itemView.findViewById<ImageView>(ResourceIds.airingChannelImage))
            }

            itemView.setOnClickListener { showDialogOnClick(job) }
        }

        /**
         * fragmentManager!! requires the fragment to be attached. The transaction is added to the
         * back stack before being passed to show.
         */
        private fun showDialogOnClick(job: Job) {
            val manager = fragment.fragmentManager!!
            val t = manager.beginTransaction().addToBackStack(null)
            StackedModal.createForJob(job).show(t, "dialog")
        }
    }

    /**
     * Carries no state; only its type matters, because bindItem uses it to pick the message
     * branch.
     */
    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * The ordinals serve as RecyclerView view type ids.
     */
    enum class RowType {
        HEADER,
        MESSAGE,
        JOB,
    }
}
