/*
 * Renders the items list of a SettingsListFragment, using a header layout for
 * SettingsItemBinder.Header entries and a setting-row layout for every other item. Header cells
 * get their title here, while setting rows are handed to SettingsItemBinder.bind together with the
 * fragment.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.app.R

class SettingsAdapter(private val fragment: SettingsListFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class SettingViewType {
        HEADER,
        SETTING
    }

    override fun getItemCount(): Int {
        // Items are read from the fragment on every call, so the fragment's list must change
        // before the adapter is notified.
        return fragment.items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (fragment.items[position] is SettingsItemBinder.Header) {
            SettingViewType.HEADER.ordinal
        } else {
            SettingViewType.SETTING.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == SettingViewType.SETTING.ordinal) {
            // The setting_row_view root must be a CardView or the cast throws; its focus listener
            // is attached once here, not on each bind.
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.setting_row_view, parent, false) as CardView
            cell.onFocusChangeListener = CardFocusListener2()
            return SettingViewHolder(cell)
        } else {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.setting_header_view, parent, false)
            return HeaderViewHolder(cell)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val setting = fragment.items[position]

        if (holder is HeaderViewHolder) {
            holder.itemView.let { cell ->
                cell.setPadding(cell.paddingLeft, if (position == 0) 0 else cell.resources.getDimensionPixelSize(R.dimen.setting_header_padding_top), cell.paddingRight, cell.paddingBottom)

                if (setting is SettingsItemBinder.Header) {
                    cell.findViewById<TextView>(ResourceIds.settingHeaderTitle).let {
                        it.text = setting.title
                    }
                }
            }
        } else if (holder is SettingViewHolder) {
            holder.itemView.let { cell ->
                SettingsItemBinder.bind(setting, cell, fragment)
            }
        }
    }

    class HeaderViewHolder(val cell: View) : RecyclerView.ViewHolder(cell)
    class SettingViewHolder(val cell: View) : RecyclerView.ViewHolder(cell)
}
