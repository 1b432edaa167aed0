/*
 * Shows the details of one TV airing in a stacked modal and offers watch, record, options, pass
 * and upcoming actions for it. The airing, an optional source tag and an optional job ID come from
 * the fragment arguments in onCreate. bindViews fills the layout from the airing and job, and it
 * runs again on every resume and whenever a ProgramUpdate for the same program arrives while the
 * fragment is started. Click handlers push JobModalFragment or RuleModalFragment onto the stacked
 * modal, call the DVR server, or dismiss the modal. On phones and tablets the record button's
 * label names the current state, and onRecordClick picks its action by matching that label text.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import com.bumptech.glide.request.target.Target
import lib.rxbus.core.Bus
import lib.rxbus.core.registerInBus
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.MainActivity
import com.lanrivik.android.PlayerActivity
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Job
import com.lanrivik.android.dvr.ProgramUpdate
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.log
import com.lanrivik.app.R
import kotlinx.android.synthetic.main.airing_modal.view.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

class AiringModal : StackedModal.StackedModalFragment() {
    /**
     * Set in onCreate from the "airing" argument; every other method reads it, so nothing may run
     * before onCreate.
     */
    lateinit var airing: Airing
    /**
     * Only the value "favorites_guide" is tested; it hides the watch button and makes onStart pick
     * the record button for focus.
     */
    private var source: String? = null
    /**
     * onStart sets it from the airing's state, each click handler sets it to the clicked button,
     * and onResume focuses it if that button is visible.
     */
    var focusedButtonId = R.id.button_record
    /**
     * Stays null when there is no "jobID" argument or when no server job is found for that ID; a
     * null job counts as not failed in bindViews.
     */
    private var job: Job? = null

    /**
     * Binds right after inflating, so the views are filled before onResume binds them a second
     * time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.airing_modal, container, false)
        bindViews(view)
        return view
    }

    /**
     * Focus is requested before the rebind, so it depends on the visibility set by the previous
     * bindViews call.
     */
    override fun onResume() {
        log("AiringModal", "onResume: ${airing.title}")
        super.onResume()

        (view?.findViewById<View>(focusedButtonId) as? android.widget.Button)?.let { button ->
            if (button.visibility == View.VISIBLE) {
                button.requestFocus()
            }
        }

        view?.let { bindViews(it) }
    }

    override fun onStart() {
        super.onStart()
        // The subscription is tied to this fragment and dropped in onStop, so updates only arrive
        // between onStart and onStop.
        Bus.observe<ProgramUpdate>().subscribe(::onProgramUpdated).registerInBus(this)

        // && binds tighter than ||. An airing that is not on now and comes from TMS or XMLTV picks
        // record, and so does any airing from "favorites_guide". An airing that is on now from any
        // other source picks watch.
        focusedButtonId = if (!airing.isAiringNow && airing.isTmsOrXmlTv || source == "favorites_guide") {
            R.id.button_record
        } else {
            R.id.button_watch
        }
    }

    override fun onStop() {
        super.onStop()
        Bus.unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments or their "airing" entry are missing, so callers must
        // always supply it.
        airing = arguments?.getParcelable<Airing>("airing")!!

        source = arguments?.getString("source")

        // The job is looked up once here and is not looked up again when the views are rebound.
        arguments?.getString("jobID")?.let {
            job = DvrDiscovery.server?.jobs?.get(it)
        }
    }

    /**
     * Can be called again on the same view. The first part sets visibility for every airing.
     * Airings that are not TMS or XMLTV return early, so their record, options and pass buttons
     * stay hidden and get no listeners. For all other airings, the second part recomputes those
     * buttons' visibility and text and sets their listeners.
     */
    private fun bindViews(view: View) {
        view.airing_title.text = airing.title

        view.airing_subtitle.apply {
            text = airing.episodeTitleOrFallback
            visibility = if (airing.episodeTitleOrFallback.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        // The == true comparison makes a missing job count as not failed.
        val hasFailed = job?.isFailed() == true

        view.airing_season_episode.apply {
            text = airing.seasonEpisodeAndAirDate
            // A failed job hides the season/episode line, and the error icon and message below are
            // shown instead.
            visibility = if (airing.seasonEpisodeAndAirDate.isNullOrBlank() || hasFailed) View.GONE else View.VISIBLE
        }

        view.airing_error_icon.visibility = if (hasFailed) View.VISIBLE else View.GONE
        view.airing_error_message.apply {
            visibility = if (hasFailed) View.VISIBLE else View.GONE
            text = job?.getErrorMessage()
        }

        view.airing_description.text = airing.getSummary()
        view.airing_date.text = airing.localDateString
        view.airing_duration.text = airing.durationMinutes

        // A null tag array gives an empty pill list.
        view.pill_stack.labels = airing.tags?.toList() ?: listOf()

        val watchButton = view.button_watch.apply {
            // Watch shows only while the airing is on now and the source is not "favorites_guide".
            visibility = if (airing.isAiringNow && source != "favorites_guide") View.VISIBLE else View.GONE
        }

        view.button_record.apply {
            visibility = if (AppSettings.isKidsOnlyMode || !airing.isTmsOrXmlTv) View.GONE else View.VISIBLE
        }

        view.button_options.apply {
            // Copies the record button's visibility for now; for TMS or XMLTV airings the code
            // further down recomputes it.
            visibility = view.button_record.visibility
        }

        view.button_pass.apply {
            // Same as the record button's rule, but movies are hidden as well.
            visibility = if (AppSettings.isKidsOnlyMode || !airing.isTmsOrXmlTv || airing.isMovie) View.GONE else View.VISIBLE
        }

        // Guide movies get a longer summary, the director in place of the season line, a
        // rearranged layout and the poster image.
        if (airing.isMovie && airing.isMovieFromGuide) {
            view.airing_description.text = airing.longSummary
            view.airing_description.maxLines = 6

            view.airing_season_episode.apply {
                text = airing.director?.let { "Directed by: $it" }
                // Here visibility depends only on the director text, so for a failed job this line
                // can show again.
                visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            view.airing_constraint_layout.apply {
                // Move duration below the season/episode line
                val constraintSet = ConstraintSet()
                // clone copies the layout's current constraints, so only the anchors cleared and
                // reconnected below change once applyTo commits them. Running it again on a rebind
                // produces the same layout.
                constraintSet.clone(this)
                constraintSet.clear(R.id.airing_duration, ConstraintSet.BOTTOM)
                constraintSet.connect(
                    R.id.airing_duration,  ConstraintSet.TOP,
                    R.id.airing_season_episode, ConstraintSet.BOTTOM,
                    context.dip(10))

                // Move rating constraints below duration
                constraintSet.clear(R.id.pill_stack, ConstraintSet.TOP)
                constraintSet.connect(
                    R.id.pill_stack, ConstraintSet.TOP,
                    R.id.airing_duration, ConstraintSet.BOTTOM,
                    context.dip(4)
                )

                // Align rating with the title
                constraintSet.clear(R.id.pill_stack, ConstraintSet.LEFT)
                constraintSet.connect(
                    R.id.pill_stack, ConstraintSet.LEFT,
                    R.id.airing_title, ConstraintSet.LEFT,
                    0
                )

                // Align summary description with the title
                constraintSet.clear(R.id.airing_description, ConstraintSet.LEFT)
                constraintSet.connect(
                    R.id.airing_description, ConstraintSet.LEFT,
                    R.id.airing_title, ConstraintSet.LEFT,
                    0
                )

                constraintSet.applyTo(this)
            }

            // On TV or tablet the image is set to 275dp high to fit the poster.
            if (ChannelsApp.isTv() || ChannelsApp.isTablet()) {
                view.airing_image.apply {
                    val layoutParams = layoutParams
                    layoutParams.height = context.dip(275)
                    setLayoutParams(layoutParams)
                }
            }

            // Target.SIZE_ORIGINAL makes Glide load the image at its source size rather than
            // scaling it to the view.
            ImageLoader.with(this).load(airing.posterImageURL)
                .roundedCorners(4)
                .override(Target.SIZE_ORIGINAL)
                .into(view.airing_image)
        } else {
            ImageLoader.with(this).load(airing.fullImageURL)
                .roundedCorners(4)
                .override(Target.SIZE_ORIGINAL)
                .into(view.airing_image)

        }

        ImageLoader.with(this).load(airing.channelImageURL)
            .override(Target.SIZE_ORIGINAL)
            .into(view.airing_channel_image)

        // Attached before the early return, so the watch button works for airings from any source.
        watchButton.setOnClickListener {
            onWatchClick(view, this, it)
        }

        // Airings that are not TMS or XMLTV stop here, and the buttons below keep the hidden state
        // set above.
        if (!airing.isTmsOrXmlTv) {
            return
        }

        view.button_options.apply {
            // The label reflects whether a job or schedule already exists. The button appears only
            // on TV, outside kids-only mode, and when the job has not failed.
            text = if (airing.isJobOnChannel || airing.isScheduledOnChannel) "Adjust Options" else "Record With Options"
            visibility = if (AppSettings.isKidsOnlyMode || !ChannelsApp.isTv() || hasFailed) View.GONE else View.VISIBLE
        }

        view.button_pass.apply {
            // Phones get the short label "Pass". Other devices show "Manage Pass" when a rule
            // exists and "Create Pass" otherwise.
            text = if (ChannelsApp.isPhoneOnly()) {
                "Pass"
            } else if (airing.rule != null) {
                "Manage Pass"
            } else {
                "Create Pass"
            }
        }

        view.button_upcoming.apply {
            // Shown only for a failed job, where record and options are hidden.
            visibility = if (hasFailed) View.VISIBLE else View.GONE
            setOnClickListener {
                onUpcomingClick(this@AiringModal, it)
            }
        }

        view.button_record.apply {
            // Overrides the earlier visibility; isTmsOrXmlTv is already known to be true here, so
            // only kids-only mode and failure hide it.
            visibility = if (AppSettings.isKidsOnlyMode || hasFailed) View.GONE else View.VISIBLE
            // TV labels name the action to take, while other devices name the state. The first
            // matching case wins. For example, an airing that is both fully scheduled and has a
            // job status shows "Schedule Recording" on TV and "Skipped" elsewhere. onRecordClick
            // compares these exact strings.
            text = if (ChannelsApp.isTv()) {
                when {
                    airing.isScheduledOnChannel -> "Stop Recording"
                    airing.isFullyScheduled -> "Schedule Recording"
                    airing.hasJobStatus -> "Skip Recording"
                    airing.isJobOnChannel -> "Cancel Recording"
                    else -> "Record"
                }
            } else {
                when {
                    airing.isScheduledOnChannel -> "Recording"
                    airing.isFullyScheduled -> "Skipped"
                    airing.hasJobStatus || airing.isJobOnChannel -> "Scheduled"
                    else -> "Record"
                }
            }
        }.setOnClickListener {
            onRecordClick(this@AiringModal, view, it)
        }

        view.button_options.setOnClickListener {
            onOptionsClick(this@AiringModal, it)
        }

        view.button_pass.setOnClickListener {
            onPassClick(this@AiringModal, it)
        }
    }

    /**
     * Does nothing once the fragment's view has been destroyed.
     */
    private fun refreshViews(modal: AiringModal) {
        val view = modal.view ?: return
        modal.bindViews(view)
    }

    private fun onProgramUpdated(programUpdate: ProgramUpdate) {
        // Updates for other programs are ignored.
        if (programUpdate.programId != airing.programID) {
            return
        }
        // post runs the rebind on the UI thread through the view's message queue, whichever thread
        // delivered the update.
        view?.post { refreshViews(this@AiringModal) }
    }

    /**
     * An existing rule opens by its ID for editing; without a rule, the airing is passed so a new
     * one can be created.
     */
    private fun onPassClick(modal: AiringModal, it: View) {
        modal.focusedButtonId = it.id

        val rule = modal.airing.rule
        if (rule != null) {
            modal.stackedModal.pushFragment(RuleModalFragment().apply {
                arguments = Bundle().apply { putString("ruleID", rule.ID) }
            })
        } else {
            modal.stackedModal.pushFragment(RuleModalFragment().apply {
                arguments = Bundle().apply { putParcelable("airing", modal.airing) }
            })
        }
    }

    private fun onOptionsClick(modal: AiringModal, it: View) {
        modal.focusedButtonId = it.id
        // A "jobID" argument takes precedence over the airing's own job. If neither exists, the
        // airing is passed so a new job can be set up.
        val jobId = if (modal.arguments?.getString("jobID") != null) {
            modal.arguments?.getString("jobID")
        } else {
            modal.airing.job?.jobId
        }

        if (jobId != null) {
            modal.stackedModal.pushFragment(JobModalFragment().apply {
                arguments = Bundle().apply {
                    putString("jobID", jobId)
                }
            })
        } else {
            modal.stackedModal.pushFragment(JobModalFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("airing", modal.airing)
                }
            })
        }
    }

    /**
     * Chooses the action from the record button's origText, so it must match the labels bindViews
     * sets or the button TEXT written by the skip callbacks.
     */
    private fun onRecordClick(modal: AiringModal, view: View, it: View) {
        modal.focusedButtonId = it.id
        val buttonText = view.findViewById<Button>(R.id.button_record).origText

        // These are the non-TV state labels; they open a dialog listing the actions available for
        // the current state.
        if (buttonText == "Recording" || buttonText == "Skipped" || buttonText == "Scheduled") {
            val options = mutableListOf<String>()
            // Uses the same order of checks as the TV labels in bindViews, so the removal action
            // matches what the TV button would show.
            val removeOption: String? = when {
                modal.airing.isScheduledOnChannel -> "Stop Recording"
                modal.airing.isFullyScheduled -> "Schedule Recording"
                modal.airing.hasJobStatus -> "Skip Recording"
                modal.airing.isJobOnChannel -> "Cancel Recording"
                else -> null
            }

            if (removeOption != null) {
                options.add(removeOption)
            }

            // Example: an airing scheduled on the channel gives the options "Stop Recording" and
            // "Adjust Recording Options". A fully scheduled airing gives only "Schedule
            // Recording". An airing with a job status but nothing on the channel gives "Skip
            // Recording" and "Record With Options".
            val openOption: String? = when {
                modal.airing.isFullyScheduled -> null
                modal.airing.isScheduledOnChannel -> "Adjust Recording Options"
                modal.airing.isJobOnChannel -> "Adjust Recording Options"
                else -> "Record With Options"
            }

            if (openOption != null) {
                options.add(openOption)
            }

            // The picked string is matched against the same literals used to build the options.
            DialogHelper.showSingleChoiceDialog(view.context, null, null, options.toTypedArray()) { _, picked ->
                when (picked) {
                    "Record With Options" -> modal.stackedModal.pushFragment(JobModalFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("airing", modal.airing)
                        }
                    })
                    "Cancel Recording" -> {
                        // Without a job nothing is deleted, but the modal still closes.
                        modal.airing.job?.let {
                            DvrDiscovery.server!!.deleteJob(it)
                        }
                        modal.stackedModal.dismiss()
                    }
                    "Stop Recording" -> {
                        modal.airing.job?.let {
                            DvrDiscovery.server!!.deleteJob(it)
                        }
                        modal.stackedModal.dismiss()
                    }
                    "Schedule Recording" -> modal.airing.job?.let {
                        // Flips the job's skipped flag, and the callback posts the new state label
                        // onto the UI thread instead of rebinding every view.
                        DvrDiscovery.server!!.setJobSkipped(it, !it.isSkipped()) {
                            view.post {
                                view.findViewById<Button>(R.id.button_record).text = "Scheduled"
                            }
                        }
                    }
                    "Skip Recording" -> modal.airing.job?.let {
                        DvrDiscovery.server!!.setJobSkipped(it, !it.isSkipped()) {
                            view.post {
                                view.findViewById<Button>(R.id.button_record).text = "Skipped"
                            }
                        }
                    }
                    "Adjust Recording Options" -> modal.stackedModal.pushFragment(JobModalFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable("airing", modal.airing)
                        }
                    })
                }
            }
        } else if (buttonText == "Record") {
            // Live airings always open the options screen, tagged with the "live_record_button"
            // source.
            if (modal.airing.isLive) {
                modal.stackedModal.pushFragment(JobModalFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("airing", modal.airing)
                        putString("source", "live_record_button")
                    }
                })
            } else if (!ChannelsApp.isTv()) {
                // Off TV the user chooses between an immediate recording and one with options.
                DialogHelper.showSingleChoiceDialog(view.context, null, null, arrayOf("Record", "Record With Options")) { _, picked ->
                    when (picked) {
                        "Record With Options" -> modal.stackedModal.pushFragment(JobModalFragment().apply {
                            arguments = Bundle().apply {
                                putParcelable("airing", modal.airing)
                            }
                        })
                        "Record" -> modal.airing.createJob().let {
                            DvrDiscovery.server!!.createJob(it)
                            modal.stackedModal.dismiss()
                        }
                    }
                }
            } else {
                // On TV the button records at once and closes the modal.
                modal.airing.createJob().let {
                    DvrDiscovery.server!!.createJob(it)
                    modal.stackedModal.dismiss()
                }
            }
        } else if (buttonText == "Schedule Recording") {
            // TV toggle: after the server call, the label switches to the opposite action, so the
            // next press undoes this one.
            modal.airing.job?.let {
                DvrDiscovery.server!!.setJobSkipped(it, !it.isSkipped()) {
                    view.post {
                        view.findViewById<Button>(R.id.button_record).text = "Skip Recording"
                    }
                }
            }
        } else if (buttonText == "Skip Recording") {
            modal.airing.job?.let {
                DvrDiscovery.server!!.setJobSkipped(it, !it.isSkipped()) {
                    view.post {
                        view.findViewById<Button>(R.id.button_record).text = "Schedule Recording"
                    }
                }
            }
        } else if (buttonText == "Cancel Recording" || buttonText == "Stop Recording") {
            // The modal closes whether or not a job was found to delete.
            modal.airing.job?.let {
                DvrDiscovery.server!!.deleteJob(it)
            }
            modal.stackedModal.dismiss()
        }
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun onUpcomingClick(modal: AiringModal, it: View) {
        // Needs a MainActivity host that has a mainFragment, and an airing with a seriesID;
        // otherwise the !! assertions throw.
        modal.stackedModal.dismiss()

        (modal.activity as? MainActivity)?.mainFragment!!.childFragmentManager.beginTransaction().let {
            // The four animations cover entering, exiting and the reverse pair used when the back
            // stack pops.
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            // The search screen replaces whatever is in content_frame and is tagged
            // "search_group".
            it.replace(R.id.content_frame, SearchAiringsFragment().apply {
                arguments = bundleOf("group" to SearchGroup(modal.airing.seriesID!!, modal.airing.title, null, modal.airing.seriesID!!, modal.airing.fullImageURL ?: ""))
            }, "search_group")
            // Adding the transaction to the back stack lets the back button return to the previous
            // content.
            it.addToBackStack("search_airings")
            it.commit()
        }
    }

    private fun onWatchClick(view: View, modal: AiringModal, it: View) {
        // The airing must have a channel, or the !! throws. PlayerActivity builds the intent, and
        // the modal starts it.
        PlayerActivity.launch(view.context, modal.airing.channel!!, modal.airing) { intent, _ ->
            modal.startActivity(intent)
        }
    }
}
