/*
 * A sidebar screen titled "Debug" that shows a SectionedSettingsAdapter in a settings list, with
 * spacer dividers between rows.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.log
import com.lanrivik.app.R

class DebugSettings : SidebarEntryFragment("Debug") {

    /**
     * Created with the fragment and handed to every view onCreateView builds, so it outlives view
     * recreation.
     */
    private val adapter = SectionedSettingsAdapter(
        this
    )

    /**
     * Inflates without attaching, because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dividerItemDecoration =
            DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(
            resources.getDrawable(R.drawable.settings_spacer)
        )

        val view = LayoutInflater.from(activity)
            .inflate(R.layout.player_settings, container, false)

        view.findViewById<SettingsListView>(ResourceIds.playerSettingsList).adapter = adapter
        view.findViewById<SettingsListView>(ResourceIds.playerSettingsList).addItemDecoration(dividerItemDecoration)

        return view
    }

    override fun onPause() {
        super.onPause()
        lib.rxbus.core.RxBus.unregister(this)
    }

    override fun onResume() {
        log("DebugSettingsFragment", "onResume")

        super.onResume()
        // Sets the toolbar again on every resume, not only on first show.
        setupToolbar("Debug", true)
    }
}
