/*
 * A small padded text label whose text color and background switch to a special style when its
 * text is a key in PillStack's seriesSeasonIndex.
 */
package com.lanrivik.android.util

import android.content.Context
import android.widget.TextView
import com.lanrivik.app.R
import org.jetbrains.anko.dip

internal class PillTextView(context: Context) : TextView(context) {

    init {
        val padding = context.dip(4)
        val paddingV = context.dip(2)
        setPadding(padding, paddingV, padding, paddingV)
    }

    /**
     * The style is picked again on each setText call, so it follows the current text.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        if (PillStack.seriesSeasonIndex.containsKey(text)) {
            setTextColor(resources.getColor(R.color.pill_text_special))
            setBackgroundResource(R.drawable.pill_bg_special)
        } else {
            setTextColor(resources.getColor(R.color.pill_text))
            setBackgroundResource(R.drawable.pill_bg)
        }

        super.setText(text, type)
    }

}
