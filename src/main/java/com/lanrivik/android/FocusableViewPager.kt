package com.lanrivik.android

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.max

/**
 * A view pager whose height follows the measured height of the current view and which does not handle key events itself.
 */
class FocusableViewPager(context: Context, attributeSet: AttributeSet) : ViewPager(context, attributeSet) {
    var currentView: View? = null

    fun showView(view: View?) {
        currentView = view
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec

        currentView?.apply {
            // The current view is measured with unbounded height, and the pager is then fixed to
            // exactly that height. For example, a 300 px tall page gives a 300 px pager.
            measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = measuredHeight
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(max(0, h), View.MeasureSpec.EXACTLY)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Returning false means the pager never pages on arrow keys, which leaves them to normal focus
     * search.
     */
    override fun executeKeyEvent(event: KeyEvent): Boolean {
        return false
    }
}
