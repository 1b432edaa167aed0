/*
 * Builds the card list for one recording group, organised by season, in two layouts chosen by
 * ChannelsApp.isTv. Off TV, every season is a section that starts with a header item followed by
 * that season's cards, and the same headers also drive the sticky header decoration. On TV there
 * is a single section with no header items, and every recording appears in the group's order.
 * loadRecordings fills the recordings, recordingsBySeason and seasons fields, which all the
 * counting and binding methods read. Each bind subscribes the card to RecordingUpdated bus events
 * so its progress bar stays current, and onViewRecycled drops that subscription.
 */
package com.lanrivik.android.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.applyTint
import com.lanrivik.android.util.isPlayKey
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import kotlinx.android.synthetic.main.recording_card.view.badge_bg
import kotlinx.android.synthetic.main.recording_card.view.error_icon
import kotlinx.android.synthetic.main.recording_card.view.recording_group_card_description
import kotlinx.android.synthetic.main.recording_card.view.recording_group_card_image
import kotlinx.android.synthetic.main.recording_card.view.recording_group_card_menu_button
import kotlinx.android.synthetic.main.recording_card.view.recording_group_card_progress
import kotlinx.android.synthetic.main.recording_card.view.recording_group_card_title
import kotlinx.android.synthetic.main.recording_card.view.recording_subtitle
import kotlinx.android.synthetic.main.setting_header_view.view.recording_group_header_text
import kotlinx.android.synthetic.main.tv_recording_card.view.badge
import kotlinx.android.synthetic.main.tv_recording_card.view.description
import kotlinx.android.synthetic.main.tv_recording_card.view.header
import kotlinx.android.synthetic.main.tv_recording_card.view.image
import kotlinx.android.synthetic.main.tv_recording_card.view.recording_group_card_metadata
import kotlinx.android.synthetic.main.tv_recording_card.view.title
import org.jetbrains.anko.dip

/**
 * updateSeasons receives the season grouping every time loadRecordings runs, including the first
 * run during construction. focusChange and focusUp let the TV grid tell its host about focus moves
 * and hand off an upward D-pad press.
 */
