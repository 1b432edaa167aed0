package com.lanrivik.android.ui

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.leanback.widget.HorizontalGridView
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import com.lanrivik.app.R
import kotlin.math.abs

/**
 * Shared helpers for recording-related UI logic.
 */
object RecordingHelpers {

    /**
     * Builds the season label string for a season index.
     * For season 0 with multiple seasons: "Extras"
     * For season 0 with only one season: "N episodes"
     * For season N: "Season N"
     */
    fun seasonLabel(context: Context, series: Map<Int, List<Recording>>, seasons: List<Int>, index: Int): String =
        buildSeasonLabel(context, series, seasons, index)

    /**
     * Plays the given recording by resolving its [Group] from
     * [DvrDiscovery] and starting group playback from [fragment].
     * No-op if the group cannot be found.
     */
    fun playRecording(fragment: Fragment, recording: Recording) =
        playRecordingInGroup(fragment, recording)

    /**
     * Moves the [view] to [position]; jumps of fewer than five items
     * use smoothScrollToPosition, larger ones scrollToPosition.
     */
    fun scrollToPosition(view: HorizontalGridView, position: Int) =
        scrollToPositionSmart(view, position)

    // ── Internal implementations ──

    private fun buildSeasonLabel(
        context: Context,
        series: Map<Int, List<Recording>>,
        seasons: List<Int>,
        index: Int,
    ): String {
        // index must fall within seasons, or this throws.
        val season = seasons[index]
        // Season 0 is labelled "Extras" only when other seasons exist. A lone season 0 shows its
        // episode count instead, which is 0 when series has no entry for it.
        return if (season == 0) {
            if (seasons.size == 1) {
                val count = series[season]?.size ?: 0
                context.resources.getQuantityString(R.plurals.episodes, count, count)
            } else {
                "Extras"
            }
        } else {
            "Season $season"
        }
    }

    /**
     * Starts playback of the given [group].
     */
    internal fun startGroupPlayback(fragment: Fragment, group: Group, shuffle: Boolean = false, recording: Recording? = null) {
        val context = fragment.requireContext()
        // recordingId is null when no recording is given. The intent is launched through the
        // fragment, so the result comes back to that fragment.
        group.play(context, recording?.recordingId, shuffle) { intent, requestCode ->
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Returns without playing when no server is discovered, the server has no group map, or the
     * recording's groupId is not in it.
     */
    private fun playRecordingInGroup(fragment: Fragment, recording: Recording) {
        val group = DvrDiscovery.server
            ?.groups
            ?.get(recording.groupId)
            ?: return
        startGroupPlayback(fragment, group, shuffle = false, recording = recording)
    }

    private fun scrollToPositionSmart(view: HorizontalGridView, position: Int) {
        // A distance of 4 or less uses smoothScrollToPosition, and 5 or more uses scrollToPosition. For example, moving from 2 to 7
        // uses scrollToPosition.
        if (abs(view.selectedPosition - position) < 5) {
            view.smoothScrollToPosition(position)
        } else {
            view.scrollToPosition(position)
        }
    }
}
