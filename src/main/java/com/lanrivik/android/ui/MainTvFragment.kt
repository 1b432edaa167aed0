/*
 * Inflates the TV main layout, checks for What's New each time the fragment starts, and gives
 * access to the sidebar fragment held in its child fragment manager.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanrivik.app.R

class MainTvFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.main_tv_fragment, container, false)
    }

    // What's New shows once on TV too, as MainTouchFragment.onStart does on touch devices.
    override fun onStart() {
        super.onStart()
        parentFragmentManager.showWhatsNewIfNeeded()
    }

    /**
     * Null when the fragment is not added or the sidebar frame holds no fragment; the cast still
     * throws if another fragment type sits in that frame.
     */
    fun getSideBarFragment(): SideBarFragment? =
        if (!isAdded) null else childFragmentManager.findFragmentById(R.id.sidebar_frame) as SideBarFragment?
}
