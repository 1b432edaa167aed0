/*
 * Draws one airing cell of the guide: it holds the entry, airing, row and position that other code
 * sets, and callers invoke updateTextPadding and updateBackground to restyle it from that state.
 * The background and title color come from the airing's scheduling flags and the cell's focus, and
 * channel reads the number from the entry.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.app.R

class GuideCell(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    var guideEntry: GuideEntry? = null
    var airing: Airing? = null
    var row: GuideRow? = null
    var position = 0

    private val padding = resources.getDimensionPixelSize(R.dimen.guide_airing_cell_padding)

    fun updateTextPadding() {
        // When the cell starts left of its parent but still reaches into view, the title's left
        // padding grows by the hidden width so the text starts at the visible edge; for example
        // padding 8 and left -30 give 38.
        if (left < 0 && right > 0) {
            val title = findViewById<View>(ResourceIds.title) as TextView
            title.setPadding(padding + -left, 0, padding, 0)
        } else {
            val title = findViewById<View>(ResourceIds.title) as TextView
            title.setPadding(padding, 0, padding, 0)
        }
    }

    fun updateBackground() {
        val airing = airing

        var resourceId: Int
        // Order decides ties: a scheduled airing shows the recording background even if it is also
        // a queued job, and airing-now applies only when neither matches.
        resourceId = when {
            airing == null -> R.drawable.guide_airing_cell_bg
            airing.isScheduledOnChannel -> R.drawable.guide_airing_cell_bg_recording
            airing.isJobOnChannel && !airing.isFullyScheduled -> R.drawable.guide_airing_cell_bg_queued
            airing.isAiringNow -> R.drawable.guide_airing_now_cell_bg
            else -> R.drawable.guide_airing_cell_bg
        }


        background = resources.getDrawable(resourceId)

        val title = findViewById<View>(ResourceIds.title) as TextView
        // Focus overrides every airing state; here queued is checked before scheduled, the reverse
        // of the background order.
        resourceId = if (isFocused) {
            R.color.deep_dark_purple
        } else when {
            airing == null -> R.color.extra_light_purple
            airing.isJobOnChannel && !airing.isFullyScheduled -> R.color.queued_text
            airing.isScheduledOnChannel -> R.color.recording_text
            else -> R.color.extra_light_purple
        }

        title.setTextColor(resources.getColor(resourceId))
    }

    override fun clearFocus() {
        // Skips clearing focus while the cell has no parent.
        if (parent != null) {
            super.clearFocus()
        }
    }

    val channel: String?
        get() = guideEntry?.channel?.number
}
