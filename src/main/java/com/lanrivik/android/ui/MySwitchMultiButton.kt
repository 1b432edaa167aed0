/*
 * Extends SwitchMultiButton by reading and writing its private fields through reflection, so it
 * can recolour itself while focused and handle D-pad keys. The Field handles are looked up once in
 * init, then used by the getters, onDraw, onKeyDown and setTabTexts.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import com.lanrivik.app.R
import switchbutton.widget.core.SwitchMultiButton
import java.lang.reflect.Field

class MySwitchMultiButton(context: Context, attrs: AttributeSet) : SwitchMultiButton(context, attrs) {
    var mTabNum: Field
    var mTabTexts : Field
    var perWidth : Field
    var mSelectedTextPaint : Field
    var mSelectedColor : Field
    var mStrokePaint : Field
    var mFillPaint : Field
    var mUnselectedTextPaint : Field

    init {
        // declaredFields lists only fields declared in SwitchMultiButton itself; if any name is
        // missing, the !! throws and construction fails.
        val fields = SwitchMultiButton::class.java.declaredFields
        mTabNum = fields.find { it.name == "mTabNum" }!!
        mTabTexts = fields.find { it.name == "mTabTexts" }!!
        perWidth = fields.find { it.name == "perWidth" }!!
        mSelectedTextPaint = fields.find { it.name == "mSelectedTextPaint" }!!
        mSelectedColor = fields.find { it.name == "mSelectedColor" }!!
        mStrokePaint = fields.find { it.name == "mStrokePaint" }!!
        mFillPaint = fields.find { it.name == "mFillPaint" }!!
        mUnselectedTextPaint = fields.find { it.name == "mUnselectedTextPaint" }!!

        // Each private field must be made accessible before get or set, otherwise reflection
        // throws IllegalAccessException.
        mTabNum.isAccessible = true
        mTabTexts.isAccessible = true
        perWidth.isAccessible = true
        mUnselectedTextPaint.isAccessible = true
        mSelectedTextPaint.isAccessible = true
        mSelectedColor.isAccessible = true
        mStrokePaint.isAccessible = true
        mFillPaint.isAccessible = true
    }

    override fun onDraw(canvas: Canvas?) {
        var selectedColor = getSelectedColor()
        // draw selected color to match focus
        if (isFocused)
            selectedColor = resources.getColor(R.color.fastlane_background)

        // While the switch is focused, stroke and fill use the focus colour, but unselected text
        // always keeps the base selected colour.
        getStrokePaint().color = selectedColor
        getFillPaint().color = selectedColor
        getUnselectedTextPaint().color = getSelectedColor()

        super.onDraw(canvas)
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Redraws so that onDraw switches between the base colour and the focus colour.
        invalidate()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // With three tabs, selectedTab stops at 2; the key is still consumed, so focus
                // does not move sideways out of the switch at either end.
                if (selectedTab < mTabNum.getInt(this) - 1) {
                    selectedTab += 1
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (selectedTab > 0) {
                    selectedTab -= 1
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Centre drops focus from the switch instead of passing the key to the base class.
                clearFocus()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun getFillPaint(): Paint {
        return mFillPaint.get(this) as Paint
    }

    fun getSelectedColor(): Int {
        return mSelectedColor.getInt(this)
    }

    fun getStrokePaint(): Paint {
        return mStrokePaint.get(this) as Paint
    }

    @Throws(IllegalAccessException::class)
    fun getTabTexts(): Array<String> {
        return mTabTexts.get(this) as Array<String>
    }

    fun setTabTexts(tabTexts: Array<String>) {
        mTabTexts.set(this, tabTexts)
        mTabNum.setInt(this, tabTexts.size)
        // Splits the measured width evenly, so 300 px over three tabs gives 100. Before the first
        // measure, measuredWidth is 0 and perWidth becomes 0. An empty array yields NaN or
        // infinity from the float division.
        perWidth.setFloat(this, measuredWidth.toFloat() / tabTexts.size)
        // Requests a new layout so the switch is measured and drawn again with the new tabs.
        this.requestLayout()
    }

    fun getUnselectedTextPaint(): TextPaint {
        return mUnselectedTextPaint.get(this) as TextPaint
    }
}
