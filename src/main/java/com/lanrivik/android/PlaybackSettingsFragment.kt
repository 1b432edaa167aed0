/*
 * Shows the player's settings panel as three lists: subtitle tracks, audio tracks and playback
 * options, each topped by a header row that cannot be selected. The two track lists read their
 * rows straight from MpvPlayer. Clicking a track row switches the track in the player and then
 * reloads the list, so the checkmarks follow the player's own state. The options list is rebuilt
 * only from the values passed to updateOptions, and its clicks go back to the hosting
 * PlayerActivity through two function references. All three adapters stay empty until
 * updateOptions runs, and the subtitle list is shown or hidden only when updateOptions runs after
 * the view exists.
 */
package com.lanrivik.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.lanrivik.android.util.AppSettings
import com.lanrivik.app.R

import io.mpv.MpvPlayer

import org.jetbrains.anko.find

import java.util.Locale

class PlaybackSettingsFragment : Fragment() {

    /**
     * The adapters are created with the fragment rather than with its view, so they keep their
     * rows if the view is recreated.
     */
    private val audioTrackAdapter = AudioTrackAdapter()
    private val subtitleTrackAdapter = SubtitleTrackAdapter()
    /**
     * Bound references to this fragment's methods, so the adapter looks up the host activity only
     * when it needs it rather than at construction time.
     */
    private val optionAdapter = OptionAdapter(this::isAutoPlayAvailable, this::optionCallback)

    /**
     * requireActivity throws when the fragment is not attached; the safe cast gives null when the
     * host is some other activity, and both callers below then fall back.
     */
    private val playerActivity: PlayerActivity?
        get() = requireActivity() as? PlayerActivity

    fun isAutoPlayAvailable(): Boolean {
        return playerActivity?.hasNextInPlaylist() ?: false
    }

    /**
     * Returns null and drops the click when the host is not a PlayerActivity.
     */
    fun optionCallback(o: Option): Unit? {
        return playerActivity?.onOptionSelected(o)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.playback_settings, container, false)

        root.findViewById<ListView>(R.id.subtitleTracks).also {
            // Section header with a transparent background
            val header = inflater.inflate(R.layout.setting_header_view, root.findViewById(R.id.subtitleTracks), false)
            // The header is inflated with the list as its parent so it gets list layout params,
            // but it is not attached; addHeaderView below adds it with isSelectable false, so it
            // cannot be clicked. The adapters still see positions starting at 0 below the header.
            header.findViewById<TextView>(R.id.setting_name_view).setBackgroundColor(resources.getColor(android.R.color.transparent))
            header.findViewById<TextView>(R.id.setting_name_view).text = "Closed Captions"
            root.findViewById<ListView>(R.id.subtitleTracks).addHeaderView(header, null, false)

            // Lets focus move into the focusable children of each row instead of stopping at the
            // row itself.
            root.findViewById<ListView>(R.id.subtitleTracks).itemsCanFocus = true
            root.findViewById<ListView>(R.id.subtitleTracks).adapter = subtitleTrackAdapter
        }

        root.findViewById<ListView>(R.id.audioTracks).also {
            // Section header with a transparent background
            val header = inflater.inflate(R.layout.setting_header_view, root.findViewById(R.id.audioTracks), false)
            header.findViewById<TextView>(R.id.setting_name_view).setBackgroundColor(resources.getColor(android.R.color.transparent))
            header.findViewById<TextView>(R.id.setting_name_view).text = "Audio Language"
            root.findViewById<ListView>(R.id.audioTracks).addHeaderView(header, null, false)

            root.findViewById<ListView>(R.id.audioTracks).itemsCanFocus = true
            root.findViewById<ListView>(R.id.audioTracks).adapter = audioTrackAdapter
        }

        root.findViewById<ListView>(R.id.options).also {
            // Section header with a transparent background
            val header = inflater.inflate(R.layout.setting_header_view, root.findViewById(R.id.options), false)
            header.findViewById<TextView>(R.id.setting_name_view).setBackgroundColor(resources.getColor(android.R.color.transparent))
            header.findViewById<TextView>(R.id.setting_name_view).text = "Options"
            root.findViewById<ListView>(R.id.options).addHeaderView(header, null, false)

            root.findViewById<ListView>(R.id.options).itemsCanFocus = true
            root.findViewById<ListView>(R.id.options).adapter = optionAdapter
        }