class RecordingGroupAdapter(
        private val group: Group,
        private val groupFragment: GroupFragment,
        private val updateSeasons: (Map<Int, List<Recording>>, List<Int>) -> Unit,
        private val focusChange: (List<Int>, Int) -> Unit,
        private val focusUp: () -> Boolean) :
    SectionedAdapter<RecyclerView.ViewHolder>(), StickyHeaderDecoration.HeaderListener {

    /**
     * The ordinals serve as RecyclerView view type ints: HEADER is 0 and RECORDING is 1.
     */
    enum class ViewType { HEADER, RECORDING }

    /**
     * This is a getter, so ChannelsApp.isTv is read again on every access rather than cached.
     */
    private val isNotTv: Boolean get() = !ChannelsApp.isTv

    /**
     * Holds the non-TV recording card; bind may run many times on the same holder as it is
     * recycled.
     */
    class RecordingViewHolder(
            val view: View,
            private val groupFragment: GroupFragment) : RecyclerView.ViewHolder(view) {

        fun bind(recording: Recording) {
            view.recording_group_card_title.text = recording.airing.title

            view.recording_subtitle.text = recording.airing.episodeTitle
            // The subtitle row collapses when the recording has no episode title, so cards without
            // one take no space for it.
            view.recording_subtitle.visibility = if (view.recording_subtitle.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            view.recording_group_card_description.text = recording.airing.getSummary()

            // The error icon and the badge background are shown only when the recording has a
            // status, and both take their tints from that status.
            view.error_icon.applyTint(recording.status?.onColor)
            view.error_icon.visibility = if (recording.status != null) View.VISIBLE else View.GONE

            view.badge_bg.applyTint(recording.status?.color)
            view.badge_bg.visibility = if (recording.status == null) View.GONE else View.VISIBLE

            // A tap on the card opens the recording modal, while the menu button starts playback
            // through onMenuClick.
            view.setOnClickListener { showGroupDialog(recording, it) }
            view.recording_group_card_menu_button.setOnClickListener { onMenuClick(recording, it) }
            // With max fixed at 100, playbackPercent maps straight onto the bar.
            view.recording_group_card_progress.max = 100
            view.recording_group_card_progress.progress = recording.playbackPercent

            ImageLoader.with(groupFragment)
                    .load(recording.previewUrl)
                    .placeholder(R.drawable.recording_image_placeholder)
                    .roundedCorners(view.context.dip(4))
                    .timeout(80000)
                    .into(view.recording_group_card_image)

            // for progress changes
            val subscription = RxBus.bus.ofType(RecordingUpdated::class.java).subscribe { onRecordingUpdated(recording, it) }
            // Each bind adds a new subscription under this holder, and onViewRecycled removes it;
            // otherwise a reused holder would keep reacting to events for recordings it no longer
            // shows.
            subscription.registerInBus(this)
        }

        private fun showGroupDialog(recording: Recording, view: View) {
            // DialogFragment.show commits the transaction, and addToBackStack lets back navigation
            // close the modal. The !! throws if the fragment has no fragment manager at that
            // moment.
            groupFragment.fragmentManager!!.beginTransaction().addToBackStack(null).let {
                StackedModal.createForRecording(recording, "group").show(it, "dialog")
            }
        }

        private fun onMenuClick(recording: Recording, view: View) {
            RecordingHelpers.playRecording(groupFragment, recording)
        }

        private fun onRecordingUpdated(recording: Recording, e: RecordingUpdated) {
            // Events carry only an id; every bound card receives every event and ignores those
            // meant for other recordings.
            if (e.id != recording.recordingId) {
                return
            }

            // Posting moves the work onto the view's UI thread. The new progress is read from the
            // bound Recording object, not from the event, so that object must already hold the
            // updated value.
            view.post { updateProgress(recording) }
        }

        private fun updateProgress(recording: Recording) {
            view.recording_group_card_progress.progress = recording.playbackPercent
        }
    }

    class TvRecordingViewHolder(
            val view: View,
            private val groupFragment: GroupFragment) : RecyclerView.ViewHolder(view) {

        fun bind(group: Group, recording: Recording) {
            // Season 0 shows no header line. An episode number of 0 in season 3 shows "SEASON 3
            // EXTRA". Season 2, episode 5 shows "EPISODE 5".
            val episodeText = if (recording.airing.seasonNumber == 0) {
                null
            } else if (recording.airing.episodeNumber == 0L) {
                "SEASON ${recording.airing.seasonNumber} EXTRA"
            } else {
                "EPISODE ${recording.airing.episodeNumber}"
            }
            view.header.text = episodeText
            view.header.visibility = if (episodeText == null) View.GONE else View.VISIBLE

            view.title.text = recording.airing.title
            view.description.text = recording.airing.getSummary()
            view.recording_group_card_metadata.text = "${recording.durationText} ${recording.airing.localTime}"

            val status = recording.status
            // Status takes priority over favorited: a recording that has a status and is also
            // favorited shows only the status badge.
            val hasStatusText = when {
                status != null -> {
                    view.badge.text = "\uf06a"
                    view.badge.backgroundTintList = ContextCompat.getColorStateList(groupFragment.requireContext(), status.color)
                    view.badge.setTextColor(ContextCompat.getColor(groupFragment.requireContext(), status.onColor))
                    view.badge.visibility = View.VISIBLE
                    true
                }
                recording.favorited -> {
                    // favorited
                    view.badge.text = "\uf005"
                    view.badge.backgroundTintList = ContextCompat.getColorStateList(groupFragment.requireContext(), R.color.favorited)
                    view.badge.setTextColor(ContextCompat.getColor(groupFragment.requireContext(), R.color.white))
                    view.badge.visibility = View.VISIBLE
                    true
                }
                else -> {
                    false
                }
            }

            // Covers the case where neither branch applied, so a recycled card does not keep an
            // earlier badge.
            if (!hasStatusText) {
                // hide status text
                view.badge.visibility = View.GONE
            }

            view.setOnClickListener { showGroupDialog(recording, it) }

            // In kids-only mode no long-click listener is attached, so the context menu cannot be
            // opened.
            if (!AppSettings.isKidsOnlyMode) {
                view.setOnLongClickListener { showContextMenu(recording, group, it) }
            }

            // Starts with play-key handling only; onRecordingFocusChange replaces this listener
            // when the card gains focus.
            view.setOnKeyListener { _, keyCode, event -> onKeyEvent(recording, keyCode, event) }

            view.recording_group_card_progress.max = 100
            view.recording_group_card_progress.progress = recording.playbackPercent

            ImageLoader.with(groupFragment)
                    .load(recording.previewUrl)
                    .placeholder(R.drawable.recording_image_placeholder)
                    .dontAnimate()
                    .timeout(80000)
                    .into(view.image)

            // for progress changes
            val subscription = RxBus.bus.ofType(RecordingUpdated::class.java).subscribe { onRecordingUpdated(recording, it) }
            subscription.registerInBus(this)
        }

        private fun showGroupDialog(recording: Recording, view: View) {
            groupFragment.fragmentManager!!.beginTransaction().addToBackStack(null).let {
                StackedModal.createForRecording(recording, "group").show(it, "dialog")
            }
        }

        /**
         * Returns true so the long click counts as handled.
         */
        private fun showContextMenu(recording: Recording, group: Group, view: View): Boolean {
            val itemTitles = arrayOf(
                    "Trash",
                    if (recording.watched) "Mark Unwatched" else "Mark Watched",
                    "Mark Previous as Watched",
                    "Cancel")

            // The choice is dispatched on the label text itself, so any edit to itemTitles must be
            // matched by the when cases below. Trash is index 0 and is marked destructive.
            showSingleChoiceDialog(this.view.context, group.Name, recording.airing.title, itemTitles, destructiveIndex = 0) { which, it ->
                when (it) {
                    "Trash" -> {
                        recording.deleteRecording()
                    }
                    "Mark Watched" -> {
                        recording.markWatched(true)
                    }
                    "Mark Unwatched" -> {
                        recording.markWatched(false)
                    }
                    "Mark Previous as Watched" -> {
                        showSingleChoiceDialog(this.view.context,
                            "Mark Previous Episodes as Watched",
                            "Are you sure you want to mark this episode and all earlier episodes as watched?",
                            arrayOf("Mark Previous as Watched", "Cancel")) { index, value ->

                            if (value == "Mark Previous as Watched") {
                                // After a second confirmation, each file id in the group is looked
                                // up on the current server, and ids with no recording found are
                                // dropped. Everything at or before this episode is then marked
                                // watched. For the current S2E5, S1E9 and S2E5 qualify, while S2E6
                                // and S3E1 do not.
                                group.FileID.mapNotNull { DvrDiscovery.server?.findRecording(it) }
                                    .filter { testRecording -> testRecording.airing.seasonNumber < recording.airing.seasonNumber ||
                                                                      (testRecording.airing.seasonNumber == recording.airing.seasonNumber &&
                                                                              testRecording.airing.episodeNumber <= recording.airing.episodeNumber) }
                                    .forEach { it.markWatched(true) }
                            }

                        }
                    }
                    "Cancel" -> {}
                }
            }

            return true
        }

        private fun onKeyEvent(recording: Recording, keyCode: Int, event: KeyEvent): Boolean {
            // Only play keys are consumed, so D-pad navigation keeps working.
            return if (event.isPlayKey()) {
                RecordingHelpers.playRecording(groupFragment, recording)
                true
            } else {
                false
            }
        }

        private fun onRecordingUpdated(recording: Recording, e: RecordingUpdated) {
            if (e.id != recording.recordingId) {
                return
            }

            view.post { updateProgress(recording) }
        }

        private fun updateProgress(recording: Recording) {
            view.recording_group_card_progress.progress = recording.playbackPercent
        }
    }

    /**
     * The three fields are written together by loadRecordings and are read-only from outside.
     */
    var recordings: List<Recording> = mutableListOf()
        private set(value) {
            field = value
        }

    var recordingsBySeason: Map<Int, List<Recording>> = mapOf()
        private set(value) { field = value }

    var seasons: List<Int> = listOf()
        private set(value) { field = value }

    /**
     * This block sits below the property initializers, so they run first. If it ran earlier, those
     * initializers would overwrite what loadRecordings sets.
     */
    init {
        loadRecordings()
    }

    private fun headerText(section: Int): String {
        return RecordingHelpers.seasonLabel(
                groupFragment.requireContext(),
                recordingsBySeason,
                seasons,
                section)
    }

    /**
     * Called only for TvRecordingViewHolder cards, which the casts below rely on.
     */
    private fun onRecordingFocusChange(holder: RecyclerView.ViewHolder, position: Int, recording: Recording, view: View, hasFocus: Boolean) {
        if (hasFocus) {
            val intSeasons = this.seasons
            // The map key found here is a season number, not a section index, and it is 0 when the
            // recording is in no season list.
            val section = recordingsBySeason.entries.find { it.value.contains(recording) }?.key ?: 0
            // After notifying the host, the key listener set in bind is swapped for one that also
            // passes non-play keys to onRecordingKey, so D-pad up can leave the row.
            focusChange(intSeasons, section)

            (holder as TvRecordingViewHolder).view.setOnKeyListener { v, keyCode, event ->
                if (event.isPlayKey()) {
                    RecordingHelpers.playRecording(groupFragment, recording)
                    true
                } else {
                    onRecordingKey(v, keyCode, event)
                }
            }
        }

        // move header up if needed
        if (position == 1) {
            // The header is nudged only for the card at adapter position 1.
            val gridView = groupFragment.view?.findViewById<View>(R.id.group_grid_view)

            if (gridView is HorizontalGridView) {
                val itemIndex = gridView.indexOfChild((holder as TvRecordingViewHolder).view)

                // The header candidate is the grid child just before this card. Index 0 has no
                // predecessor, so it is skipped.
                if (itemIndex > 0) {
                    val viewGroup = gridView.getChildAt(itemIndex - 1)

                    if (viewGroup.tag == "group_header_view") {
                        // Focus shifts the header by -18dp horizontally and -14dp vertically, and
                        // losing focus animates it back to 0.
                        val translationX = viewGroup.context.dip(if (hasFocus) (-18) else 0).toFloat()
                        val translationY = viewGroup.context.dip(if (hasFocus) (-14) else 0).toFloat()

                        AnimatorSet().apply {
                            playTogether(
                                    ObjectAnimator.ofFloat(viewGroup, "translationX", translationX),
                                    ObjectAnimator.ofFloat(viewGroup, "translationY", translationY))
                            duration = 200L
                        }.start()
                    }
                }
            }
        }
    }

    private fun onRecordingKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down counts, so a key's up event is not handled a second time.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        return when (keyCode) {
            // The host decides whether the press is consumed.
            KeyEvent.KEYCODE_DPAD_UP -> focusUp()
            else -> false
        }
    }

    /**
     * Recordings are bucketed by season in the order getOrderedRecordings gives them. mutableMapOf
     * keeps insertion order, so seasons follow first appearance: seasons [2,2,1,2] produce seasons
     * [2,1] and buckets {2:[a,b,d], 1:[c]}.
     */
    fun loadRecordings() {
        val intRecordings = group.getOrderedRecordings()
        recordings = intRecordings

        val intRecordingsBySeason: MutableMap<Int, MutableList<Recording>> = mutableMapOf()

        intRecordings.forEach {
            val season = it.airing.seasonNumber
            val list = intRecordingsBySeason.getOrPut(season) { mutableListOf() }
            list.add(it)
        }

        recordingsBySeason = intRecordingsBySeason

        val orderedSeasons = intRecordingsBySeason.keys.toList()

        seasons = orderedSeasons
        // The host receives the same map and order that the adapter uses for its sections.
        updateSeasons(recordingsBySeason, orderedSeasons)
    }

    /**
     * Cancels the RecordingUpdated subscriptions that bind registered under this holder before the
     * view is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is TvRecordingViewHolder -> RxBus.unregister(holder)
            is RecordingViewHolder -> RxBus.unregister(holder)
        }
        super.onViewRecycled(holder)
    }

    override fun getSectionCount(): Int {
        // Off TV there is one section per season, and on TV a single flat section.
        return if (isNotTv) seasons.size else 1
    }

    override fun getItemCountInSection(section: Int): Int {
        return if (isNotTv) {
            // The extra 1 is the header slot, so a season with 3 recordings has 4 items.
            1 + (recordingsBySeason[seasons[section]]?.size ?: 0)
        } else {
            recordings.size
        }
    }

    override fun getItemType(section: Int, position: Int): Int {
        // Only the first slot of a non-TV section is a header; on TV every slot is a recording.
        return if (isNotTv && position == 0) ViewType.HEADER.ordinal else ViewType.RECORDING.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ViewType.HEADER.ordinal -> {
                // On TV the header gets its own layout and a tag that onRecordingFocusChange looks
                // for before animating it.
                val headerView = LayoutInflater.from(parent.context).inflate(if (ChannelsApp.isTv) R.layout.group_header_view else R.layout.setting_header_view, parent, false)
                if (ChannelsApp.isTv) {
                    headerView.tag = "group_header_view"
                }
                HeaderViewHolder(headerView)
            }
            else -> {
                if (ChannelsApp.isTv) {
                    val recordingView = LayoutInflater.from(parent.context).inflate(R.layout.tv_recording_card, parent, false)
                    TvRecordingViewHolder(recordingView, groupFragment)
                } else {
                    val recordingView = LayoutInflater.from(parent.context).inflate(R.layout.recording_card, parent, false)
                    RecordingViewHolder(recordingView, groupFragment)
                }
            }
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, section: Int, position: Int) {
        when (holder) {
            is RecordingViewHolder -> {
                // position - 1 skips the header slot at offset 0, so position 1 is the season's
                // first recording.
                val recording = recordingsBySeason[seasons[section]]!![position - 1]
                holder.bind(recording)
            }
            is TvRecordingViewHolder -> {
                // On TV the single section indexes straight into the flat recordings list.
                val recording = if (isNotTv) recordingsBySeason[seasons[section]]!![position - 1] else recordings[position]
                holder.bind(group, recording)
                if (ChannelsApp.isTv) {
                    // The focus listener captures this binding's position and recording, and it is
                    // replaced on each bind.
                    holder.view.setOnFocusChangeListener { view, hasFocus ->
                        onRecordingFocusChange(holder, position, recording, view, hasFocus)
                    }
                }
            }
            is HeaderViewHolder -> {
                val view = holder.itemView
                val intSection = section

                view.recording_group_header_text.text = headerText(intSection)

                // wider spacing between headers
                if (ChannelsApp.isTv) {
                    // Every section after the first gets a 24dp start margin, which widens the gap
                    // between seasons.
                    val params = view.layoutParams as ViewGroup.MarginLayoutParams
                    params.marginStart = if (intSection == 0) 0 else view.context.dip(24)
                    view.layoutParams = params
                }
            }
            else -> {}
        }
    }

    /**
     * Header handling
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * getSectionAndOffset turns a flat adapter position into a (section, offset) pair; offset 0 is
     * the header slot, and that slot counts only off TV.
     */
    override fun isHeaderPosition(position: Int): Boolean {
        val positionInfo = getSectionAndOffset(position)
        return positionInfo.second == 0 && isNotTv
    }

    override fun bindHeader(header: View, position: Int) {
        // Only the section part of the pair is needed to choose the label.
        val (intSection) = getSectionAndOffset(position)
        header.recording_group_header_text.text = headerText(intSection)
    }

    override fun getHeaderLayout(position: Int): Int {
        return R.layout.setting_header_view
    }

    /**
     * Every position in a section maps to the flat position of that section's header, so all cards
     * in a season share one sticky header id.
     */
    override fun getHeaderId(position: Int): Int {
        return getFlatPosition(getSectionAndOffset(position).first, 0)
    }
}
