/*
 * Shows the debug settings as a sectioned RecyclerView list, built on SectionedAdapter. The init
 * block calls loadSections, which fills the section and option arrays and refreshes the list.
 * SectionedAdapter then locates each row by section and offset through getSectionCount,
 * getItemCountInSection and getItemType. bindItem fills each header title or setting row. A click
 * on a setting row flips the stored AppSettings flag and rewrites that row's On/Off text in place.
 */
package com.lanrivik.android.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.SectionedAdapter
import com.lanrivik.app.R

class SectionedSettingsAdapter(private val fragment: DebugSettings) : SectionedAdapter<RecyclerView.ViewHolder>() {

  class SettingViewHolder(val view: View) : RecyclerView.ViewHolder(view)
  class SettingsHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

  enum class SettingsRowType {
    HEADER,
    SETTING
  }

  /**
   * Set by loadSections, which init calls, so it is filled before the adapter reads it.
   */
  lateinit var sections: Array<String>
  private var options: Array<String> = emptyArray()

  private fun getOption(position: Int): String = sections[position]

  /**
   * Offset 0 of every section is its header, and every later offset is a setting row.
   */
  override fun getItemType(section: Int, offset: Int): Int {
    return if (offset == 0) SettingsRowType.HEADER.ordinal else SettingsRowType.SETTING.ordinal
  }

  override fun getSectionCount(): Int = sections.size

  /**
   * "debug" has 3 rows: the header at offset 0, then offsets 1 and 2, one for each entry of
   * options. Any other section has no rows, not even a header.
   */
  override fun getItemCountInSection(position: Int): Int {
    return when (getOption(position)) {
      "debug" -> 3
      else -> 0
    }
  }

  override fun bindItem(holder: RecyclerView.ViewHolder, section: Int, offset: Int) {
    if (holder is SettingsHeaderViewHolder) {
      val headerView = holder.view

      headerView.run {
        // The first section's header gets no top padding, so it sits at the top of the list. Later
        // headers get setting_header_padding_top.
        setPadding(paddingLeft, if (section == 0) 0 else resources.getDimensionPixelSize(R.dimen.setting_header_padding_top), paddingRight, paddingBottom)

        // Text
        headerView.findViewById<TextView>(ResourceIds.header_title).text = when (getOption(section)) {
          "debug" -> "Debug"
          else -> "Unknown"
        }
      }
    } else if (holder is SettingViewHolder) {
      val settingView = holder.view

      // Offset 1 maps to options[0], so "always_use_hls" binds first and "legacy_hdhr_streaming"
      // second.
      if (getOption(section) == "debug") {
        // Setting option
        val key = options[offset - 1]

        // Label
        settingView.findViewById<TextView>(ResourceIds.setting_label).text = when (key) {
          "legacy_hdhr_streaming" -> "Legacy HDHomeRun Streaming"
          "always_use_hls" -> "Always use HLS Streaming"
          else -> ""
        }

        val subtitle = settingView.findViewById<AppCompatTextView>(ResourceIds.setting_disclosure)
        subtitle.visibility = View.GONE

        // Toggle
        settingView.findViewById<TextView>(ResourceIds.setting_value).visibility = if (key == "legacy_hdhr_streaming" || key == "always_use_hls") View.VISIBLE else View.GONE
        // This shows the flag's value at bind time. After that, toggleOption keeps the text in
        // step.
        settingView.findViewById<TextView>(ResourceIds.setting_value).text = when (key) {
          "legacy_hdhr_streaming" -> {
            if (AppSettings.legacyHdhr) "On" else "Off"
          }
          "always_use_hls" -> {
            if (AppSettings.isAlwaysUseHls) "On" else "Off"
          }
          else -> ""
        }

        settingView.findViewById<ProgressBar>(ResourceIds.setting_spinner).visibility = View.GONE
        settingView.findViewById<AppCompatTextView>(ResourceIds.setting_checkmark_prefix).visibility = View.GONE

        // The listener is set again on every bind, so a recycled row toggles the key it now shows.
        settingView.setOnClickListener {
          toggleOption(key, settingView, it)
        }

      }

    }

  }

  companion object {
    // Flips the stored setting and shows its new state in the row
    private fun toggleOption(option: String, optionView: View, clickedView: View) {
      // Any key other than the two known ones is ignored, and its row keeps its text.
      if (option == "legacy_hdhr_streaming") {
        val newValue = !AppSettings.legacyHdhr
        AppSettings.legacyHdhr = newValue
        optionView.findViewById<TextView>(ResourceIds.setting_value).text = if (newValue) "On" else "Off"
      }else if (option == "always_use_hls") {
        val newValue = !AppSettings.isAlwaysUseHls
        AppSettings.isAlwaysUseHls = newValue
        optionView.findViewById<TextView>(ResourceIds.setting_value).text = if (newValue) "On" else "Off"
      }
    }
  }

  /**
   * The order of options sets the order of the rows.
   */
  fun loadSections() {
    sections = listOf("debug").toTypedArray()
    options = listOf("always_use_hls", "legacy_hdhr_streaming").toTypedArray()
    notifyDataSetChanged()
  }

  /**
   * type is the ordinal that getItemType returned. SETTING rows inflate a card with a focus
   * listener. Any other value inflates a header.
   */
  override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = when (type) {
    SettingsRowType.SETTING.ordinal -> {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_row_view, parent, false) as CardView
      view.onFocusChangeListener = CardFocusListener2()
      SettingViewHolder(view)
    }
    else -> {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_header_view, parent, false)
      SettingsHeaderViewHolder(view)
    }
  }

  /**
   * Initializers and init blocks run in the order they are declared. Because options is declared
   * above this block, its empty default is replaced here and not after.
   */
  init {
    loadSections()
  }

}
