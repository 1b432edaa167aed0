/*
 * Sidebar settings screen that inflates a layout containing a settings list. It attaches a menu
 * adapter created with this fragment and spaces the rows with a tall divider.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanrivik.android.ResourceIds
import com.lanrivik.app.R

class PlayerSettingsFragment : SidebarEntryFragment("Settings") {
    /**
     * Created once per fragment, so a recreated view attaches this same adapter instance.
     */
    private val settingsAdapter: SettingsMenuListAdapter = SettingsMenuListAdapter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView = LayoutInflater.from(context).inflate(R.layout.player_settings, container, false)

        // Settings
        val settingsListView: SettingsListView = rootView.findViewById<SettingsListView>(ResourceIds.settings)
        settingsListView.setAdapter(settingsAdapter)

        // Vertical divider that draws the tall spacer drawable between rows.
        val spacer = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        spacer.setDrawable(getResources().getDrawable(R.drawable.settings_tall_spacer))
        settingsListView.addItemDecoration(spacer)

        return rootView
    }
}
