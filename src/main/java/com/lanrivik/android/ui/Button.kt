/*
 * A button that shows an icon glyph in an icon font before its own text. Setting icon or iconType
 * calls setText again with the stored origText, and setText then rebuilds the displayed text as a
 * spannable with the glyph first. Each IconType's typeface is loaded once and kept in a companion
 * map shared by every Button. During construction, the first value of the AttributeIds.Icon
 * attributes is read as an icon name and resolved through setIconByName.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.lanrivik.android.AttributeIds
import com.lanrivik.android.util.logWithLevel
import com.lanrivik.app.R

class Button(context: Context, attributeSet: AttributeSet) : AppCompatButton(context, attributeSet) {
    /**
     * Only a changed value re-applies origText, so assigning the same icon again leaves the text
     * untouched; null removes the glyph on the next setText.
     */
    var icon: String? = null
        set(value) {
            val oldIcon = icon
            field = value
            if (value != oldIcon) {
                // refresh text with new icon
                text = origText
            }
        }

    /**
     * A changed type re-applies origText so the glyph is drawn with the other typeface.
     * setIconByName sets this before icon, so changing both rebuilds the text twice.
     */
    var iconType: IconType = IconType.FA
        set(value) {
            val oldType = iconType
            field = value
            // refresh text with new icon type
            if (value != oldType) {
                text = origText
            }
        }

    /**
     * Holds the caller's text without the icon; setText overwrites it on every call, and both
     * setters pass it back in.
     */
    var origText: CharSequence? = text

    enum class IconType {
        FA,
        FA5_REGULAR,
        FA5_SOLID
    }

    /**
     * A new span is built on each access; only its typeface is cached.
     */
    private val iconSpan: IconSpan get() {
        return IconSpan(getIconTypeface())
    }

    /**
     * Checks the shared cache for the current iconType first. On a miss it loads the mapped font
     * resource, using the platform getFont on API 26 and later and ResourcesCompat below that. It
     * stores the result, and the !! throws if the load returned null.
     */
    private fun getIconTypeface(): Typeface {
        typefaceCache[iconType]?.let { return it }

        val fontResId = when (iconType) {
            IconType.FA -> R.font.fontawesome
            IconType.FA5_SOLID -> R.font.fa5_solid_900
            IconType.FA5_REGULAR -> R.font.fa5_regular_400
        }

        val newTypeface = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> resources.getFont(fontResId)
            else -> ResourcesCompat.getFont(context, fontResId)
        }

        typefaceCache[iconType] = newTypeface!!

        return newTypeface
    }

    init {
        // If the attribute is absent, icon stays null and the text is shown without a glyph;
        // recycle releases the TypedArray.
        context.obtainStyledAttributes(attributeSet, AttributeIds.Icon, 0, 0).apply {
            getString(0)?.let { setIconByName(it) }
            recycle()
        }
    }

    /**
     * Unknown names log an error and set icon to null, which removes any glyph already shown.
     */
    fun setIconByName(name: String, type: IconType = this.iconType) {
        this.iconType = type

        this.icon = when(name) {
            "trash" ->          "\uf1f8"
            "bars" ->           "\uf0c9"
            "clock" ->          "\uf017"
            "chevron-right" ->  "\uf105"
            "search" ->         "\uf002"
            "tv" ->             "\uf26c"
            "film" ->           "\uf008"
            "check" ->          "\uf00c"
            "play" ->           "\uf04b"
            "pause" ->          "\uf04c"
            "step-forward" ->   "\uf051"
            "bell-slash" ->     "\uf1f6"
            "bell" ->           "\uf0f3"
            "eye-slash" ->      "\uf070"
            "eye" ->            "\uf06e"
            "question" ->       "\uf128"
            "question-circle" -> "\uf059"
            "ticket" ->         "\uf145"
            "ellipsis-h" ->     "\uf141"
            "info" ->           "\uf129"
            "info-circle" ->    "\uf05a"
            "circle" ->         "\uf111"
            "refresh" ->        "\uf021"
            "plus-square" ->    "\uf0fe"
            else -> {
                logWithLevel("Button", "icon not defined: $name", Log.ERROR)
                null
            }
        }
    }

    /**
     * With an icon, the text becomes the glyph, two spaces, then the text, or only the glyph when
     * text is null. For example, text "Play" becomes glyph + "  Play", and both spans cover index
     * 0 to 1, the glyph alone. The caller's buffer type is used only when there is no icon.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        origText = text
        icon?.let {
            val iconText = when {
                text != null -> "$it  $origText"
                else -> it
            }

            val sb = SpannableString.valueOf(iconText)
            sb.setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            // Draws the glyph at 90% of the surrounding text size.
            sb.setSpan(RelativeSizeSpan(0.9f), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            super.setText(sb, BufferType.SPANNABLE)
        } ?: super.setText(text, type)
    }

    /**
     * Sets the typeface both when measuring and when drawing, so the glyph's measured width
     * matches what is drawn.
     */
    class IconSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(ds: TextPaint) {
            applyTypeFace(ds, typeface)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyTypeFace(paint, typeface)
        }

        private fun applyTypeFace(p: Paint, tf: Typeface) {
            p.typeface = tf
        }
    }

    companion object {
        /**
         * Filled lazily by getIconTypeface and keyed by IconType, so all buttons reuse one loaded
         * typeface per type.
         */
        private val typefaceCache = mutableMapOf<IconType, Typeface>()
    }
}