        return root
    }

    /**
     * Reloads both track lists from the player and rebuilds the options from the given values.
     * Only the subtitle list is hidden when it has no rows; the audio list stays visible even when
     * empty.
     */
    fun updateOptions(autoPlay: Boolean, timer: SleepTimer, showStats: Boolean) {
        audioTrackAdapter.loadTracks()
        subtitleTrackAdapter.loadTracks()
        optionAdapter.updateOptions(autoPlay, timer, showStats)
        view?.findViewById<ListView?>(R.id.subtitleTracks)?.isVisible = subtitleTrackAdapter.tracks.size > 0
    }

    class SubtitleTrackAdapter : BaseAdapter() {
        /**
         * Raw track maps from MpvPlayer. The keys read here are lang, title, selected and id.
         * labels is built from the same array, so it always has the same length and order.
         */
        var tracks: Array<out Map<String, Any?>> = arrayOf()
            private set
        var labels: Array<String> = arrayOf()
            private set

        fun loadTracks() {
            this.tracks = MpvPlayer.subtitleTracks

            // Builds each label from the language name, falling back to a track number, then
            // appends the title unless the title mentions bitrate. For example, lang "fr" with
            // title "SDH" gives "French (SDH)" under an English default locale, and a third track
            // with no lang and no title gives "Track 3".
            this@SubtitleTrackAdapter.labels = this.tracks.mapIndexed { index, it ->
                var label = if (it["lang"] is String) {
                    Locale(it["lang"] as String).displayLanguage
                } else {
                    ""
                }
                if (label.isBlank()) {
                    label = "Track ${index+1}"
                }
                val title = it["title"] as? String
                if (title != null && !title.contains("bitrate")) {
                    label = "$label ($title)"

                }
                label
            }.toTypedArray()

            // Makes the ListView ask again for the count and rebind its visible rows.
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return tracks.size
        }

        override fun getItem(position: Int): Any? {
            return labels[position]
        }

        /**
         * The id is the row position, not the player's track id.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is passed in, so the row layout must be a CardView.
            // The transparent background and ripple are set on every bind.
            val view = (convertView as CardView? ?: LayoutInflater.from(parent.context).inflate(R.layout.dialog_list_item, parent, false) as CardView).apply {
                setCardBackgroundColor(resources.getColor(android.R.color.transparent))
                foreground = resources.getDrawable(R.drawable.foreground_light_purple_ripple)
            }

            view.find<TextView>(android.R.id.text1).apply {
                text = labels[position]
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            view.findViewById<AppCompatTextView>(R.id.checkmark).apply {
                // The checkmark shows only when selected is exactly Boolean true; a missing or
                // non-Boolean value hides it.
                isVisible = tracks[position]["selected"] == true
            }

            // Tapping the selected track sends id 0 to the player and stores captions as off.
            // Tapping any other track selects it by its id, which must be a Long, and stores
            // captions as on.
            view.setOnClickListener {
                if (tracks[position]["selected"] == true) {
                    MpvPlayer.setSubtitleTrack(0)
                    AppSettings.setCcEnabled(false)
                } else {
                    MpvPlayer.setSubtitleTrack(tracks[position]["id"] as Long)
                    AppSettings.setCcEnabled(true)
                }
                // Reloading from the player, rather than flipping flags locally, keeps the
                // checkmarks in step with what the player actually selected.
                loadTracks()
            }

            return view
        }
    }

    class AudioTrackAdapter : BaseAdapter() {
        var tracks: Array<out Map<String, Any?>> = arrayOf()
            private set
        var labels: Array<String> = arrayOf()
            private set

        fun loadTracks() {
            this.tracks = MpvPlayer.audioTracks

            // The visual-impaired flag takes priority over the language. When it is set, the label
            // becomes the fixed service name, though a title can still be appended.
            this@AudioTrackAdapter.labels = this.tracks.mapIndexed { index, it ->
                var label = if (it["visual-impaired"] == true) {
                    "Descriptive Video Service"
                } else {
                    if (it["lang"] is String) {
                        Locale(it["lang"] as String).displayLanguage
                    } else {
                        ""
                    }
                }
                if (label.isBlank()) {
                    label = "Track ${index+1}"
                }
                val title = it["title"] as? String
                if (title != null && !title.contains("bitrate")) {
                    label = "$label ($title)"
                }
                label
            }.toTypedArray()

            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return tracks.size
        }

        override fun getItem(position: Int): Any? {
            return labels[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = (convertView as CardView? ?: LayoutInflater.from(parent.context).inflate(R.layout.dialog_list_item, parent, false) as CardView).apply {
                setCardBackgroundColor(resources.getColor(android.R.color.transparent))
                foreground = resources.getDrawable(R.drawable.foreground_light_purple_ripple)
            }

            view.find<TextView>(android.R.id.text1).apply {
                text = labels[position]
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            view.findViewById<AppCompatTextView>(R.id.checkmark).apply {
                isVisible = tracks[position]["selected"] == true
            }

            // Works like the subtitle toggle, with id 0 on a second tap, but no setting is stored
            // for audio.
            view.setOnClickListener {
                if (tracks[position]["selected"] == true) {
                    MpvPlayer.setAudioTrack(0)
                } else {
                    MpvPlayer.setAudioTrack(tracks[position]["id"] as Long)
                }
                loadTracks()
            }

            return view
        }
    }

    /**
     * Each option carries the value to display and to act on; the labels are fixed strings.
     */
    sealed class Option {
        abstract val label: String
        data class AutoPlay(val enabled: Boolean) : Option() {
            override val label: String
                get() = "Auto Play"
        }
        /**
         * Fully qualified because the nested name SleepTimer would otherwise refer to this class
         * itself.
         */
        data class SleepTimer(val options: com.lanrivik.android.SleepTimer) : Option() {
            override val label: String
                get() = "Sleep Timer"
        }
        data class ShowStats(val enabled: Boolean) : Option() {
            override val label: String
                get() = "Show Stats"
        }
    }

    class OptionAdapter(private val isAutoPlayAvailable: () -> Boolean, val optionCallback: (Option) -> Unit) : BaseAdapter() {
        var options: List<Option> = emptyList()
            private set

        fun updateOptions(autoPlay: Boolean, sleepTimer: SleepTimer, showStats: Boolean) {
            // AutoPlay comes first only when the playlist has a next item, so the list has either
            // three rows or just [SleepTimer, ShowStats].
            this.options = (if (isAutoPlayAvailable()) {
                listOf(Option.AutoPlay(autoPlay))
            } else {
                emptyList()
            }) + listOf(Option.SleepTimer(sleepTimer), Option.ShowStats(showStats))

            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return options.size
        }

        /**
         * Returns the label rather than the Option object.
         */
        override fun getItem(position: Int): Any? {
            return options[position].label
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = (convertView as CardView? ?: LayoutInflater.from(parent.context).inflate(R.layout.dialog_list_item, parent, false) as CardView).apply {
                setCardBackgroundColor(resources.getColor(android.R.color.transparent))
                foreground = resources.getDrawable(R.drawable.foreground_light_purple_ripple)
            }

            view.find<TextView>(android.R.id.text1).apply {
                text = options[position].label
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            view.findViewById<AppCompatTextView>(R.id.checkmark).apply {
                // Only the two boolean options can show a checkmark; the sleep timer row instead
                // shows its shortText in whichSetting.
                val selected = when (val o = options[position]) {
                    is Option.AutoPlay -> o.enabled
                    is Option.ShowStats -> o.enabled
                    else -> false
                }
                isVisible = selected
            }
            view.findViewById<AppCompatTextView>(R.id.whichSetting).apply {
                when (val o = options[position]) {
                    is Option.SleepTimer -> {
                        text = o.options.shortText
                        isVisible = true
                    }
                    else -> {
                        isVisible = false
                    }
                }
            }

            // Passes the Option as it was built, with its old value. The redraw does not change
            // any row, because options changes only when updateOptions is called again.
            view.setOnClickListener {
                optionCallback(options[position])
                notifyDataSetChanged()
            }

            return view
        }
    }
}
