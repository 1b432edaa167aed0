package com.lanrivik.android.ui

import com.lanrivik.android.util.AppSettings

class MoviesFragment : EnhancedLibraryFragment() {
    var title: String? = null

    init {
        this.sidebarIcon = MediaCategory.MOVIES.icon
        this.sidebarTitle = "Movies"
    }

    override fun onStart() {
        super.onStart()
        setupToolbar(title ?: "Movies")
        lastTab = "dvr_movies"
    }

    override fun createRowsAdapter(): HomeRowsAdapter {
        return MovieContentRows(this, title ?: "Movies", MediaCategory.MOVIES.icon, title)
    }
}
