// Replacement for the SwitchMultiButton widget (switchbutton.widget.core, not served by any
// registry here): a plain View drawing a row of text tabs with one selected; a tap selects a tab
// and tells the listener. Written from the app's callers: MySwitchMultiButton reads and sets the
// private fields below by name. From a layout it reads android:textSize and android:colorAccent
// (the selected tab's colour; the theme's accent when the layout gives none).
package switchbutton.widget.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class SwitchMultiButton extends View {
    private int mTabNum;
    private String[] mTabTexts = new String[0];
    private float perWidth;
    private int mSelectedColor;
    private int mSelectedTab;
    private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint mSelectedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint mUnselectedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private OnSwitchListener onSwitchListener;
    private final float density;

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // Sorted by attribute id, as obtainStyledAttributes needs.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize, android.R.attr.colorAccent});
        // Only these two platform attributes are read. The published widget's own layout
        // attributes, such as its tab texts, stroke and selected tab, have no effect here, so tabs
        // come only from setText.
        float textSize = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mSelectedColor = a.getColor(1, 0xFF1E88E5);
        a.recycle();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(mSelectedColor);
        mFillPaint.setColor(mSelectedColor);
        mSelectedTextPaint.setTextSize(textSize);
        mSelectedTextPaint.setColor(Color.WHITE);
        mUnselectedTextPaint.setTextSize(textSize);
        mUnselectedTextPaint.setColor(mSelectedColor);
        setFocusable(true);
        setClickable(true);
    }

    public void setText(String... texts) {
        mTabTexts = texts;
        mTabNum = texts.length;
        perWidth = mTabNum == 0 ? 0 : getWidth() / (float) mTabNum;
        requestLayout();
        invalidate();
    }

    public int getSelectedTab() {
        return mSelectedTab;
    }

    /** Selects a tab; the listener hears of it when the selection changes. */
    public void setSelectedTab(int selectedTab) {
        boolean changed = selectedTab != mSelectedTab;
        mSelectedTab = selectedTab;
        invalidate();
        if (changed && onSwitchListener != null) {
            onSwitchListener.onSwitch(selectedTab, selectedTab < mTabNum ? mTabTexts[selectedTab] : null);
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        onSwitchListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float pad = 12 * density;
        float textWidth = 0;
        for (String text : mTabTexts) {
            textWidth = Math.max(textWidth, mUnselectedTextPaint.measureText(text));
        }
        Paint.FontMetrics fm = mUnselectedTextPaint.getFontMetrics();
        int width = (int) ((textWidth + 2 * pad) * mTabNum) + getPaddingLeft() + getPaddingRight();
        int height = (int) (fm.descent - fm.ascent + pad) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        perWidth = mTabNum == 0 ? 0 : w / (float) mTabNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float inset = mStrokePaint.getStrokeWidth() / 2;
        float radius = 4 * density;
        canvas.drawRoundRect(inset, inset, getWidth() - inset, h - inset, radius, radius, mStrokePaint);
        Paint.FontMetrics fm = mSelectedTextPaint.getFontMetrics();
        float baseline = h / 2 - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < mTabNum; i++) {
            float left = i * perWidth;
            if (i == mSelectedTab) {
                canvas.drawRect(left, 0, left + perWidth, h, mFillPaint);
            } else if (i > 0) {
                canvas.drawLine(left, 0, left, h, mStrokePaint);
            }
            TextPaint paint = i == mSelectedTab ? mSelectedTextPaint : mUnselectedTextPaint;
            canvas.drawText(mTabTexts[i], left + (perWidth - paint.measureText(mTabTexts[i])) / 2, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && perWidth > 0 && mTabNum > 0) {
            setSelectedTab(Math.max(0, Math.min(mTabNum - 1, (int) (event.getX() / perWidth))));
        }
        return super.onTouchEvent(event);
    }
}
