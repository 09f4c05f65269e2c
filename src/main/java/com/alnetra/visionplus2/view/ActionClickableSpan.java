/*
 * Wraps a click on a span of text and forwards it to an optional OnSpanClickListener. A null
 * listener makes clicks do nothing.
 */
package com.alnetra.visionplus2.view;

import android.text.style.ClickableSpan;
import android.view.View;

public class ActionClickableSpan extends ClickableSpan {
    private OnSpanClickListener listener;

    public ActionClickableSpan(OnSpanClickListener listener) {
        this.listener = listener;
    }

    public void onClick(View widget) {
        if (this.listener != null) {
            this.listener.perform();
        }
    }


    public static interface OnSpanClickListener {
        void perform();
    }
}
