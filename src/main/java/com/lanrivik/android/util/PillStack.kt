/*
 * Horizontal row of pill labels. Assigning labels filters and sorts them against a fixed list of
 * known labels, then rebuilds the child views only when the result differs from before. The init
 * block reads the text size before the label string, so the pills created by the setter use that
 * size. importantOnly and useWhitelist are read only inside the setter, so they must be set before
 * labels to have an effect.
 */
package com.lanrivik.android.util

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import com.lanrivik.android.AttributeIds
import org.jetbrains.anko.dip
import kotlin.math.roundToInt

class PillStack(
    context: Context,
    attributeSet: AttributeSet
): LinearLayout(context, attributeSet) {
    /**
     * Defaults to 10dp in pixels and also sets the horizontal padding of each pill.
     */
    private var textSize = dip(10f).toFloat()
    var importantOnly = false
    var useWhitelist = true
    var labels = emptyList<String>()
        set(value) {
            val n = field
            // Unknown labels are dropped and the rest are sorted by labelIndex position; with
            // importantOnly set, only New and Live survive, so [Live, CC, Foo, New] becomes [Live,
            // New], or [Live, New, CC] without it.
            field = if (useWhitelist) {
                value.filter {
                    labelIndex[it] != null && (!importantOnly || highlightIndex[it] != null)
                }.sortedWith(LabelComparator())
            } else {
                value
            }
            // A single label that filtering removed is kept as is, so [Foo] still shows one pill;
            // two or more unmatched labels show nothing.
            if (field.isEmpty() && value.size == 1) field = value // Fallback

            // Setting an unchanged list skips rebuilding the views.
            if (n != field) {
                removeAllViews()
                for (label in field) {
                    val v = PillTextView(context)
                    v.text = when (label) {
                        "HDTV" -> "HD"
                        else -> label
                    }
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    // Horizontal padding is half the text size on each side, and vertical padding
                    // is kept.
                    v.setPadding((textSize / 2).roundToInt(), v.paddingTop,
                        (textSize / 2).roundToInt(), v.paddingBottom)

                    var p = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    // Only the right margin is set, to 5dp, which spaces each pill from the next.
                    p.setMargins(p.leftMargin, p.topMargin, dip(5), p.bottomMargin)
                    addView(v, p)
                }
            }
        }

    init {
        orientation = HORIZONTAL

        context.obtainStyledAttributes(attributeSet, AttributeIds.pillStack, 0, 0).apply {
            // Index 1 of the attributes read here holds the text size, and index 0 holds the
            // comma-separated labels.
            textSize = getDimension(1, textSize)
            getString(0)?.let {
                labels = it.split(",")
            } ?: run {
                // Render sample in editor
                if (isInEditMode) labels = listOf("New", "Live", "Series Premiere")
            }
            recycle()
        }
    }

    class LabelComparator: Comparator<String> {
        /**
         * Labels missing from labelIndex compare as null, which compareValues orders before any
         * index.
         */
        override fun compare(o1: String, o2: String) =
            compareValues(labelIndex[o1], labelIndex[o2])
    }

    companion object {
        private val labelIndex = listOf("Premiere", "Series Premiere", "Series Finale",
            "Season Premiere", "Season Finale", "Live", "New", "HDTV", "DD 5.1", "Surround",
            "DVS", "CC", "Tape", "Delay", "Subject to blackout").mapIndexed { i, s -> s to i }.toMap()

        val seriesSeasonIndex = listOf("Series Premiere", "Series Finale", "Season Premiere",
            "Season Finale").mapIndexed { i, s -> s to i }.toMap()

        private val highlightIndex = listOf("New", "Live").mapIndexed { i, s -> s to i }.toMap()
    }
}
