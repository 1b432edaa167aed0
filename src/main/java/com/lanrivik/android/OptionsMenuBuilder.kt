/*
 * Handles the top-level options menu by index: 0 opens a caption track dialog, 1 opens an audio
 * track dialog and 2 opens a settings dialog. Each track dialog fills a new adapter, calls seekTo,
 * then shows the adapter's labels with the selected track preselected. Any other index does
 * nothing.
 */
package com.lanrivik.android

import androidx.constraintlayout.widget.ConstraintLayout
import com.lanrivik.android.util.DialogHelper

internal class OptionsMenuBuilder(
    private val activity: PlayerActivity,
    private val tl: ConstraintLayout
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        when (which) {
            0 -> { // Closed Captions
                val provider = PlaybackSettingsFragment.SubtitleTrackAdapter()

                // Tracks must be loaded before labels and tracks are read below. The picker
                // indexes this same tracks list, so dialog rows line up with tracks.
                provider.loadTracks()

                activity.seekTo()

                // indexOfFirst gives -1 when no track is marked selected.
                DialogHelper.showSingleChoiceDialog(
                    tl.context,
                    title = "Closed Captions",
                    subtitle = null,
                    options = provider.labels,
                    selectedIndex = provider.tracks.indexOfFirst { it["selected"] == true },
                    onChosen = ClosedCaptionsPicker(provider, activity)
                )
            }
            1 -> { // Language selection
                val provider = PlaybackSettingsFragment.AudioTrackAdapter()
                provider.loadTracks()
                activity.seekTo()
                DialogHelper.showSingleChoiceDialog(
                    tl.context,
                    title = "Language",
                    subtitle = "Pick the preferred audio track.",
                    options = provider.labels,
                    selectedIndex = provider.tracks.indexOfFirst { it["selected"] == true },
                    onChosen = AudioTrackPicker(provider, activity)
                )
            }
            2 -> { // Settings menu
                // Each label names what a tap will do in the current state. For example, it reads
                // "Pause Auto Play" while autoPlay is true.
                val pauseAutoplay = if( activity.autoPlay ) "Pause Auto Play" else "Resume Auto Play"
                val sleepTimer = if( activity.sleepTimer == SleepTimer.Off ) "Sleep Timer" else "Disable Sleep Timer"
                val showStats = if( activity.showStats ) "Hide Stats" else "Show Stats"
                // The option order must match the indices OptionsMenuHandler switches on: 0 for
                // auto play, 1 for the sleep timer and 2 for stats.
                DialogHelper.showSingleChoiceDialog(
                    tl.context,
                    title = null,
                    subtitle = null,
                    options = arrayOf(pauseAutoplay, sleepTimer, showStats),
                    onChosen = OptionsMenuHandler(activity)
                )
            }
        }

    }
}
