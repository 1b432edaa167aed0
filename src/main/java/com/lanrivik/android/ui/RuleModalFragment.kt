/*
 * A stacked modal that shows and edits one DVR recording rule. onCreate picks the rule from its
 * arguments: an existing rule by ID, or a new unsaved rule built from a search group or an airing.
 * onCreateView then binds every button to that rule. Option pickers change the rule in place.
 * Pending edits go to the server in onPause when the rule's changed flag is set, while Create,
 * Delete and Pause call the server directly and close the modal. An empty ID marks a rule not yet
 * on the server, and that decides which buttons show and which one takes focus.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.KeepSetting
import com.lanrivik.android.dvr.PaddingSetting
import com.lanrivik.android.dvr.Rule
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.android.util.DialogHelper.showSingleChoiceDialog
import com.lanrivik.app.R
import java.util.Locale

class RuleModalFragment : StackedModal.StackedModalFragment() {
    /**
     * Set in onCreate, which runs before onCreateView and bindViews read it; reading it earlier
     * throws.
     */
    lateinit var rule: Rule

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View = inflater.inflate(R.layout.rule_modal, container, false)
        bindViews(view)
        return view
    }

    override fun onResume() {
        logWithLevel("RuleModal", "onResume: ${rule.ID}")
        super.onResume()
        // An empty ID means a new rule, so focus goes to Create, which bindViews left as the only
        // visible action; saved rules focus Pause in the edit group.
        if (rule.ID == "") {
            view?.findViewById<Button>(ResourceIds.button_create)?.requestFocus()
        } else {
            view?.findViewById<Button>(ResourceIds.button_pause)?.requestFocus()
        }
    }

    override fun onPause() {
        super.onPause()
        // Push edits made in this modal to the server
        if (rule.changed) {
            // The flag is cleared before sending, so a later pause does not resend unless
            // something sets it again.
            rule.changed = false
            // Throws if no DVR server has been discovered.
            DvrDiscovery.server!!.updateRule(rule)
        }
    }

    fun bindViews(view: View) {
        view.findViewById<AppCompatTextView>(ResourceIds.rule_name).text = rule.Name

        // Create and the edit group are shown in opposite cases, both keyed on an empty ID.
        view.findViewById<Button>(ResourceIds.button_create).apply {
            visibility = if (rule.ID.isEmpty()) View.VISIBLE else View.GONE
        }

        view.findViewById<Group>(ResourceIds.buttons_edit).apply {
            visibility = if (rule.ID.isEmpty()) View.GONE else View.VISIBLE
        }

        view.findViewById<android.widget.Button>(ResourceIds.record_option).apply {
            // Index 0 is "New episodes", so the callback's which == 0 maps to setNew(true) and
            // index 1 to setNew(false).
            text = if (rule.isNew()) "New episodes" else "All episodes"
            setOnClickListener {
                val options = arrayOf("New episodes", "All episodes")
                // The button's current text is passed as the preselected choice; the callback
                // updates both the button label and the rule.
                showSingleChoiceDialog(
                    view.context,
                    "Record",
                    "Skip re-runs by choosing to record just new episodes or record every episode that airs.",
                    options,
                    text as String,
                ) { which, label ->
                    view.findViewById<android.widget.Button>(ResourceIds.record_option).text = label
                    rule.setNew(which == 0)
                }
            }
        }

        view.findViewById<android.widget.Button>(ResourceIds.keep_option).apply {
            text = rule.keepOnlySetting.label
            setOnClickListener {
                // The options list is built once per click, so which indexes the same list the
                // labels came from, and options[which] is the chosen setting.
                val options = KeepSetting.withOption(rule.keepOnlySetting)
                showSingleChoiceDialog(
                    view.context,
                    "Recordings to Keep",
                    "Channels will automatically clean up recordings for you. Choose to keep " +
                        "only a fresh, constantly revolving, number of recordings or choose " +
                        "to keep everything unwatched plus a few that you've already watched.",
                    options.map { it.label }.toTypedArray(),
                    text as String,
                ) { which, label ->
                    view.findViewById<android.widget.Button>(ResourceIds.keep_option).text = label
                    rule.setKeepOnly(options[which])
                }
            }
        }

        view.findViewById<android.widget.Button>(ResourceIds.padding_start_option).apply {
            text = rule.paddingStartOption.label
            setOnClickListener {
                // Same pattern as the keep picker: the early padding list is built around the
                // current start option, and the choice is stored with setPaddingStart.
                val options = PaddingSetting.earlyOptionsWith(rule.paddingStartOption)
                showSingleChoiceDialog(
                    view.context,
                    "Start Recording",
                    "Fine-tune when recording should begin.",
                    options.map { it.label }.toTypedArray(),
                    text as String,
                ) { which, label ->
                    view.findViewById<android.widget.Button>(ResourceIds.padding_start_option).text = label
                    rule.setPaddingStart(options[which])
                }
            }
        }

        view.findViewById<android.widget.Button>(ResourceIds.padding_end_option).apply {
            text = rule.paddingEndOption.label
            setOnClickListener {
                // Late padding choices for the end, stored with setPaddingEnd.
                val options = PaddingSetting.lateOptionsWith(rule.paddingEndOption)
                showSingleChoiceDialog(
                    view.context,
                    "End Recording",
                    "Fine-tune when recording should finish.",
                    options.map { it.label }.toTypedArray(),
                    text as String,
                ) { which, label ->
                    view.findViewById<android.widget.Button>(ResourceIds.padding_end_option).text = label
                    rule.setPaddingEnd(options[which])
                }
            }
        }

        // Create sends the whole rule at once and closes; it does not go through the changed flag
        // used in onPause.
        view.findViewById<Button>(ResourceIds.button_create).apply {
            setOnClickListener {
                DvrDiscovery.server!!.createRule(rule)
                stackedModal.dismiss()
            }
        }

        view.findViewById<Button>(ResourceIds.button_delete).apply {
            setOnClickListener {
                // passType is used as-is in the title and lowercased with the default locale in
                // the message.
                val dialogTitle = rule.passType
                showSingleChoiceDialog(
                    view.context,
                    "Delete ${dialogTitle}",
                    "Are you sure you want to delete this ${dialogTitle.lowercase(Locale.getDefault())}?",
                    arrayOf("Delete this ${dialogTitle}", "Cancel"),
                    destructiveIndex = 0,
                ) { which, selection ->
                    if (which == 0) {
                        // Only index 0, the destructive "Delete" entry, deletes; choosing Cancel
                        // at index 1 does nothing.
                        DvrDiscovery.server!!.deleteRule(rule)
                        stackedModal.dismiss()
                    }
                }
            }
        }

        // Sets the pause button's label and icon from the rule's Paused value at bind time.
        updateScheduleButton(view)
        view.findViewById<Button>(ResourceIds.button_pause).apply {
            setOnClickListener {
                // The button is redrawn from the still unchanged Paused value, then the opposite
                // state is sent with an empty callback, and the modal closes at once.
                updateScheduleButton(view)
                DvrDiscovery.server!!.setRulePaused(rule, !rule.Paused) {}
                stackedModal.dismiss()
            }
        }
    }

    private fun updateScheduleButton(view: View) {
        view.findViewById<Button>(ResourceIds.button_pause).apply {
            // For example, Paused true gives "Resume Schedule" with the play icon, and false gives
            // "Pause Schedule" with the pause icon.
            text = (if (rule.Paused) "Resume" else "Pause") + " Schedule"
            setIconByName(if (rule.Paused) "play" else "pause")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are checked in order: ruleID first, then searchGroup, with airing as the
        // fallback.
        val ruleID = arguments?.getString("ruleID")
        val airing = arguments?.getParcelable<Airing>("airing")
        val searchGroup = arguments?.getParcelable<SearchGroup>("searchGroup")

        // An ID not in the server's rules map throws. In the last branch, airing and its seriesID
        // must be non-null, and the new rule matches that series tagged New.
        rule = when {
            ruleID != null -> DvrDiscovery.server!!.rules[ruleID]!!
            // A new rule takes an empty ID, the group's name and image, and uses its query params
            // as the EQ match.
            searchGroup != null -> Rule(
                "",
                searchGroup.Name,
                searchGroup.Image,
                EQ = searchGroup.queryParams,
            ).applyClient(DvrDiscovery.server)
            else -> Rule(
                "",
                airing!!.title,
                airing.fullImageURL,
                EQ = mapOf("SeriesID" to airing.seriesID!!, "Tags" to "New"),
            ).applyClient(DvrDiscovery.server)
        }
    }
}
