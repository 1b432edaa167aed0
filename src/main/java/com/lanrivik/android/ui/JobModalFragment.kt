/*
 * Shows one airing's details in a stacked modal, lets the user fine-tune when recording starts and
 * ends, and then creates or updates that recording job on the DVR server. onCreate must run first:
 * it builds the job from the fragment arguments and reads the source flag, and bindViews in
 * onCreateView depends on both. The two padding dialogs change the shared job in place and relabel
 * their buttons. Nothing reaches the server until the record button sends the job and closes the
 * modal.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.request.target.Target
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Job
import com.lanrivik.android.dvr.PaddingSetting
import com.lanrivik.android.roundedCorners
import com.lanrivik.android.util.DialogHelper
import com.lanrivik.android.util.PillStack
import com.lanrivik.android.util.logDebug
import com.lanrivik.app.R

class JobModalFragment: StackedModal.StackedModalFragment() {
    /**
     * Taken from the "source" argument and null when that argument is absent; the value
     * "live_record_button" switches to the compact live layout and moves initial focus to the
     * record button.
     */
    private var source: String? = null

    /**
     * Assigned in onCreate, so reading it earlier throws; the dialogs mutate this same instance,
     * and onRecordButtonClicked sends it to the server.
     */
    lateinit var job: Job

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.job_modal, container, false)
        bindViews(view)
        return view
    }

    override fun onResume() {
        logDebug("JobModal", "onResume: ${job.jobId}")
        super.onResume()

        // Focus order: the record button when opened from the live record button, otherwise the
        // start padding button if it is visible, otherwise the end padding button.
        if (source == "live_record_button") {
            view?.findViewById<Button>(ResourceIds.record_button)?.requestFocus()

        } else if (view?.findViewById<android.widget.Button>(ResourceIds.padding_start_button)?.visibility == View.VISIBLE) {
            view?.findViewById<android.widget.Button>(ResourceIds.padding_start_button)?.requestFocus()

        } else {
            view?.findViewById<android.widget.Button>(ResourceIds.padding_end_button)?.requestFocus()
        }
    }

    fun bindViews(view: View) {
        val airing = job.airing

        view.findViewById<TextView>(ResourceIds.airing_title).text = airing.title

        view.findViewById<TextView>(ResourceIds.airing_subtitle).let { tv ->
            tv.text = airing.episodeTitleOrFallback

            // A blank episode title is hidden rather than shown as an empty line; the
            // season/episode line below follows the same rule.
            if (airing.episodeTitleOrFallback.isNullOrBlank()) {
                tv.visibility = View.GONE
            } else {
                tv.visibility = View.VISIBLE
            }
        }

        view.findViewById<TextView>(ResourceIds.airing_season_episode).let { tv ->
            tv.text = airing.seasonEpisodeString

            if (airing.seasonEpisodeString.isNullOrBlank()) {
                tv.visibility = View.GONE
            } else {
                tv.visibility = View.VISIBLE
            }
        }

        view.findViewById<TextView>(ResourceIds.airing_date).text = airing.localDateString
        view.findViewById<TextView>(ResourceIds.airing_duration).text = airing.durationMinutes
        // Null tags become an empty list, so the pill stack is always given a list.
        view.findViewById<PillStack>(ResourceIds.airing_tags).labels = airing.tags?.toList() ?: emptyList()

        // SIZE_ORIGINAL loads the image at its source resolution instead of scaling it to the
        // ImageView's measured size.
        ImageLoader.with(this)
            .load(airing.fullImageURL).roundedCorners(8)
            .override(Target.SIZE_ORIGINAL)
            .into(view.findViewById<ImageView>(ResourceIds.airing_image))

        // Start padding is hidden while the airing is on now.
        view.findViewById<Group>(ResourceIds.padding_start).visibility = when {
            airing.isAiringNow -> View.GONE
            else -> View.VISIBLE
        }

        if (source == "live_record_button") {
            view.findViewById<TextView>(ResourceIds.live_title).text = airing.title
            view.findViewById<Group>(ResourceIds.info_area).visibility = View.GONE
            view.findViewById<TextView>(ResourceIds.live_title).visibility = View.VISIBLE
            view.findViewById<TextView>(ResourceIds.live_prompt).visibility = View.VISIBLE
        }

        // This runs after the live-source block, so on phone-only devices it wins: the prompt
        // stays hidden even when opened from the live record button.
        if (ChannelsApp.isPhoneOnly) {
            view.findViewById<TextView>(ResourceIds.live_title).text = airing.title
            view.findViewById<TextView>(ResourceIds.live_title).visibility = View.VISIBLE
            view.findViewById<TextView>(ResourceIds.live_prompt).visibility = View.GONE
            view.findViewById<Group>(ResourceIds.info_area).visibility = View.GONE
        }

        // Live airings hide start padding as well, even when isAiringNow is false.
        if (airing.isLive)  {
            view.findViewById<Group>(ResourceIds.padding_start).visibility = View.GONE
        }

        // The button shows the job's current offset label, which the dialog later uses to
        // preselect the matching option.
        view.findViewById<android.widget.Button>(ResourceIds.padding_start_button).let { btn ->
            btn.text = job.getElapsedStatus().label
            btn.setOnClickListener { onRecordStartClicked(view, it) }
        }

        view.findViewById<android.widget.Button>(ResourceIds.padding_end_button).let { btn ->
            btn.text = job.getLaterStatus().label
            btn.setOnClickListener { onRecordEndClicked(view, it) }
        }

        // An empty jobId means the job was just built from an airing and doesn't exist on the
        // server yet.
        view.findViewById<Button>(ResourceIds.record_button).let { btn ->
            btn.text = if (job.jobId.isNotEmpty()) {
                "Adjust Options"

            } else {
                "Record"
            }

            btn.setOnClickListener { onRecordButtonClicked(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val airing: Airing? = arguments?.getParcelable("airing")
        val jobId = arguments?.getString("jobID")
        // An airing argument wins and yields a new job; otherwise the jobID is looked up in the
        // discovered server's jobs, and both !! operators throw if there is no server or no such
        // job.
        job = airing?.createJob() ?: DvrDiscovery.server!!.jobs[jobId]!!

        source = arguments?.getString("source")
    }

    private fun onRecordStartClicked(view: View, clickedView: View) {
        // Options come from the job's current elapsed status, and the current button text
        // preselects one; picking an option changes only the local job until the record button is
        // pressed.
        val options = PaddingSetting.earlyOptionsWith(job.getElapsedStatus())
        DialogHelper.showSingleChoiceDialog(view.context, "Start Recording", "Fine-tune when recording should begin.",
                options.map { it.label }.toTypedArray(),
                view.findViewById<android.widget.Button>(ResourceIds.padding_start_button).text as String) { index, value ->
            view.findViewById<android.widget.Button>(ResourceIds.padding_start_button).text = value

            job.setStartOffset(options[index].num)
        }
    }

    private fun onRecordEndClicked(view: View, clickedView: View) {
        val options = PaddingSetting.lateOptionsWith(job.getLaterStatus())
        DialogHelper.showSingleChoiceDialog(view.context, "End Recording", "Fine-tune when recording should finish.",
                options.map { it.label }.toTypedArray(),
                view.findViewById<android.widget.Button>(ResourceIds.padding_end_button).text as String) { index, value ->
            view.findViewById<android.widget.Button>(ResourceIds.padding_end_button).text = value

            // The chosen late option's num goes to setDuration, while the start dialog calls
            // setStartOffset.
            job.setDuration(options[index].num)
        }
    }

    private fun onRecordButtonClicked(clickedView: View) {
        // Empty jobId creates a new job, any other value updates the existing one, and the modal
        // closes either way without waiting for a result.
        if (job.jobId.isEmpty()) {
            DvrDiscovery.server!!.createJob(job)

        } else {
            DvrDiscovery.server!!.updateJob(job)
        }

        stackedModal.dismiss()
    }
}
