/*
 * A Kids EnhancedLibraryFragment: it sets its sidebar icon and title when constructed, sets the
 * toolbar title on each resume, and builds its rows with the library category icon.
 */
package com.lanrivik.android.ui

import com.lanrivik.app.R

class KidsLibraryFragment : EnhancedLibraryFragment() {

    init {

        setSidebarIconDrawable(R.drawable.ic_kids)
        setSidebarTitle("Kids")
    }

    override fun onResume() {
        super.onResume()

        setupToolbar("Kids")
    }

    override fun createRowsAdapter(): HomeRowsAdapter {

        return HomeRowsFragment(this, "Kids", MediaCategory.LIBRARY.icon)
    }
}
