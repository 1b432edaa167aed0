/*
 * Backs a list where each row shows an option's name and current value, and tapping a row opens a
 * single-choice dialog over that option's choices. When a different choice is picked, the item's
 * value is changed in place, the list is told to redraw, and the optional callback receives the
 * changed item.
 */
package com.lanrivik.android.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lanrivik.app.R

class OptionValueAdapter(val context: Context, private val options: List<OptionValueItem>, val onValueChanged: ((OptionValueItem) -> Unit)?) : BaseAdapter() {

    override fun getCount() = options.size

    override fun getItem(position: Int): Any = options[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row view when one is given and inflates a new row otherwise.
        val view = convertView ?: LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_value_list_item, parent, false)

        @Suppress("UnsafeCast")
        val item = getItem(position) as OptionValueItem

        val labelView = view.findViewById<TextView>(R.id.label)
        val valueView = view.findViewById<TextView>(R.id.value)

        labelView.text = item.name
        valueView.text = item.value
        view.setOnClickListener {
            DialogHelper.showSingleChoiceDialog(
                    context,
                    item.name,
                    item.subtitle,
                    item.options.toTypedArray(),
                    item.value
            ) { which, choice ->
                if (item.value != choice) {
                    // Reached only when the choice differs, so picking the current value again
                    // causes no redraw and no callback.
                    item.value = choice
                    notifyDataSetChanged()
                    onValueChanged?.invoke(item)
                }
            }
        }
        return view
    }

}
