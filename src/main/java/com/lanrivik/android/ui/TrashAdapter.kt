/*
 * Lists the DVR server's deleted recordings, newest deletion first, and lets the user restore each
 * one or delete it for good through dialogs. Rows are of three kinds: a manage header that only TV
 * shows at position 0, a message row when the list is empty, and a recording card. getItemCount,
 * getItemViewType and the index shifts used in binding and removal must all agree on that layout.
 * The recordings list and isEmpty are the shared state: loadRecordings fills them, and each
 * removal updates both and then tells the RecyclerView.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.PillStack
import com.lanrivik.android.util.fromHtmlCompat
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.app.R
import org.jetbrains.anko.dip

class TrashAdapter(val fragment: TrashFragment): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  var recordings = mutableListOf<Recording>()
    private set
  /**
   * Starts true, so before the first load the adapter shows only the message row, plus the header
   * on TV.
   */
  var isEmpty = true

  fun loadRecordings() {
    val recordingsMap = DvrDiscovery.server?.deletedRecordings
    // A missing server or map gives an empty list rather than null, and the list is replaced
    // whole, hence the full refresh.
    this.recordings = recordingsMap?.values?.sortedWith(DateDescComparator())?.toMutableList() ?: mutableListOf()
    isEmpty = this.recordings.isEmpty()
    notifyDataSetChanged()
  }

  /**
   * Example: on TV with 3 recordings this is 4 rows, with the header at row 0; with none it is 2
   * rows, header then message. On a phone an empty trash gives 1 message row.
   */
  override fun getItemCount(): Int = when {
    ChannelsApp.isTv && isEmpty -> 2
    !isEmpty -> if (ChannelsApp.isTv) recordings.size + 1 else recordings.size
    else -> 1
  }

  /**
   * Position 0 is checked before isEmpty, so on TV the header wins even when the trash is empty.
   */
  override fun getItemViewType(position: Int): Int = when {
    position == 0 && ChannelsApp.isTv -> ViewType.MANAGE.ordinal
    isEmpty    -> ViewType.MESSAGE.ordinal
    else       -> ViewType.TRASH.ordinal
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val v = holder.itemView
    when (holder) {
      is ManageHeaderHolder -> {
        v.findViewById<TextView>(R.id.trash_header_title).text = fragment.title2
        v.findViewById<AppCompatTextView>(R.id.trash_header_subtitle).text = fragment.subtitle
        val emptyButton = v.findViewById<Button>(R.id.empty_button)
        // The empty button hides once the trash is empty, so a later rebind must happen after
        // isEmpty changes.
        emptyButton.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        emptyButton.setOnClickListener(::onEmptyButtonClick)
      }
      is MessageHolder -> {
        val textView = v.findViewById<TextView>(R.id.message_text)
        textView.text = "<br/><br/><br/>The trash is currently empty.".fromHtmlCompat()
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        textView.textSize = 24f
      }

      is RecordingHolder -> {
        // the TV layout has a header row before the recordings
        val i = if (ChannelsApp.isTv) position - 1 else position
        val rec = recordings[i]
        val airing = rec.airing

        v.findViewById<TextView>(R.id.airing_title).text = airing.titleWithDetails

        val subtitle = airing.episodeTitleOrFallback
        v.findViewById<TextView>(R.id.airing_subtitle).apply {
          text = subtitle
          visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        val seasonEpisode = airing.seasonEpisodeString
        v.findViewById<TextView>(R.id.airing_season_episode).apply {
          text = seasonEpisode
          visibility = if (seasonEpisode.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        v.findViewById<TextView>(R.id.airing_status).text = rec.deleteScheduleText

        v.findViewById<TextView>(R.id.airing_category).text = airing.categories?.firstOrNull()
        v.findViewById<TextView>(R.id.airing_rating).text = airing.qualityRatingValue?.toString()
        v.findViewById<TextView>(R.id.airing_channel).text = airing.channelName
        v.findViewById<PillStack>(R.id.pill_stack).apply {
          importantOnly = true
          labels = airing.tags?.toList() ?: listOf()
        }

        // Listeners are set on every bind because a recycled card may have been bound to another
        // recording.
        v.onFocusChangeListener = CardFocusListener()

        ImageLoader.with(fragment)
          .load(airing.fullImageURL)
          .placeholder(R.drawable.guide_image_placeholder)
          .roundedCorners(4)
          .into(v.findViewById<ImageView>(R.id.airing_image))

        ImageLoader.with(fragment)
          .load(airing.fullImageURL)
          .into(v.findViewById<ImageView>(R.id.airing_background))

        v.setOnClickListener { onRecordingClick(v, rec, it) }
      }

      else -> {}
    }
  }

  /**
   * Any type other than MANAGE or MESSAGE gets a recording card.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context = parent.context

    if (viewType == ViewType.MANAGE.ordinal) {
      val v = LayoutInflater.from(context)
        .inflate(R.layout.trash_manage_header, parent, false)
      return ManageHeaderHolder(v)
    }

    if (viewType != ViewType.MESSAGE.ordinal) {
      val cardView = LayoutInflater.from(context)
        .inflate(R.layout.airing_card, parent, false) as CardView
      // On a phone the cards become flat, square-cornered rows with a 1dp top gap that acts as a
      // separator.
      if (!ChannelsApp.isTv) {
        cardView.radius = 0f

        val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin, cardView.dip(1), params.rightMargin, params.bottomMargin)
        cardView.layoutParams = params
      }
      return RecordingHolder(cardView)
    }

    val v = LayoutInflater.from(context)
      .inflate(R.layout.setting_message_view, parent, false)
    return MessageHolder(v)
  }

  private fun onEmptyButtonClick(view: View) {
    fragment.confirmEmptyTrash()
  }

  private fun onRecordingClick(view: View, file: Recording, vv: View) {
    val context = view.context

    // Restore is preselected, and the answer is matched by its label text, so the labels here and
    // in the branches below must stay the same.
    showSingleChoiceDialog(context, file.airing.title, file.deleteScheduleText, arrayOf("Delete Now", "Restore", "Cancel"), destructiveIndex = 0, preselectIndex = 1) { _, s ->
      when (s) {
        "Delete Now" -> {
          val title = "Delete " + file.airing.type.capitalize()
          val message = "Are you sure you want to delete this " + file.airing.type + " permanently?"

          // The second dialog passes back an index, and index 0 is Delete.
          showSingleChoiceDialog(context, title, message, arrayOf("Delete", "Cancel"), destructiveIndex = 0) { i, _ ->
            if (i == 0) {
              val index = recordings.indexOf(file)
              if (index > -1) {
                recordings.removeAt(index)
                // On TV, the header at row 0 shifts each recording down one row: list index 2 is
                // adapter position 3.
                notifyItemRemoved(if (ChannelsApp.isTv) index + 1 else index)
                DvrDiscovery.server!!.permanentlyDeleteRecording(file)
                isEmpty = recordings.isEmpty()
                if (isEmpty) {
                  // After the last recording goes, getItemCount still reports a message row (plus
                  // the header on TV), which one removal notice cannot describe, so a full refresh
                  // rebuilds the rows and hides the empty button.
                  notifyDataSetChanged()
                }
              }
            }
          }
        }

        "Restore" -> {
          val index = recordings.indexOf(file)
          if (index > -1) {
            recordings.removeAt(index)
            // The same shift and empty-list refresh apply here as for permanent deletion.
            notifyItemRemoved(if (ChannelsApp.isTv) index + 1 else index)
            DvrDiscovery.server!!.undeleteRecording(file)
            isEmpty = recordings.isEmpty()
            if (isEmpty) {
              notifyDataSetChanged()
            }
          }
        }
      }
    }
  }

  enum class ViewType {
    MANAGE,
    MESSAGE,
    TRASH
  }

  class ManageHeaderHolder(view: View): RecyclerView.ViewHolder(view)
  class MessageHolder(view: View): RecyclerView.ViewHolder(view)
  class RecordingHolder(view: View): RecyclerView.ViewHolder(view)

  class DateDescComparator: Comparator<Recording> {
    /**
     * The arguments are swapped to sort in descending order: recordings deleted at 9 and at 5 are
     * listed 9 first.
     */
    override fun compare(a: Recording, b: Recording) = compareValues(b.deletedAt, a.deletedAt)
  }
}
