/*
 * Shows the DVR's pass rules in a RecyclerView, sorted by priority, and lets the user reorder
 * them. Until reload() runs, and whenever there are no rules, the list holds a single message row.
 * On TV, a header row comes first, and its button switches edit mode on and off. In edit mode a
 * phone user reorders rules by dragging the bars handle through the fragment's touchHelper, while
 * a TV user selects a card and moves it with D-pad up and down; each move sets hasChanges. When
 * the header button is pressed again, the new ID order is sent to the server, and outside edit
 * mode a click opens a StackedModal for the rule.
 */
package com.lanrivik.android.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Rule
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.fromHtmlCompat
import com.lanrivik.app.R
import org.jetbrains.anko.support.v4.withArguments
import java.util.Collections

class PassesAdapter(val fragment : PassesFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class ViewType {
        MANAGE,
        MESSAGE,
        PASS
    }

    /**
     * Sorted by ascending Priority in reload(). The key handler swaps entries in place, so this
     * order is what gets sent to the server as the new priorities.
     */
    var rules : List<Rule> = emptyList()
        private set
    /**
     * Starts true, so only the message row shows until reload() sets it from whether rules is
     * empty.
     */
    private var empty = true

    /**
     * When empty, there is one message row and no header. Otherwise there is one row per rule,
     * plus the header on TV: for example, 3 rules give 4 rows on TV and 3 on a phone.
     */
    override fun getItemCount(): Int {
        if(empty)
            return 1

        return rules.size + (if(ChannelsApp.isTv()) 1 else 0)
    }

    /**
     * The view type is a ViewType ordinal, and onCreateViewHolder maps it back to a holder class.
     */
    override fun getItemViewType(i: Int): Int {
        if(empty)
            return ViewType.MESSAGE.ordinal

        return when {
            i == 0 && ChannelsApp.isTv() -> ViewType.MANAGE.ordinal
            else -> ViewType.PASS.ordinal
        }
    }

    /**
     * Set by each D-pad move; cleared when the header button saves or when reload() runs.
     */
    var hasChanges = false
    var editMode = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val b = holder.itemView

        if(holder is HeaderViewHolder) {
            b.findViewById<TextView>(ResourceIds.headerTitle).text = "Your Passes"
            b.findViewById<AppCompatTextView>(ResourceIds.headerIcon).text = "\uF0CA"

            val button = b.findViewById<Button>(ResourceIds.headerButton)

            button.text = if(editMode) "Save" else "Manage Priority"

            // Each press flips editMode. If rules moved, it sends every rule ID in current order
            // and redraws only after the server calls back; otherwise it redraws at once so the
            // button label and the bars visibility update.
            button.setOnClickListener {
                editMode = !editMode

                if(hasChanges) {
                    hasChanges = false

                    DvrDiscovery.server!!.updateRulePriorities(rules.map { it.ID }) {
                        notifyDataSetChanged()
                    }
                } else {
                    notifyDataSetChanged()
                }
            }
        } else if(holder is RuleViewHolder) {
            // On TV, row 0 is the header, so rule index is position minus one.
            val rule = rules[(if(ChannelsApp.isTv()) i - 1 else i)]

            holder.bind(rule)

            b.findViewById<AppCompatTextView>(ResourceIds.bars).visibility = if(editMode) View.VISIBLE else View.GONE

            b.findViewById<AppCompatTextView>(ResourceIds.bars).setTextColor(b.resources.getColorStateList(R.color.airing_extra_light_purple))

            if(!ChannelsApp.isTv()) {
                // Returning false leaves the touch unconsumed while the drag is started on
                // ACTION_DOWN.
                b.findViewById<AppCompatTextView>(ResourceIds.bars).setOnTouchListener { _, event ->
                    if(event.actionMasked == MotionEvent.ACTION_DOWN) {
                        fragment.touchHelper.startDrag(holder)
                    }

                    false
                }
            }

            b.setOnClickListener {
                if(editMode) {
                    if(ChannelsApp.isTv()) {
                        // Selection only toggles here on TV; a selected card shows tinted bars and
                        // takes D-pad moves.
                        holder.selected = !holder.selected

                        if(holder.selected) {
                            b.findViewById<AppCompatTextView>(ResourceIds.bars).setTextColor(b.resources.getColor(R.color.tint))
                        } else {
                            b.findViewById<AppCompatTextView>(ResourceIds.bars).setTextColor(b.resources.getColorStateList(R.color.airing_extra_light_purple))
                        }
                    }
                } else {
                    // Opens the rule's details as a dialog added to the back stack.
                    fragment.fragmentManager!!.beginTransaction().addToBackStack(null).run {
                        StackedModal().withArguments("type" to "rule", "ruleID" to rule.ID).show(this, "dialog")
                    }
                }
            }

            // adapter positions are one ahead of rule indexes because of the header row
            b.setOnKeyListener { _, _, event ->
                var handled = false

                // Only key-down events on a selected card are handled; everything else passes
                // through.
                if(holder.selected && event.action == KeyEvent.ACTION_DOWN) {
                    when(event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Position 1 is the first rule, so it cannot move up; the key is still
                            // consumed.
                            if(holder.adapterPosition == 1)
                                return@setOnKeyListener true

                            val position = holder.adapterPosition
                            notifyItemMoved(position, position - 1)
                            // For example, a card at position 3 (rule index 2) moves to position
                            // 2, and rule indexes 2 and 1 swap.
                            Collections.swap(rules, position - 1, position - 2)

                            hasChanges = true

                            handled = true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // The last row cannot move down; the key is consumed.
                            if(holder.adapterPosition == itemCount - 1)
                                return@setOnKeyListener true

                            val position = holder.adapterPosition
                            notifyItemMoved(position, position + 1)
                            // For example, a card at position 2 (rule index 1) moves to 3, and
                            // rule indexes 1 and 2 swap.
                            Collections.swap(rules, position - 1, position)

                            hasChanges = true

                            handled = true
                        }
                        // Left and right are swallowed so focus stays on the selected card.
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            handled = true
                        }
                    }
                }

                handled
            }
        } else if(holder is MessageViewHolder) {
            b.findViewById<TextView>(ResourceIds.messageText).text = "<br/><br/><br/>There are no Series Passes on your DVR.<br/><br/><br/>To set up a Series Pass or Team Pass, use the Search or click on something in the Guide.".fromHtmlCompat()
            b.findViewById<TextView>(ResourceIds.messageText).textSize = 24f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when {
            i == ViewType.MANAGE.ordinal -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.passes_manage_header, parent, false))
            i == ViewType.MESSAGE.ordinal -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.setting_message_view, parent, false))
            else -> RuleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rule_card, parent, false))
        }
    }

    /**
     * Takes rules from the current server's map, or none when there is no server, then leaves edit
     * mode and discards unsaved moves.
     */
    fun reload() {
        rules = DvrDiscovery.server?.rules?.values?.sortedBy { it.Priority } ?: emptyList()
        empty = rules.isEmpty()
        editMode = false
        hasChanges = false
        notifyDataSetChanged()
    }

    class HeaderViewHolder(b: View) : RecyclerView.ViewHolder(b)
    class MessageViewHolder(b: View) : RecyclerView.ViewHolder(b)
    inner class RuleViewHolder(b: View) : RecyclerView.ViewHolder(b) {
        var selected = false

        fun bind(rule: Rule) {
            // Holders are recycled, so selection is cleared for each newly bound rule.
            selected = false

            val b = itemView

            b.findViewById<TextView>(ResourceIds.ruleTitle).text = rule.Name
            // No subtitle for zero jobs; singular wording for exactly one.
            b.findViewById<TextView>(ResourceIds.ruleSubtitle).text = when {
                rule.NumJobs == 0L -> null
                rule.NumJobs == 1L -> "${rule.NumJobs} recording scheduled"
                else -> "${rule.NumJobs} recordings scheduled"
            }

            b.onFocusChangeListener = CardFocusListener()

            ImageLoader.with(fragment).load(rule.Image).roundedCorners(4).placeholder(R.drawable.guide_image_placeholder).into(b.findViewById<ImageView>(ResourceIds.ruleImage))
        }
    }
}
