/*
 * Bottom-sheet dialog that hosts a navigable stack of child fragments inside
 * R.id.stacked_container. Companion factories pack the job, airing or recording into arguments,
 * and onStart creates the first child according to the "type" argument. pushFragment then adds
 * later screens on top. Back presses pop that stack until only the first screen remains, and the
 * next press dismisses the dialog, which runs the optional dismiss callback. A child's
 * "last_watched_recording" result is relayed upward as "watched_recording_change".
 */
package com.lanrivik.android.ui

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ViewIds
import com.lanrivik.android.dvr.Airing
import com.lanrivik.android.dvr.Job
import com.lanrivik.android.dvr.Recording
import com.lanrivik.app.R

import org.jetbrains.anko.support.v4.withArguments

open class StackedModal : SizedBottomSheetFragment(1450, 850) {

    /**
     * Set through setDismissCallback and invoked from onDismiss. When it is null, nothing extra
     * runs on dismiss.
     */
    private var dismissCallback: (() -> Unit)? = null

    abstract class StackedModalFragment : Fragment() {
        /**
         * Valid only while the fragment is a child of a StackedModal, as onStart and pushFragment
         * place it; otherwise the cast throws.
         */
        val stackedModal: StackedModal
            get() = parentFragment as StackedModal

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            when (newConfig.orientation) {
                // Detach and re-attach so the view is rebuilt for the new orientation
                Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT ->
                    fragmentManager!!.beginTransaction().detach(this).attach(this).commit()
            }
        }
    }

    companion object {
        fun createForJob(job: Job, source: String? = null): StackedModal {
            return StackedModal().withArguments("type" to "job", "jobID" to job.jobId, "airing" to job.airing, "source" to source)
        }

        fun createForAiring(airing: Airing, source: String? = null): StackedModal {
            return StackedModal().withArguments("airing" to airing, "source" to source)
        }

        fun createForRecording(recording: Recording, source: String? = null): StackedModal {
            // Recordings use the DialogSizedFragment subclass rather than StackedModal.
            return DialogSizedFragment().withArguments("type" to "recording", "recording" to recording.recordingId, "source" to source)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (ChannelsApp.isTv() || ChannelsApp.isTablet()) {
            inflater.inflate(R.layout.stacked_modal, container, false)
        } else {
            inflater.inflate(R.layout.stacked_modal_fullscreen, container, false)
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs again whenever the dialog returns to the foreground. The empty back stack
        // check adds the first child only once, because that child is itself placed on the back
        // stack.
        if (childFragmentManager.backStackEntryCount == 0) {
            val fragment = when (arguments?.getString("type")) {
                "recording" -> RecordingModalFragment()
                "job" -> AiringModal().withArguments("jobID" to arguments?.getString("jobID"))
                "rule" -> RuleModalFragment()
                else -> AiringModal()
            }

            // The child receives the modal's whole argument bundle, so it sees the airing,
            // recording, jobID and source that the factory stored.
            fragment.arguments = this.arguments

            childFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            R.anim.enter_from_left, R.anim.exit_to_left)
                    .replace(R.id.stacked_container, fragment)
                    .addToBackStack(null)
                    .commit()
        }

        // Reacting only on ACTION_UP handles each press once. Returning true consumes the key, so
        // back walks the child stack instead of closing the whole dialog.
        dialog?.setOnKeyListener { _, _, keyEvent ->
            if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                handleBack()

                true
            } else {
                false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Non-TV layouts get a transparent background and a close button; the close view may be
        // absent, hence the safe call.
        if (!ChannelsApp.isTv()) {
            view.findViewById<FrameLayout>(ViewIds.stackedBackground).setBackgroundResource(R.color.transparent)
            view.findViewById<AppCompatTextView>(ViewIds.closeButton)?.setOnClickListener { dismiss() }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        dismissCallback?.invoke()
    }

    private fun onRecordingChanged(requestKey: String, result: Bundle) {
        val recording = result.getString("recording")
        // Compared against the recording the modal was opened for, so a result naming that same
        // recording is not forwarded.
        if (recording != arguments?.getString("recording")) {
            setFragmentResult("watched_recording_change", bundleOf("recording" to recording))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        childFragmentManager.setFragmentResultListener("last_watched_recording", this) { x, y -> onRecordingChanged(x,y) }
    }

    /**
     * Named "pushed" entries sit above the first, unnamed entry, and the animations slide forward
     * on push and back on pop.
     */
    fun pushFragment(fragment: StackedModalFragment) {
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.stacked_container, fragment)
                .addToBackStack("pushed")
                .commit()
    }

    fun setDismissCallback(cb: () -> Unit) {
        dismissCallback = cb
    }

    private fun handleBack() {
        // A count of one means only the initial child from onStart is left, so back closes the
        // dialog instead of leaving the container empty.
        if (childFragmentManager.backStackEntryCount == 1) {
            dismiss()
        } else {
            childFragmentManager.popBackStack()
        }
    }
}
