/*
 * Lists the server's non-imported recordings in a sectioned RecyclerView, grouped by airing
 * sourceDate, newest first and capped at 200. Each section is a header at offset 0 followed by one
 * row per recording. When there is nothing to show, a single section holds one message row. The
 * same section math drives the sticky header callbacks. reload rebuilds everything from
 * DvrDiscovery, and removeRecording edits the grouped lists in place. Focusing a card makes the
 * fragment show that recording.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.fromHtmlCompat
import com.lanrivik.android.util.weekdayLabel
import com.lanrivik.app.R

class RecordingsAdapter(private val fragment: RecordingsFragment) : SectionedAdapter<RecyclerView.ViewHolder>(), StickyHeaderDecoration.HeaderListener {

  enum class RecordingsRowType {
    HEADER,
    MESSAGE,
    RECORDING
  }

  class RecordingsHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
  class RecordingsMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
  /**
   * Binds one recording card. Focus on the card drives the fragment's detail display, and a click
   * moves focus into it.
   */
  class RecordingViewHolder(val fragment: RecordingsFragment, private val view: View) : RecyclerView.ViewHolder(view) {

    private val focusListener = CardFocusListener()

    /**
     * Requests focus on the fragment's action button no matter which card was clicked. Nothing
     * happens if the fragment has no view or no such button.
     */
    private fun onButtonClick(view: View) {
      fragment.view?.findViewById<Button>(ResourceIds.action_button)?.requestFocus()
    }

    fun bind(recording: Recording) {
      val progressWheel = RingProgressDrawable()
      progressWheel.setDensity(1f, view.resources.displayMetrics)
      // The error badge shows whenever the recording has any non-null status.
      view.findViewById<ImageView>(ResourceIds.indicator_error).visibility = if (recording.status != null) View.VISIBLE else View.GONE
      view.findViewById<ImageView>(ResourceIds.indicator_progress).setImageDrawable(progressWheel)
      // A recording scheduled on a channel shows airing progress in red. Otherwise the ring shows
      // how much has been played.
      if (recording.airing.isScheduledOnChannel) {
        progressWheel.setColor(view.resources.getColor(R.color.recording_red))
        progressWheel.setLevel(recording.airing.progressPercent)
      } else {
        progressWheel.setColor(view.resources.getColor(R.color.progress_bar))
        progressWheel.setLevel(recording.playbackPercent)
      }

      view.findViewById<TextView>(ResourceIds.recording_title).text = recording.airing.title
      view.findViewById<TextView>(ResourceIds.recording_subtitle).text = recording.airing.seasonEpisodeString
      // The subtitle row collapses when the season/episode string is null or blank.
      view.findViewById<TextView>(ResourceIds.recording_subtitle).visibility = if (recording.airing.seasonEpisodeString?.isNotBlank() == true) View.VISIBLE else View.GONE

      view.findViewById<TextView>(ResourceIds.recording_channel_name).text = recording.airing.channel

      ImageLoader.with(fragment).load(recording.airing.channelImageURL).override(Int.MIN_VALUE).into(view.findViewById<ImageView>(ResourceIds.recording_channel_logo))

      // Listeners are set again on every bind, so a recycled holder acts on its current recording
      // rather than an old one.
      view.setOnClickListener {
        onButtonClick(it)
      }

      view.setOnFocusChangeListener { f, shouldFocus ->
        onFocusChanged(recording, f, shouldFocus)
      }
    }

    /**
     * The card focus listener sees every change, but the fragment is only told on focus gain.
     */
    private fun onFocusChanged(recording: Recording, focused: View, shouldFocus: Boolean) {
      focusListener.onFocusChange(focused, shouldFocus)
      if (!shouldFocus) {
        return
      }

      fragment.showRecording(recording)
    }


  }

  private var empty = true
  val isEmptyState get() = empty
  /**
   * Section titles are sourceDate strings parsed into weekday labels. The label is blank in the
   * empty state or when parsing yields null.
   */
  private fun getHeaderText(position: Int): String = if (empty) ""
  else Airing.sourceDateFormat.parse(titles[position])?.let { weekdayLabel(it) } ?: ""

  /**
   * Titles follow the key order of groupBy, which keeps first-appearance order of the sorted list,
   * so the newest dates come first.
   */
  private var titles = listOf<String>()
  private var allItems: Map<String, List<Recording>> = emptyMap()

  /**
   * removeRecording removes entries from these lists in place through this mutable view.
   */
  fun getAiringsMap() = allItems as Map<String, MutableList<Recording>>

  /**
   * Offset 0 is the header and later offsets are recordings. In the empty state every row is the
   * message.
   */
  override fun getItemType(section: Int, offset: Int): Int {
    if (empty) return RecordingsRowType.MESSAGE.ordinal
    return if (offset == 0) RecordingsRowType.HEADER.ordinal else RecordingsRowType.RECORDING.ordinal
  }

  override fun getSectionCount(): Int {
    if (empty) return 1
    return titles.size
  }

  /**
   * One extra row is added for the header. For example, 3 recordings give 4 rows, at offsets 0 to
   * 3.
   */
  override fun getItemCountInSection(position: Int): Int {
    if (empty) return 1
    val c = allItems[titles[position]]!!
    return c.size + 1
  }

  override fun bindItem(holder: RecyclerView.ViewHolder, position: Int, offset: Int) {
    val view = holder.itemView
    if (holder is RecordingViewHolder) {
      // Offset 1 maps to list index 0 because offset 0 is the header. For example, offset 2 binds
      // c[1].
      val c = allItems[titles[position]]!!
      holder.bind(c[offset - 1])
    } else if (holder is RecordingsHeaderViewHolder) {
      view.findViewById<TextView>(ResourceIds.header_title).text = getHeaderText(position)
    } else if (holder is RecordingsMessageViewHolder) {
      view.findViewById<TextView>(ResourceIds.message_text).text = "<br/><br/><br/>To make recordings, click on an episode in the Guide that you would like to DVR.".fromHtmlCompat()
      view.findViewById<TextView>(ResourceIds.message_text).textSize = 24f

      // TV keeps the 24sp default alignment. Other devices center the text at 18sp.
      if (!ChannelsApp.isTv) {
        view.findViewById<TextView>(ResourceIds.message_text).textAlignment = View.TEXT_ALIGNMENT_CENTER
        view.findViewById<TextView>(ResourceIds.message_text).textSize = 18f
      }
    }
  }

  /**
   * Adds 1 to turn the list index into a section offset past the header. A recording at index 0 of
   * section 2 becomes getFlatPosition(2, 1).
   */
  fun getFlatPosition(r: Recording): Int? {
    val f = locateRecording(r)
    if (f != null) {
      return getFlatPosition(f.first, f.second + 1)
    }

    return null
  }

  /**
   * Returns the section and the index within that section's list, not the adapter offset. It
   * returns null if the date is not a section or the recording is not in it (indexOf compares with
   * equals).
   */
  fun locateRecording(r: Recording): Pair<Int, Int>? {
    val sourceDate = r.airing.sourceDate
    val section = titles.indexOf(sourceDate)
    val offset = allItems[sourceDate]?.indexOf(r) ?: -1
    if (section != -1 && offset != -1) {
      return Pair(section, offset)
    }

    return null
  }

  fun reload() {
    // Imported recordings are dropped, the rest are sorted newest first, the first 200 are kept
    // and then grouped by date. With no server the result is an empty map, which gives the empty
    // state.
    allItems = DvrDiscovery.server?.recordings?.filter { !it.value.isImported }?.values?.sortedWith(RecordingComparator())?.take(200)?.groupBy { it.airing.sourceDate } ?: emptyMap()
    titles = allItems.keys.toList()
    empty = titles.isEmpty()
    notifyDataSetChanged()
  }

  class RecordingComparator : Comparator<Recording> {
    /**
     * Passing o2 first makes the order descending. With times 100 (o1) and 200 (o2),
     * compareValues(200, 100) is positive, so o2 comes first.
     */
    override fun compare(o1: Recording?, o2: Recording?): Int = compareValues(o2!!.airing.time, o1!!.airing.time)
  }


  /**
   * Removes the recording and animates only its row at offset + 1. If that empties the section, a
   * full reload drops the header too. Recordings not found are ignored.
   */
  fun removeRecording(r: Recording) {
    val pos = locateRecording(r)
    if (pos != null) {
      val (section, offset) = pos
      val items = getAiringsMap()[r.airing.sourceDate] ?: return reload()
      items.removeAt(offset)
      if (items.isNotEmpty()) {
        notifyItemRemoved(getFlatPosition(section, offset + 1))
      } else {
        // Empty, remove the entire header section
        reload()
      }
    }
  }

  /**
   * The empty state has no sticky header.
   */
  override fun isHeaderPosition(position: Int): Boolean {
    if (empty) return false
    return getSectionAndOffset(position).second == 0
  }

  override fun bindHeader(view: View, position: Int) {
    val (section, _) = getSectionAndOffset(position)
    view.findViewById<TextView>(ResourceIds.header_title).text = getHeaderText(section)
  }

  /**
   * Uses the flat position of the section's header row, so every row in a section shares one
   * header id.
   */
  override fun getHeaderId(position: Int): Int = getFlatPosition(getSectionAndOffset(position).first, 0)

  override fun getHeaderLayout(position: Int): Int = R.layout.setting_header_view

  /**
   * Dispatches on the ordinals returned by getItemType. Any type other than header or message
   * inflates a recording card.
   */
  override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = when (type) {
    RecordingsRowType.HEADER.ordinal -> {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_header_view, parent, false)
      RecordingsHeaderViewHolder(view)
    }
    RecordingsRowType.MESSAGE.ordinal -> {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_message_view, parent, false)
      RecordingsMessageViewHolder(view)
    }
    else -> {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.recording_list_card, parent, false) as CardView
      RecordingViewHolder(fragment, view)
    }
  }
}
