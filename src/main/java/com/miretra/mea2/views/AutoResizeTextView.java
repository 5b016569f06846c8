package com.miretra.mea2.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its bounds, starting each time from the size it
 * was created with, and reports each size change to its OnTextResizeListener.
 */
public class AutoResizeTextView extends TextView {

    public interface OnTextResizeListener {
        public void onTextResize(AutoResizeTextView textView, float oldSize, float newSize);
    }

    private static final float MIN_TEXT_SIZE_SP = 8;

    private OnTextResizeListener resizeListener;
    private final float maxTextSize;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setOnResizeListener(OnTextResizeListener listener) {
        resizeListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (needsResize) {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        needsResize = false;
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float oldSize = getTextSize();
        float size = maxTextSize;
        TextPaint paint = new TextPaint(getPaint());
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size = Math.max(minSize, size - 1);
        }
        if (size != oldSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (resizeListener != null) {
                resizeListener.onTextResize(this, oldSize, size);
            }
        }
    }

    /** True when every word fits the width and all lines fit the height at the given size. */
    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
