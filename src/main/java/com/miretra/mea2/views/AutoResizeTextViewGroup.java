/*
 * Keeps a group of AutoResizeTextViews at one shared pixel size, the smallest any member has
 * shrunk to. Each added view reports its resizes here, and a smaller size is pushed to the other
 * members.
 */
package com.miretra.mea2.views;

import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class AutoResizeTextViewGroup implements AutoResizeTextView.OnTextResizeListener {
    private float size = Float.MAX_VALUE;
    private List<AutoResizeTextView> views = new ArrayList<>();

    public void addView(final AutoResizeTextView view) {
        if (view != null) {
            views.add(view);
            view.setOnResizeListener(this);
        }
    }

    @Override
    public void onTextResize(AutoResizeTextView textView, float oldSize, float newSize) {
        if (newSize < size) {
            size = newSize;
            for (AutoResizeTextView view : views) {
                if ((view != textView) && (view.getTextSize() != size)) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        } else if (newSize > size) {
            // A view that grows past the shared size is pulled back: shared 20px, a report of 24px
            // resets that view to 20px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public float getSize() {
        return size;
    }
}
