/*
 * A side bar button that shows its title in bold while selected and resets its icon text color
 * when deselected.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanrivik.android.ResourceIds
import com.lanrivik.app.R

class SideBarButton(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        findViewById<TextView>(ResourceIds.sideBarButtonTitle).setTypeface(if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

        // The icon color is only reset here; on selection the icon keeps whatever color it already
        // has.
        if (!selected) {
            findViewById<AppCompatTextView>(ResourceIds.sideBarButtonIcon).also {
                it.setTextColor(resources.getColorStateList(R.color.sidebar_button))
            }
        }
    }
}
