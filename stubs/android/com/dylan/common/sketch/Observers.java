/*
 * Stand-in for the dylan common library's Observers: text-change and layout callbacks on views.
 */
package com.dylan.common.sketch;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class Observers {

    public interface OnTextChangedListener {
        void afterTextChanged(Editable s);
    }

    /** Return true to keep observing, false to stop. */
    public interface OnLayoutChangedListener {
        boolean onLayoutChanged(View view);
    }

    public static void observeTv(Activity a, int id, final OnTextChangedListener l) {
        View v = a == null ? null : a.findViewById(id);
        if (!(v instanceof TextView) || l == null)
            return;
        ((TextView) v).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                l.afterTextChanged(s);
            }
        });
    }

    /** Calls l each time v has been laid out with a height, until l returns false. */
    public static void observeLayout(final View v, final OnLayoutChangedListener l) {
        if (v == null || l == null)
            return;
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (v.getHeight() <= 0)
                    return;
                if (!l.onLayoutChanged(v))
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
