/*
 * Lists the top-level settings sections as card rows and opens the matching section fragment when
 * one is clicked. The title list is fixed when the adapter is built: "Library" is removed unless
 * the discovered server has DVR enabled, and "Debug" stays only in staging or beta builds. On TV
 * the section replaces the settings subframe; elsewhere the host is hidden and the section is
 * added over the content frame with a side-bar transition.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.betaBuild
import com.lanrivik.android.util.stagingBuild
import com.lanrivik.app.R

class SettingsMenuListAdapter constructor(val fragment: ToolbarFragment) : RecyclerView.Adapter<SettingsMenuListAdapter.SettingsMenuViewHolder>() {
    val titles = arrayListOf(
        "Manage Sources",
        "General",
        "Library",
        "Playback",
        "Support",
        "Debug"
    ).apply {
        if (DvrDiscovery.server?.isDvrEnabled != true) {
            remove("Library")
        }

        if (!stagingBuild && !betaBuild) {
            remove("Debug")
        }
    }

    private val tag = "SettingsMenuListAdapter"

    class SettingsMenuViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(
        holder: SettingsMenuViewHolder,
        i: Int
    ) {
        val v = holder.itemView
        v.findViewById<TextView>(R.id.stSettingName).text = titles[i]

        val rightArrow = v.findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.setting_disclosure)
        rightArrow.visibility = View.VISIBLE

        /**
         * The listener keeps the bind position, which onRowClick maps back to a title.
         */
        v.setOnClickListener { onRowClick(i, it) }
    }

    private fun onRowClick(index: Int, v: View) {
        // A title with no matching section returns before any transaction begins.
        val settingsFragment = when (titles[index]) {
            "Manage Sources" -> TunerSettingsFragment()
            "General" -> GeneralSettingsFragment()
            "Playback" -> PlaybackSettingsFragment()
            "Library" -> LibrarySettingsFragment()
            "Support" -> SupportFragment()
            "Debug" -> DebugSettings()
            else -> return
        }

        val fm = fragment.parentFragmentManager
        val ft = fm.beginTransaction()
        // Both branches go on the back stack under the row title, so back undoes the replace, or
        // the hide and add.
        ft.addToBackStack(titles[index])
        if (ChannelsApp.isTv()) {
            ft.replace(R.id.settings_subframe, settingsFragment)
        } else {
            applySideBarTransition(ft)
            ft.hide(fragment)
            ft.add(R.id.content_frame, settingsFragment)
        }
        ft.commit()
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        i: Int
    ): SettingsMenuViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.setting_row_view, viewGroup, false) as CardView

        v.onFocusChangeListener = CardFocusListener()

        return SettingsMenuViewHolder(v)
    }

    override fun getItemCount(): Int {
        return titles.size
    }
}
