/*
 * A movies library screen whose toolbar and rows use the optional title, falling back to "Movies".
 */
package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

class MoviesFragment : EnhancedLibraryFragment() {
    /**
     * Set before onStart and createRowsAdapter run so the custom title appears in both.
     */
    var title: String? = null

    init {
        setSidebarIcon(MediaCategory.MOVIES.icon)
        setSidebarTitle("Movies")
    }

    override fun onStart() {
        super.onStart()
        setupToolbar(title ?: "Movies")
        AppSettings.lastTab = "dvr_movies"
    }

    override fun createRowsAdapter(): HomeRowsAdapter {
        return MovieContentRows(this, title ?: "Movies", MediaCategory.MOVIES.icon, title)
    }
}
