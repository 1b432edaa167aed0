/*
 * Shows the details of the PlayerActivity's current recording in the recording_info layout. The
 * channel logo, channel name and timing group are hidden, and the image is shrunk to 120dp tall.
 * onCreateView inflates and trims the layout, then binds it once. bindRecording can be called
 * again with the fragment's view to refresh the fields; it needs a PlayerActivity host, and it
 * does nothing when that host has no current recording.
 */
package com.lanrivik.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.lanrivik.android.util.PillStack
import com.lanrivik.app.R

import org.jetbrains.anko.dip

class RecordingInfoFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recording_info, container, false).apply {
            // Hide the channel logo, channel name and timing details
            findViewById<ImageView>(R.id.airing_logo).isVisible = false
            findViewById<TextView>(R.id.airing_channel).isVisible = false
            findViewById<Group>(R.id.airing_timing_info).isVisible = false
            // The layout params are set back on the view so the new height takes effect. dip
            // converts 120dp into pixels for the screen density.
            findViewById<ImageView>(R.id.airing_image).apply {
                val lp = layoutParams
                lp.height = dip(120)
                setLayoutParams(lp)
            }

            // The inflated root is passed in directly, because the fragment's view is not set
            // while onCreateView is still running.
            bindRecording(this)
        }
    }

    fun bindRecording(view: View?) {
        // A null view returns at once, so callers can pass the fragment's view before it has been
        // created.
        if (view == null) return
        // With no current recording, nothing is bound and the fields keep their layout defaults.
        val c = (activity as PlayerActivity).currentRecording ?: return

        view.apply {
            findViewById<TextView>(R.id.airing_title).text = c.airing.title
            findViewById<TextView>(R.id.airing_subtitle).apply {
                text = c.airing.episodeTitleOrFallback
                // The subtitle and season-episode fields are hidden when their value is null or
                // blank, so no empty line is left behind.
                isVisible = !c.airing.episodeTitleOrFallback.isNullOrBlank()
            }
            findViewById<TextView>(R.id.airing_season_episode).apply {
                text = c.airing.seasonEpisodeString
                isVisible = !c.airing.seasonEpisodeString.isNullOrBlank()
            }
            findViewById<TextView>(R.id.airing_description).text = c.airing.getSummary()
            findViewById<TextView>(R.id.airing_time).text = c.airing.friendlyTime
            // When there is no quality rating, the text is set to null, which leaves the field
            // empty.
            findViewById<TextView>(R.id.airing_rating).text = c.airing.qualityRatingValue?.toString()
            // Null tags become an empty list, which clears any pills from an earlier bind.
            findViewById<PillStack>(R.id.airing_tags).labels = c.airing.tags?.toList() ?: emptyList()
            // The loader is tied to this fragment and draws the full image, with rounded corners,
            // into the resized image view.
            ImageLoader.with(this@RecordingInfoFragment).load(c.airing.fullImageURL).roundedCorners(8).override(Int.MIN_VALUE).into(findViewById<ImageView>(R.id.airing_image))
        }
    }
}
