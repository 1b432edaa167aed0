/*
 * Shows a recording's details in a stacked modal and keeps them current while it is open. onCreate
 * looks up the recording on the discovered DVR server by the "recording" argument id and keeps the
 * "source" argument; onResume then binds the fixed airing details and actions through bindAiring
 * and the changing watch state through bindRecordingStatus. From onStart to onStop the fragment
 * listens on an event bus for RecordingUpdated and MinutelyTick events, rebinding the status on
 * the UI thread or closing the modal when the recording is deleted. On non-TV devices, More
 * Episodes and Delete move from buttons into a menu dialog. A recording id returned by the player
 * is passed on as a fragment result.
 */
package com.lanrivik.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.MainActivity
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.R
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.moveToTrash
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.events.MinutelyTick
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.PillStack
import com.lanrivik.android.util.applyTint
import com.lanrivik.android.util.logDebug

import org.jetbrains.anko.support.v4.withArguments

/**
 * Modal showing the details of a recording, with actions to play it, mark it watched or delete it.
 */
class RecordingModalFragment : StackedModal.StackedModalFragment() {
    /**
     * Set once in onCreate and null when there is no server or no match for the id, in which case
     * every bind method returns without touching the views.
     */
    var recording: Recording? = null
        private set
    /**
     * Taken from the "source" argument; only the value "group" matters, and it hides More
     * Episodes.
     */
    private var source: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return LayoutInflater.from(context).inflate(com.lanrivik.app.R.layout.recording_modal, container, false)
    }

    override fun onResume() {
        logDebug("RecordingModal", "onResume: ${recording?.recordingId}")
        super.onResume()

        // Rebinding on every resume picks up changes made while another screen, such as the
        // player, was in front; both guards return quietly.
        val v = view ?: return
        val recording = recording ?: return
        bindAiring(v, recording.airing)
        bindRecordingStatus(v)
    }

    override fun onStart() {
        super.onStart()
        // Only events for this recording's id are handled, and the subscription is tracked under
        // this fragment so unregister(this) in onStop releases it.
        lib.rxbus.core.RxBus.bus.ofType(RecordingUpdated::class.java).subscribe(rx.functions.Action1<RecordingUpdated> { re: RecordingUpdated ->
            if (re.id == recording?.recordingId) {
                val v = view ?: return@Action1
                // Posting to the view's queue runs the rebinding on the UI thread.
                v.post {
                    if (re.isDeleted) {
                        // Recording was deleted, dismiss the modal
                        stackedModal?.dismissAllowingStateLoss()
                        // Returning here stops bindRecordingStatus from running for a recording
                        // that no longer exists.
                        return@post
                    }

                    bindRecordingStatus(v)
                }
            }
        }).let { lib.rxbus.core.RxBusUtil.track(it, this) }

        lib.rxbus.core.RxBus.bus.ofType(MinutelyTick::class.java).subscribe(rx.functions.Action1<MinutelyTick> {
            // Only recordings whose airing is scheduled on a channel are refreshed each minute,
            // since that flag controls the recording_status badge.
            if (recording?.airing?.isScheduledOnChannel == true) {
                val v = view ?: return@Action1
                v.post { bindRecordingStatus(v) }
            }
        }).let { lib.rxbus.core.RxBusUtil.track(it, this) }
    }

    override fun onStop() {
        super.onStop()

        // Subscriptions from onStart are dropped here, so a stopped fragment handles no events and
        // a restart does not stack duplicate listeners.
        lib.rxbus.core.RxBus.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results from the player that carry data are used; other request codes
        // and cancelled results are ignored.
        if (requestCode == PlayerActivity.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("recording")) {
                val result = bundleOf("recording" to data.getStringExtra("recording"))
                // The watched recording id is passed on under "last_watched_recording" to any
                // fragment-result listener; if the extra holds no string, the bundle value is
                // null.
                setFragmentResult("last_watched_recording", result)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs before onCreateView and onResume, so the lookup is done before any binding
        // reads the field.
        recording = DvrDiscovery.server?.findRecording(arguments?.getString("recording"))
        source = arguments?.getString("source")
    }

    /**
     * Binds the parts of the modal that do not change while it is open, such as text, images,
     * badges and click listeners, using the recording captured here in every listener.
     */
    private fun bindAiring(v: View, airing: Airing) {
        val recording = recording ?: return

        v.findViewById<TextView>(R.id.title).text = airing.title
        v.findViewById<TextView>(R.id.airing_subtitle).let { subtitle ->
            subtitle.text = airing.episodeTitleOrFallback
            // A blank subtitle is hidden so no empty row is left in the layout.
            subtitle.visibility = if (airing.episodeTitleOrFallback.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.airing_season_episode).let { subtitle2 ->
            subtitle2.text = airing.seasonEpisodeAndAirDate
            subtitle2.visibility = if (v.findViewById<TextView>(R.id.airing_season_episode).text.isNullOrBlank())
                View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.description).text = airing.getSummary()
        // Null tags become an empty list, so the label stack is cleared and not left with stale
        // labels.
        v.findViewById<PillStack>(R.id.labels).labels = airing.tags?.asList() ?: listOf()

        v.findViewById<ImageView>(R.id.airing_error_icon).let { statusIcon ->
            statusIcon.applyTint(recording.status?.color)
            // The status icon and message are shown only when the recording has a status, and the
            // icon is tinted with that status's color.
            statusIcon.visibility = if (recording.status != null) View.VISIBLE else View.GONE
        }
        v.findViewById<TextView>(R.id.airing_error_message).let { statusMessage ->
            statusMessage.text = recording.status?.message
            statusMessage.visibility = if (recording.status != null) View.VISIBLE else View.GONE
        }

        // More Episodes is hidden for movies, sports and recordings opened from a group
        val hideMoreEpisodes = airing.isMovie || airing.isSports || "group" == source
        // The favorite badge needs both the favorited flag and a full image to sit on.
        v.findViewById<TextView>(R.id.fav_badge).visibility = if (recording.favorited
            && airing.fullImageURL != null
        ) View.VISIBLE else View.GONE

        if (!ChannelsApp.isTv) {
            val moreEpsButton = v.findViewById<Button>(R.id.button_more_episodes)
            moreEpsButton.visibility = View.GONE
            val deleteButton = v.findViewById<Button>(R.id.button_delete)
            deleteButton.visibility = View.GONE

            // Menu order, traced: watched, not kids-only, recording allowed, not a movie gives
            // Mark Unwatched, More Episodes, Delete; in kids-only mode Delete is removed and
            // indexOf then gives -1 for destructiveIndex.
            val items = mutableListOf("Delete")
            if (AppSettings.isKidsOnlyMode || !AppSettings.isRecordingAllowed(recording)) {
                items.remove("Delete")
            }

            if (!hideMoreEpisodes) {
                items.add(0, "More Episodes")
            }

            items.add(0, if (recording.watched) "Mark Unwatched" else "Mark Watched")
            v.findViewById<Button>(R.id.menu).setOnClickListener {
                DialogHelper.showSingleChoiceDialog(
                    v.context, null, null, items.toTypedArray(),
                    destructiveIndex = items.indexOf("Delete")
                ) { _, picked ->
                    when (picked) {
                        "Mark Watched" -> {
                            recording.markWatched(true)
                        }

                        "Mark Unwatched" -> {
                            recording.markWatched(false)
                        }

                        "More Episodes" -> {
                            stackedModal?.dismiss()
                            val mainActivity = activity as? MainActivity
                            // Replaces the main content with a GroupFragment for this recording's
                            // group, with slide animations, and adds it to the back stack so Back
                            // returns to the previous screen.
                            mainActivity?.mainFragment!!.childFragmentManager.beginTransaction()
                                .setCustomAnimations(
                                    com.lanrivik.app.R.anim.enter_from_right, com.lanrivik.app.R.anim.exit_to_left,
                                    com.lanrivik.app.R.anim.enter_from_left, com.lanrivik.app.R.anim.exit_to_right
                                )
                                .replace(
                                    com.lanrivik.app.R.id.content_frame,
                                    GroupFragment().withArguments("group" to recording.groupId), "group"
                                )
                                .addToBackStack("group")
                                .commit()
                        }

                        "Delete" -> {
                            // Reuses the hidden delete button's listener, set further down, so the
                            // menu and the TV button share one trash flow; callOnClick runs it
                            // even though the button is GONE.
                            v.findViewById<Button>(R.id.button_delete).callOnClick()
                        }
                    }
                }
            }
        } else {
            // On TV the actions stay as buttons, and the menu offers only the watched toggle and
            // Cancel, which does nothing.
            val moreEpsButton: Button = v.findViewById(R.id.button_more_episodes)
            moreEpsButton.visibility = if (hideMoreEpisodes) View.GONE else View.VISIBLE

            val deleteButton: Button = v.findViewById(R.id.button_delete)
            deleteButton.visibility = if (AppSettings.isKidsOnlyMode || !AppSettings.isRecordingAllowed(recording))
                View.GONE else View.VISIBLE

            v.findViewById<Button>(R.id.menu).setOnClickListener {
                val options = arrayOf(
                    if (recording.watched) "Mark Unwatched" else "Mark Watched",
                    "Cancel"
                )
                DialogHelper.showSingleChoiceDialog(
                    v.context, null, null, options
                ) { _, picked ->
                    when (picked) {
                        "Mark Watched" -> {
                            recording.markWatched(true)
                        }

                        "Mark Unwatched" -> {
                            recording.markWatched(false)
                        }

                        "Cancel" -> {
                        }
                    }
                }
            }
        }

        // This runs after the generic binding above, so for movies these values replace the
        // episode subtitle, season line and short summary.
        if (airing.isMovie) {
            // For movies, show the long description, the cast and the director instead
            v.findViewById<TextView>(R.id.description).text = airing.longSummary
            v.findViewById<TextView>(R.id.airing_subtitle).let { subtitle ->
                subtitle.text = airing.topCast?.joinToString(", ")
                subtitle.visibility = if (v.findViewById<TextView>(R.id.airing_subtitle).text.isNullOrBlank())
                    View.GONE else View.VISIBLE
            }
            v.findViewById<TextView>(R.id.airing_season_episode).let { subtitle2 ->
                subtitle2.text = if (airing.director != null) "Directed by: ${airing.director}" else null
                subtitle2.visibility = if (v.findViewById<TextView>(R.id.airing_season_episode).text.isNullOrBlank())
                    View.GONE else View.VISIBLE
            }
        }

        // Int.MIN_VALUE loads the images at their original size
        ImageLoader.with(this).load(airing.fullImageURL)
            .roundedCorners(4)
            .override(Int.MIN_VALUE)
            .into(v.findViewById<ImageView>(R.id.image))
        // The channel logo also loads at its original size but without the rounded corners.
        ImageLoader.with(this).load(airing.channelImageURL)
            .override(Int.MIN_VALUE)
            .into(v.findViewById<ImageView>(R.id.channel_image))

        // Recordings that are not strm links play through their group, which launches the player
        // with startActivityForResult so onActivityResult gets the result; if the group is not
        // found, the tap does nothing.
        v.findViewById<Button>(R.id.play_button).setOnClickListener {
            if (!recording.isStrmLink) {
                val group = DvrDiscovery.server?.groups?.get(recording.groupId)
                if (group != null) {
                    group.play(
                        requireActivity(), recording.recordingId
                    ) { intent, request ->
                        startActivityForResult(intent, request)
                    }
                }
            } else {
                recording.playInExternalApp(requireContext())
            }
        }
        // The TV More Episodes button dismisses the modal and opens the group view, also hiding
        // the sidebar; it does nothing when there is no activity or main fragment.
        v.findViewById<Button>(R.id.button_more_episodes).setOnClickListener {
            stackedModal?.dismiss()
            val mainActivity = activity as MainActivity?
            val mainFragmentManager = mainActivity?.mainFragment?.childFragmentManager
            mainFragmentManager?.run {
                beginTransaction().apply {
                    addToBackStack("group")
                    hideSideBar(this@apply, this@run)
                    replace(
                        com.lanrivik.app.R.id.content_frame,
                        GroupFragment().withArguments("group" to recording.groupId), "group"
                    )
                    commit()
                }
            }
        }
        // moveToTrash receives a callback; once it runs, the recording is deleted, the modal is
        // closed allowing state loss in case its state is already saved, and done() is called
        // last.
        v.findViewById<Button>(R.id.button_delete).setOnClickListener {
            moveToTrash(
                v.context, recording
            ) { done ->
                recording.deleteRecording()
                stackedModal?.dismissAllowingStateLoss()
                done()
            }
        }
    }

    /**
     * Binds the parts that can change while the modal is open; it is called from onResume, from
     * RecordingUpdated events and from the minute ticks.
     */
    private fun bindRecordingStatus(v: View) {
        val recording = recording ?: return

        v.findViewById<Button>(R.id.button_mark_watched).let { watchedButton ->
            watchedButton.text = if (recording.watched) "Mark Unwatched" else "Mark Watched"
            // The label and icon both flip with the watched flag, so they always name the action a
            // tap would take.
            watchedButton.setIconByName(if (recording.watched) "eye-slash" else "eye")
        }
        v.findViewById<Button>(R.id.button_mark_watched).setOnClickListener {
            // The toggle goes through the server, and the updated label is expected to arrive
            // through a RecordingUpdated event that calls this method again.
            DvrDiscovery.server!!.setRecordingWatched(recording, !recording.watched)
        }

        // With max fixed at 100, playbackPercent maps straight onto the bar, so 37 fills 37 of 100
        // steps.
        v.findViewById<ProgressBar>(R.id.watch_progress).max = 100
        v.findViewById<ProgressBar>(R.id.watch_progress).progress = recording.playbackPercent
        // The recording_status badge is visible only while the airing is scheduled on a channel,
        // which is why MinutelyTick re-runs this method for such recordings.
        v.findViewById<AppCompatTextView>(R.id.recording_status).visibility = if (recording.airing.isScheduledOnChannel) View.VISIBLE else View.GONE
        v.findViewById<TextView>(R.id.duration).text = recording.durationText
        v.findViewById<TextView>(R.id.created_at).text = recording.createdAtText
    }
}
