package com.lanrivik.android

import androidx.fragment.app.Fragment

/**
 * A page the TV side bar can show. Clicking its entry moves focus into the page.
 */
interface SideBarPageFragment : PlaybackInfo {
    fun onSideBarClick() {
        (this as? Fragment)?.view?.requestFocus()
    }
}
