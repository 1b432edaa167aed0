/*
 * Shows a guide entry's channel, its current airing with a record button, and what airs next.
 * onCreate builds the shadow helper that onCreateView applies to the channel grid, so that order
 * is required. bindEntry stores the current airing, fills the views and then refreshes the record
 * button. Between onResume and onPause the fragment listens on the bus for program updates and
 * refreshes the button when one matches the stored airing.
 */
package com.lanrivik.android

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ShadowOverlayHelper

import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.dvr.ProgramUpdate
import com.lanrivik.android.ui.Button
import com.lanrivik.android.ui.StackedModal
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.PillStack

import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus

class FavoritesGuideFragment : Fragment() {
    lateinit var shadowHelper: ShadowOverlayHelper

    var airing: Airing? = null
        private set


    private fun onProgramUpdate(programUpdate: ProgramUpdate) {
        // Updates for other programs are ignored; with no airing bound, programId is compared
        // against null.
        if (programUpdate.programId != airing?.programID) return

        // Posting queues the refresh on the view's UI thread; nothing runs if the view is already
        // gone.
        view?.post {
            updateRecordButton()
        }
    }


    // Up moves focus back to the channel grid; the other directions are consumed.
    private fun onButtonKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled, so key-up events pass through unconsumed.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {}
            KeyEvent.KEYCODE_DPAD_LEFT -> {}
            KeyEvent.KEYCODE_DPAD_RIGHT -> {}
            KeyEvent.KEYCODE_DPAD_UP -> {
                this.view?.findViewById<HorizontalGridView?>(R.id.channels_grid)?.requestFocus()
            }
            else -> return false
        }

        return true
    }

    private fun onRecordClick(view: View) {
        val airing = airing ?: return

        // The `!!` throws if the fragment is not attached; the transaction is marked for the back
        // stack and then handed to the modal's show with the "dialog" tag.
        fragmentManager!!.beginTransaction()
                .addToBackStack(null)
                .also {
                    StackedModal.createForAiring(airing, "favorites_guide").show(it, "dialog")
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(com.lanrivik.app.R.layout.favorites_guide, container, false)

        val channelsGrid = root.findViewById<HorizontalGridView>(R.id.channels_grid)
        // The cast throws ClassCastException unless the host activity is a PlayerActivity.
        channelsGrid.adapter = QuickGuideAdapter(activity as PlayerActivity, this)
        // shadowHelper is lateinit and is only built in onCreate, which runs before onCreateView.
        shadowHelper.prepareParentForShadow(channelsGrid)

        return root
    }

    override fun onPause() {
        super.onPause()
        Bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // A new subscription is made on every resume, paired with the Bus.unregister(this) call in onPause.
        Bus.observe<ProgramUpdate>()
            .subscribe { onProgramUpdate(it) }
            .registerInBus(this)
    }

    /**
     * Calling this before onCreateView or after the view is destroyed makes the `!!` below throw.
     */
    fun bindEntry(entry: GuideEntry) {
        val view = this.view!!

        view.findViewById<TextView>(R.id.channel_callsign).text = entry.channel.name
        view.findViewById<TextView>(R.id.channel_num).text = entry.channel.number
        val channelLogo = entry.channel.imageURL
        // A logo, when present, replaces the callsign text; otherwise the callsign shows and the
        // logo is hidden.
        if (channelLogo != null) {
            view.findViewById<ImageView>(R.id.channel_logo).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.channel_callsign).visibility = View.GONE
            ImageLoader.with(this)
                .load(channelLogo)
                .into(view.findViewById<ImageView?>(R.id.channel_logo))
        } else {
            view.findViewById<ImageView>(R.id.channel_logo).visibility = View.GONE
            view.findViewById<TextView>(R.id.channel_callsign).visibility = View.VISIBLE
        }

        // The stored airing is what updateRecordButton, onRecordClick and onProgramUpdate later
        // read.
        airing = entry.currentAiring()

        view.findViewById<TextView>(R.id.title).text = airing?.title

        view.findViewById<TextView>(R.id.mini_airing_subtitle).text = airing?.episodeTitleOrFallback
        view.findViewById<TextView>(R.id.mini_airing_subtitle).visibility = if (airing?.episodeTitleOrFallback.isNullOrBlank()) View.GONE else View.VISIBLE

        view.findViewById<TextView>(R.id.mini_airing_season_episode).text = airing?.seasonEpisodeString
        view.findViewById<TextView>(R.id.mini_airing_season_episode).visibility = if (airing?.seasonEpisodeString.isNullOrBlank()) View.GONE else View.VISIBLE

        view.findViewById<PillStack>(R.id.stack).labels = airing?.tags?.toList() ?: emptyList()
        view.findViewById<PillStack>(R.id.stack).importantOnly = true

        view.findViewById<TextView>(R.id.summary).text = airing?.getSummary()

        // Visibility is read back after being set above, so a blank subtitle and a blank
        // season/episode string both count as gone.
        val subtitleGone = view.findViewById<TextView>(R.id.mini_airing_subtitle).visibility == View.GONE
        val seasonGone = view.findViewById<TextView>(R.id.mini_airing_season_episode).visibility == View.GONE
        // With both lines hidden the summary gets 3 lines, for example a movie with no episode
        // info; if either line shows, it gets 2.
        view.findViewById<TextView>(R.id.summary).maxLines = if (subtitleGone && seasonGone) 3 else 2

        updateRecordButton()

        view.findViewById<Button>(R.id.button_record).setOnKeyListener(::onButtonKey)
        view.findViewById<Button>(R.id.button_record).setOnClickListener(::onRecordClick)

        val nextAiring = entry.nextAiring()
        // INVISIBLE keeps the divider and up-next section's space in the layout, unlike GONE.
        if (nextAiring == null) {
            view.findViewById<View>(R.id.divider).visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.up_next_section).visibility = View.INVISIBLE
        } else {
            view.findViewById<View>(R.id.divider).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.up_next_section).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.next_airing_title).text = nextAiring.title

            ImageLoader.with(this)
                    .load(nextAiring.fullImageURL)
                    .roundedCorners(8)
                    .override(Int.MIN_VALUE)
                    .into(view.findViewById<ImageView?>(R.id.next_airing_art))
            val nextAiringText = nextAiring.getUpNextLabel()
            // An ellipsis is appended to the up-next label, e.g. a label "Up next at 9" becomes
            // "Up next at 9...".
            view.findViewById<TextView>(R.id.next_airing_subtitle_text).text = "$nextAiringText..."
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        shadowHelper = ShadowOverlayHelper.Builder().needsOverlay(true).needsRoundedCorner(true).needsShadow(true).build(activity)
    }

    fun updateRecordButton() {
        val view = this.view ?: return
        val baselineGuideRecord = view.findViewById<Button>(R.id.button_record)

        // The button is hidden in kids-only mode, and also unless isTmsOrXmlTv is exactly true, so
        // a null airing hides it.
        baselineGuideRecord.visibility = if (AppSettings.isKidsOnlyMode || airing?.isTmsOrXmlTv != true)
            View.GONE
        else
            View.VISIBLE
        // The text reads "Recording" only when isScheduledOnChannel is true; a null airing gives
        // "Record".
        baselineGuideRecord.text = if (airing?.isScheduledOnChannel == true)
            "Recording"
        else
            "Record"
    }
}
