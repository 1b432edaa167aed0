/*
 * Bottom sheet dialog that lists features and closes from a dismiss button. onCreateDialog opens
 * the sheet fully expanded. onViewCreated then fills the features RecyclerView with a
 * FeatureAdapter fed from featureList and wires the button.
 */
package com.lanrivik.android.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.SpacingItemDecoration
import com.lanrivik.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class WhatsNewFragment : BottomSheetDialogFragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.whats_new_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = FeatureAdapter()

        (this.view?.findViewById<View>(ResourceIds.features) as RecyclerView)
                .run {
                    // Adds spacing of 16 between items through SpacingItemDecoration.
                    this.addItemDecoration(SpacingItemDecoration(16))
                    this.setNestedScrollingEnabled(false)
                    this.setAdapter(adapter)
                }

        adapter.submitList(featureList)

        (this.view?.findViewById<View>(ResourceIds.dismiss) as Button)
                .setOnClickListener { clicked: View? -> dismissOnClick(clicked) }
    }

    private fun dismissOnClick(view: View?) {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            // Setting STATE_EXPANDED shows the whole sheet at once instead of stopping at the
            // collapsed peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }
}
