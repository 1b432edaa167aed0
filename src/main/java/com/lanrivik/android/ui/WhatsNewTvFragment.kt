/*
 * Shows the feature list in a dialog sized to its content, on a transparent window background,
 * with a Continue button that dismisses it. onViewCreated fills the list and wires the button, and
 * onResume then sizes the dialog window and moves focus to the button.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.SpacingItemDecoration
import com.lanrivik.app.R

class WhatsNewTvFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.whats_new_fragment_tv, container, false)
    }

    override fun onResume() {
        super.onResume()

        // If the window has no attributes, the rest of onResume is skipped, including the focus
        // request.
        val params = requireDialog().window?.attributes ?: return

        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height =  WindowManager.LayoutParams.WRAP_CONTENT

        requireDialog().window?.attributes = params
        requireDialog().window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Focus is requested here as well as in onViewCreated, so the button has focus each time
        // the dialog resumes.
        view?.findViewById<Button>(R.id.continue_button)?.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = FeatureAdapter()

        view.findViewById<RecyclerView>(ResourceIds.featureList).apply {
            addItemDecoration(SpacingItemDecoration(16))
            // With nested scrolling off, the list does not scroll on its own inside its parent.
            isNestedScrollingEnabled = false
            this.adapter = adapter
        }

        adapter.submitList(featureList)

        view.findViewById<Button>(ResourceIds.continueButton).requestFocus()
        view.findViewById<Button>(ResourceIds.continueButton).setOnClickListener(this::onContinueClicked)
    }

    private fun onContinueClicked(view: View) {
        // Any click on Continue closes the dialog.
        dismiss()
    }
}
