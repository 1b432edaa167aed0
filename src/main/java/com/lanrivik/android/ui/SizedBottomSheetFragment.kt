/*
 * Sizes a dialog by device class. On TV and tablets, a plain dialog window is scaled from a
 * 1920x1080 reference to the real display. On phones, a bottom-sheet dialog is opened expanded at
 * full height. onCreateDialog picks the dialog type, and applySheetSize must agree with it, since
 * its phone branch casts to BottomSheetDialog.
 */
package com.lanrivik.android.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.lanrivik.android.ChannelsApp
import com.lanrivik.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

abstract class SizedBottomSheetFragment(xWidth: Int, yHeight: Int) : DialogFragment() {
    /**
     * Width and height are in 1920x1080 reference units and are used only on TV and tablets;
     * subclasses change them through the protected setters before onStart applies them.
     */
    private var sheetWidth = xWidth

    private var sheetHeight = yHeight

    init {
        // A theme of 0 keeps the default dialog theme, with the title area removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (!ChannelsApp.isTv && !ChannelsApp.isTablet)
            BottomSheetDialog(context!!, theme)
        else
            super.onCreateDialog(savedInstanceState)
    }

    private fun applySheetSize() {
        if (ChannelsApp.isTv) {
            // Example: sheetWidth = 960 on a 1280-pixel-wide display gives 960 * 1280 / 1920 = 640
            // pixels. Integer division truncates.
            val targetWidth = (this.resources.displayMetrics.widthPixels * sheetWidth) / 1920
            val targetHeight = (this.resources.displayMetrics.heightPixels * sheetHeight) / 1080
            dialog?.window?.setLayout(targetWidth, targetHeight)
        } else if (ChannelsApp.isTablet) {
            // Uses the same scaling as TV; tablets also rerun it from onConfigurationChanged.
            val targetWidth = (this.resources.displayMetrics.widthPixels * sheetWidth) / 1920
            val targetHeight = (this.resources.displayMetrics.heightPixels * sheetHeight) / 1080
            dialog?.window?.setLayout(targetWidth, targetHeight)
        } else {
            // This cast holds because onCreateDialog returns a BottomSheetDialog whenever the
            // device is neither TV nor tablet.
            val dialog = dialog as BottomSheetDialog
            val sheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            sheet?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            sheet?.setBackgroundResource(R.color.transparent)
            val behavior = BottomSheetBehavior.from(sheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Combined with STATE_EXPANDED and a MATCH_PARENT height, a peek height of the full
            // display height opens the sheet over the whole screen.
            behavior.peekHeight = this.resources.displayMetrics.heightPixels
        }
    }

    override fun onStart() {
        super.onStart()

        applySheetSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (ChannelsApp.isTablet)
            applySheetSize()
        super.onConfigurationChanged(newConfig)
    }

    protected fun setSheetWidth(sheetWidth: Int) {
        this.sheetWidth = sheetWidth
    }

    protected fun setSheetHeight(sheetHeight: Int) {
        this.sheetHeight = sheetHeight
    }

}
