/*
 * Shows the detail screen for one DVR recording, looked up in onCreate from the "recording"
 * argument. onViewCreated fills the fixed parts once: title, tags, summary, cast, genres, poster
 * and buttons. bindDetails fills the parts that can change: progress, trailer button, action menu,
 * status and duration. While the fragment is resumed, RxBus subscriptions for RecordingUpdated and
 * MinutelyTick rerun bindDetails on the view's thread, and onPause drops them. Deleting from the
 * button, or an update event marked deleted, pops the back stack.
 */
package com.lanrivik.android.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Recording
import com.lanrivik.android.dvr.RecordingUpdated
import com.lanrivik.android.dvr.moveToTrash
import com.lanrivik.android.events.MinutelyTick
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.ChannelAudience
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.logDebug
import com.lanrivik.app.R
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import kotlinx.android.synthetic.main.movie.view.*

class MovieFragment: ToolbarFragment() {
  // Null when no server is discovered or no recording matches the argument; onViewCreated and
  // bindDetails then return early and leave the layout unfilled.
  var recording: Recording? = null
    private set
  // Once the poster fails, onRecordingUpdated stops touching the favorite badge, so the badge
  // hidden by onLoadFailed stays hidden.
  var posterFailed = false

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.movie, container, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Runs before onCreateView and onViewCreated, so recording is already set when the views are
    // bound.
    recording = DvrDiscovery.server?.findRecording(arguments?.getString("recording"))
  }

  override fun onPause() {
    super.onPause()

    // Drops every subscription bound to this fragment
    RxBus.unregister(this)
  }

  override fun onResume() {
    logDebug("MovieFragment", "onResume: ${recording?.airing?.title}")

    super.onResume()

    view?.button_watch?.requestFocus()

    // Subscriptions are made on every resume and removed on every pause, so each handler is
    // registered at most once while visible.
    RxBus.bus.ofType(RecordingUpdated::class.java)
      .subscribe { onRecordingUpdated(this, it) }.registerInBus(this)

    RxBus.bus.ofType(MinutelyTick::class.java)
      .subscribe { onMinutelyTick(this, it) }.registerInBus(this)

    setupToolbar(recording?.airing?.title ?: "Movie", true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val recording = this.recording ?: return

    // Title
    view.movie_title.text = recording.airing.title

    // Tag filters
    view.pill_stack.useWhitelist = false
    // Null tags give an empty list rather than leaving stale labels.
    view.pill_stack.labels = recording.airing.tags?.toList() ?: emptyList()

    // Description
    view.movie_summary.text = recording.airing.longSummary

    // Details
    view.movie_director.text = recording.airing.director
    // topCast may be null, which makes all three texts null; a shorter list leaves the missing
    // slots null, e.g. two names leave movie_cast3 empty.
    recording.airing.topCast.apply {
      view.movie_cast1.text = this?.getOrNull(0)
      view.movie_cast2.text = this?.getOrNull(1)
      view.movie_cast3.text = this?.getOrNull(2)

    }
    recording.airing.linkedGenres.apply {
      view.movie_genre1.text = this?.getOrNull(0)
      view.movie_genre2.text = this?.getOrNull(1)
      view.movie_genre3.text = this?.getOrNull(2)
    }

    // Blank genre slots are hidden, e.g. a single genre leaves genre2 and genre3 GONE.
    view.movie_genre1.visibility = if (view.movie_genre1.text.isNullOrBlank()) View.GONE else View.VISIBLE
    view.movie_genre2.visibility = if (view.movie_genre2.text.isNullOrBlank()) View.GONE else View.VISIBLE
    view.movie_genre3.visibility = if (view.movie_genre3.text.isNullOrBlank()) View.GONE else View.VISIBLE

    bindDetails(view)

    // Poster
    ImageLoader.with(this)
        .load(recording.airing.posterImageURL)
        .roundedCorners(4)
        .listener(object : RequestListener<Drawable> {
      // Returning false in both callbacks lets Glide go on with its normal handling of the target.
      override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
      ): Boolean {
        view.fav_badge.visibility = View.GONE
        posterFailed = true
        return false
      }

      override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
      ): Boolean {
        // The badge shows only on TV and only for a favorited recording.
        view.fav_badge.isVisible = ChannelsApp.isTv() && recording.favorited
        return false
      }
    }).into(view.movie_poster)

    // Buttons
    view.button_watch.setOnClickListener { playRecording(recording, this, it) }
    // Delete shows only outside kids-only mode and when the recording is allowed; isInvisible
    // keeps the button's space in the layout.
    view.button_delete.isInvisible = !(!AppSettings.isKidsOnlyMode && AppSettings.isRecordingAllowed(recording))
    view.button_more.isInvisible = AppSettings.isKidsOnlyMode
    view.button_delete.setOnClickListener { deleteRecording(view, recording, this, it) }
  }

  // Called from onViewCreated and from both bus handlers, so it must be safe to repeat; it resets
  // every value and listener it sets.
  private fun bindDetails(view: View) {
    val recording = this.recording ?: return

    // Progress
    view.recording_progress.max = 100
    // With max 100 the percent maps straight onto the bar, e.g. 40 fills 40%.
    view.recording_progress.progress = recording.playbackPercent

    // Trailer
    val trailerPath = recording.trailerPath
    if (trailerPath != null) {
      view.button_trailer.isVisible = true
      view.button_trailer.setOnClickListener { startTrailer(this, recording, trailerPath, it) }
    } else {
      view.button_trailer.isGone = true
    }

    view.button_more.setOnClickListener { showActionMenu(view, recording, this, it) }

    // Recording status
    view.recording_status.isGone = !recording.airing.isScheduledOnChannel

    view.movie_duration.text = recording.durationText
  }

  // Opens PlayerActivity with the recording id and the trailer path as extras.
  private fun startTrailer(movieFragment: MovieFragment, recording: Recording, path: String, view: View) {
    val intent = Intent(movieFragment.context, PlayerActivity::class.java).apply {
      putExtra("recording", recording.recordingId)
      putExtra("extra", path)
    }
    movieFragment.requireContext().startActivity(intent)
  }

  // Options are matched by label, so the first entry follows the current state: a watched
  // recording offers "Mark Unwatched", which calls setRecordingWatched(false).
  private fun showActionMenu(view: View, recording: Recording, movieFragment: MovieFragment, anchorView: View) =
    DialogHelper.showSingleChoiceDialog(view.context, recording.airing.title, null,
      options = arrayOf(if (recording.watched) "Mark Unwatched" else "Mark Watched", if (recording.favorited) "Remove from Favorites" else "Add to Favorites", "Adjust Visibility")) { _, option ->
      when (option) {
        "Mark Unwatched" -> DvrDiscovery.server!!.setRecordingWatched(recording, false)
        "Mark Watched" -> DvrDiscovery.server!!.setRecordingWatched(recording, true)
        "Add to Favorites" -> recording.setFavorited(true)
        "Remove from Favorites" -> recording.setFavorited(false)
        "Adjust Visibility" -> DialogHelper.showSingleChoiceDialog(view.context, recording.airing.title,
          "Where should this appear?",
          options = arrayOf("Library", "Kids", "Both", "Cancel"),
          selectedIndex = when (recording.visibilityMode) {
            // The preselected index follows the option order; MAIN and any other mode preselect
            // "Library".
            ChannelAudience.KIDS -> 1
            ChannelAudience.BOTH -> 2
            else -> 0
          }) { _, label ->
          val vm = when (label) {
            "Library" -> ChannelAudience.MAIN
            "Kids" -> ChannelAudience.KIDS
            "Both" -> ChannelAudience.BOTH
            else -> null
          }
          // "Cancel" maps to null, and choosing the current mode sends nothing.
          if (vm != null && recording.visibilityMode != vm) {
            recording.setVisibilityMode(vm)
          }
        }
      }
    }

  private fun onRecordingUpdated(movieFragment: MovieFragment, event: RecordingUpdated) {
    // Events for other recordings are ignored.
    if (event.id != movieFragment.recording?.recordingId) {
      return
    }

    val v = movieFragment.view ?: return

    // post queues the update on the view's thread, whatever thread delivered the event.
    v.post {
      if (event.isDeleted) {
        movieFragment.fragmentManager?.popBackStack()
      } else {
        // A failed poster keeps the badge hidden.
        if (!movieFragment.posterFailed) {
          // Faved
          v.fav_badge?.isVisible = ChannelsApp.isTv() && movieFragment.recording?.favorited == true
        }
        // Refreshes progress, trailer, status and duration from the updated recording.
        movieFragment.bindDetails(v)
      }
    }
  }

  private fun onMinutelyTick(movieFragment: MovieFragment, event: MinutelyTick) {
    // Only a recording still scheduled on its channel gets a refresh each minute; other recordings
    // ignore the tick.
    if (movieFragment.recording?.airing?.isScheduledOnChannel != true) {
      return
    }

    val view = movieFragment.view ?: return

    view.post {
      // Progress
      movieFragment.bindDetails(view)
    }
  }

  private fun playRecording(recording: Recording, movieFragment: MovieFragment, view: View) {
    recording.play(movieFragment.requireActivity())
  }

  // moveToTrash takes a callback that deletes the recording on the server, leaves this screen and
  // then calls the continuation it was given.
  private fun deleteRecording(
    view: View,
    recording: Recording,
    movieFragment: MovieFragment,
    anchorView: View
  ) =
    moveToTrash(view.context, recording) {
      DvrDiscovery.server!!.deleteRecording(recording)
      movieFragment.fragmentManager?.popBackStack()
      it()
    }
}
