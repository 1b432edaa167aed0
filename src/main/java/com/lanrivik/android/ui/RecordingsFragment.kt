/*
 * Shows a grid of DVR recordings next to a detail pane for one recording, with watch, delete and
 * more-info buttons. onCreateView attaches the adapter and sticky headers to the grid and hides
 * card parts the pane does not use. onResume reloads the adapter and subscribes to bus events, and
 * onPause unsubscribes them. Bus events post adapter reloads onto the view. Coming back from the
 * player looks up the returned recording, shows it in the pane and scrolls the grid to it.
 */
package com.lanrivik.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN
import androidx.leanback.widget.BaseGridView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.android.dvr.moveToTrash
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.StickyHeaderDecoration
import com.lanrivik.android.util.applyTint
import com.lanrivik.android.util.log
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import kotlinx.android.synthetic.main.recordings.view.*
import org.jetbrains.anko.support.v4.withArguments

class RecordingsFragment : ToolbarFragment("\uf111", "Recordings") {
    private val tag: String = "RecordingsFragment"
    /**
     * The same adapter instance outlives each view and is reattached in every onCreateView, so it
     * is reloaded on resume rather than rebuilt.
     */
    private val adapter = RecordingsAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.recordings, container, false)
        view.recordings_grid.setAdapter(adapter)
        view.recordings_grid.addItemDecoration(StickyHeaderDecoration(adapter))
        // On TV, focus scrolling keeps the focused row aligned. Elsewhere the grid scrolls only
        // enough to reveal the focused item, with no alignment offset.
        if (ChannelsApp.isTv()) {
            view.recordings_grid.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED)
        } else {
            view.recordings_grid.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ITEM)
            view.recordings_grid.setItemAlignmentOffset(0)

        }

        view.toolbar_title.setText(title2)
        view.toolbar_subtitle.setText(subtitle)

        // The layout's card widgets are reused as the detail pane. The parts it does not need are
        // hidden, and the info area is made unfocusable so focus moves between the grid and the
        // buttons.
        view.item_more.setVisibility(View.GONE)
        view.badge.setVisibility(View.GONE)
        view.content_item.setCardBackgroundColor(getResources().getColor(R.color.background))

        view.content_item_title.setVisibility(View.GONE)
        view.airing_info.setFocusable(false)

        return view
    }

    override fun onPause() {
        log(tag, "onPause")
        super.onPause()

        // This matches the two subscriptions made in onResume. Without it, each resume would add
        // another pair of listeners.
        RxBus.unregister(this)
    }

    override fun onResume() {
        log(tag, "onResume")
        super.onResume()

        // The reload runs before the emptiness check so the check sees current data. An empty grid
        // then clears any stale details and buttons from the pane.
        adapter.reload()

        if (adapter.isEmptyState) {
            showRecording(null)
        }

        // Subscriptions are registered against this fragment so the single unregister call in
        // onPause removes both.
        RxBus.bus.ofType(DVRRefreshed::class.java)
            .subscribe { onDvrRefreshed(it) }
            .registerInBus(this)

        RxBus.bus.ofType(RecordingUpdated::class.java)
            .subscribe { onRecordingUpdated(it) }.registerInBus(this)

        AppSettings.lastTab = "dvr_recordings"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the player's result is handled. If there is no server or no recording matches the
        // returned id, the method returns without changing the pane.
        if (requestCode == PlayerActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("recording")) {
                    val recordingId = data.getStringExtra("recording")
                    val recording = DvrDiscovery.server?.findRecording(recordingId) ?: return
                    showRecording(recording)
                    // The position is null when the recording is not in the adapter's list; in
                    // that case the grid is not scrolled.
                    val position = adapter.getFlatPosition(recording)
                    if (position != null) {
                        requireView().recordings_grid.scrollToPosition(position.toInt())
                    }
                }
            }
        }
    }

    /**
     * A null recording blanks every field and hides the buttons. The method returns early when the
     * view is gone, because it is also reached from asynchronous callbacks.
     */
    fun showRecording(recording: Recording?) {
        if (view == null) return
        if (recording == null) {
            view!!.airing_title.setText(null)
            view!!.airing_subtitle.setText(null)
            view!!.airing_details.setText(null)
            view!!.airing_summary.setText(null)
            view!!.airing_time.setText(null)
            view!!.airing_duration.setText(null)
            view!!.progress_bar.setVisibility(View.GONE)
            view!!.pill_stack.labels = listOf()
            view!!.recording_status.setVisibility(View.GONE)
            view!!.button_watch.setVisibility(View.GONE)
            view!!.button_more.setVisibility(View.GONE)
            view!!.button_delete.setVisibility(View.GONE)
            view!!.item_image.setImageDrawable(null)
            view!!.channel_image.setImageDrawable(null)

            view!!.airing_error_icon.isGone = true
            view!!.airing_error_message.isGone = true

            return
        }

        val airing = recording.airing

        view!!.airing_title.setText(airing.secondaryTitle)
        view!!.airing_subtitle.setText(airing.episodeTitleOrFallback)
        // A null or blank episode title hides the subtitle line instead of leaving an empty gap.
        view!!.airing_subtitle.visibility = if (!airing.episodeTitleOrFallback.isNullOrBlank()) View.VISIBLE else View.GONE
        view!!.airing_details.setText(airing.seasonEpisodeAndAirDate)
        view!!.progress_bar.setProgress(recording.playbackPercent)
        view!!.progress_bar.setMax(100)
        view!!.progress_bar.setVisibility(View.VISIBLE)
        view!!.recording_status.setVisibility(if (airing.isScheduledOnChannel) View.VISIBLE else View.GONE)

        view!!.airing_summary.text = airing.fullSummaryText ?: airing.getSummary()
        view!!.airing_time.text = airing.localTime
        view!!.airing_duration.text = recording.durationText

        val pillStack = view!!.pill_stack
        pillStack.importantOnly = true
        pillStack.labels = airing.tags?.toList() ?: listOf()

        // A null status hides both the error icon and the message. Otherwise the icon is tinted
        // with the status color and the message is shown.
        view!!.airing_error_icon.applyTint(recording.status?.color)
        view!!.airing_error_icon.isGone = recording.status == null

        view!!.airing_error_message.text = recording.status?.message
        view!!.airing_error_message.isGone = recording.status == null

        ImageLoader.with(this).load(airing.fullImageURL)
            .override(Int.MIN_VALUE)
            .into(view!!.item_image)

        ImageLoader.with(this).load(airing.channelImageURL)
            .override(Int.MIN_VALUE)
            .into(view!!.channel_image)

        view!!.button_delete.setVisibility(if (AppSettings.isRecordingAllowed(recording)) View.VISIBLE else View.GONE)
        view!!.button_delete.isClickable = true
        // The root view is captured now so the delete callback works on the views bound here, not
        // on whatever view returns later.
        val root = view!!
        view!!.button_delete.setOnClickListener { view1 ->
            onDeleteClicked(root, recording, view1)
        }

        view!!.button_watch.setVisibility(View.VISIBLE)
        view!!.button_watch.setOnClickListener { view1 ->
            onWatchClicked(recording, view1)
        }

        view!!.button_more.setVisibility(View.VISIBLE)
        view!!.button_more.setOnClickListener { view1 ->
            onMoreClicked(airing, recording, view1)
        }
    }

    private fun onDvrRefreshed(event: DVRRefreshed) {
        // The reload runs through view.post, and when there is no view the event is dropped.
        view?.post {
            refreshAdapter()
        }
    }

    private fun refreshAdapter() {
        adapter.reload()
    }

    private fun onRecordingUpdated(event: RecordingUpdated) {
        // Only creations and deletions change the list's contents; every other update is ignored.
        if (!event.isCreated && !event.isDeleted) return
        view?.post {
            applyRecordingUpdate(event)
        }
    }

    private fun applyRecordingUpdate(event: RecordingUpdated) {
        adapter.reload()
        // The deleted item may be the one in the pane, so the pane is cleared and focus goes back
        // to the grid.
        if (event.isDeleted) {
            showRecording(null)
            view?.recordings_grid?.requestFocus()
        }
    }

    private fun onDeleteClicked(root: View, recording: Recording, view: View) {
        // The delete button is disabled to block repeated taps. After deleteRecording completes,
        // the pane is cleared, the item is removed directly from the adapter and the trash flow's
        // done callback is invoked.
        root.button_delete.setClickable(false)
        moveToTrash(root.context, recording) { done ->
            recording.deleteRecording {
                showRecording(null)
                adapter.removeRecording(recording)
                root.recordings_grid.requestFocus()
                done()
            }
        }
    }

    private fun onWatchClicked(recording: Recording, view: View) {
        val context = requireContext()
        // Starting the activity from this fragment routes the player's result back to
        // onActivityResult above.
        recording.play(context) { intent: Intent, requestCode: Int ->
            startActivityForResult(intent, requestCode)
        }
    }

    private fun onMoreClicked(airing: Airing, recording: Recording, view: View) {
        // A movie replaces the content frame with a MovieFragment on the back stack, and the
        // sidebar is hidden in the same transaction. Anything else opens a StackedModal, whose
        // show call takes and commits the new transaction.
        if (airing.isMovie) {
            parentFragmentManager
                .beginTransaction()
                .also { hideSideBar(it, parentFragmentManager) }
                .setTransition(TRANSIT_FRAGMENT_OPEN)
                .replace(
                    R.id.content_frame,
                    MovieFragment().withArguments(
                        "recording" to recording.recordingId
                    ),
                    "movie"
                )
                .addToBackStack("movie")
                .commit()
        } else {
            parentFragmentManager
                .beginTransaction()
                .let {
                    StackedModal.createForRecording(recording)
                        .show(it, "recording_modal")
                }
        }
    }
}
