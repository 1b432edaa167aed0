package com.lanrivik.android.ui

import com.lanrivik.app.R

class KidsLibraryFragment : EnhancedLibraryFragment() {

    init {

        // Sidebar icon and title are set at construction, before any lifecycle call.
        sidebarIconDrawable = R.drawable.ic_kids
        sidebarTitle = "Kids"
    }

    override fun S0() {
        super.S0()

        setupToolbar("Kids")
    }

    override fun createRowsAdapter(): HomeRowsAdapter {

        // Kids rows show the library icon rather than a category of their own.
        return HomeRowsFragment(this, "Kids", MediaCategory.LIBRARY.icon)
    }
}
