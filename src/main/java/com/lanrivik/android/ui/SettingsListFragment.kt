/*
 * Serves as a base for settings screens shown from the sidebar. onCreate builds a SettingsAdapter,
 * and onCreateView attaches it with spacer dividers, so onCreate must come first. Each resume
 * refreshes the adapter and sets the toolbar title with a back button, and being shown again after
 * hiding repeats the toolbar setup. replaceFragment pushes another settings screen onto the back
 * stack, replacing the settings subframe on TV, and otherwise hiding the top fragment and adding
 * the new one over the content frame.
 */
package com.lanrivik.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.app.R

abstract class SettingsListFragment(val title : String) : SidebarEntryFragment(title) {
    lateinit var adapter : SettingsAdapter
    var items : List<SettingsItemBinder.SettingItem> = emptyList()
    /**
     * Named putItems for the JVM so it does not clash with the setter generated for the items
     * property.
     */
    @JvmName("putItems") fun setItems(items: List<SettingsItemBinder.SettingItem>) { this.items = items }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val itemDecor = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.settings_spacer))

        return LayoutInflater.from(activity).inflate(R.layout.player_settings, container, false).also { b ->
            b.findViewById<SettingsListView>(ResourceIds.settingsList).adapter = adapter
            b.findViewById<SettingsListView>(ResourceIds.settingsList).addItemDecoration(itemDecor)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = SettingsAdapter(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if(!hidden)
            setupToolbar(title, true)
    }

    override fun onResume() {
        super.onResume()

        refreshAdapter()

        setupToolbar(title, true)
    }

    /**
     * False when no server has been discovered.
     */
    val isDvrAvailable get() = DvrDiscovery.server?.isDvrEnabled ?: false

    val isPrimaryAccount get() = ChannelsApp.isTv()

    fun replaceFragment(fragment : SettingsListFragment) {
        parentFragmentManager.beginTransaction().addToBackStack(fragment.title).run {
            if(ChannelsApp.isTv()) {
                replace(R.id.settings_subframe, fragment)
            } else {
                applySideBarTransition(this)

                // Hides the last fragment in the parent manager's list so the added one covers it.
                hide(parentFragmentManager.fragments.last())

                add(R.id.content_frame, fragment)
            }

            commit()
        }
    }

    open fun refreshAdapter() {
        adapter.notifyDataSetChanged()
    }
}
