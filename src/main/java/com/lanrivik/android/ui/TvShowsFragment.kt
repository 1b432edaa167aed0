/*
 * TV shows library screen: it sets its sidebar icon and title when built, records itself as the
 * last tab on each resume, and fills its rows through ShowsHomeFragment.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

class TvShowsFragment : EnhancedLibraryFragment() {
    init {
        setSidebarIcon(MediaCategory.TV_SHOWS.icon)
        setSidebarTitle("TV Shows")
    }

    override fun onResume() {
        super.onResume()
        setupToolbar("TV Shows")
        AppSettings.lastTab = "dvr_tv_shows"
    }

    override fun createRowsAdapter(): HomeRowsAdapter {
        return ShowsHomeFragment(this, "TV Shows", MediaCategory.TV_SHOWS.icon)
    }
}
