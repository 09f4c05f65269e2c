package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A lightweight view group to display information on phone overlay for Cardboard mode.
 *
 * The view hierarchy consists of two {@link TextLayer} instances, each occupying half of the
 * parent's width. Each {@code TextLayer} consists of a {@link TextView} and lays out this
 * {@code TextView} with an optional horizontal offset. The {@code TextLayer} with a positive offset
 * value will shift text to the right; and the {@code TextLayer} with a negative offset value will
 * shift text to the left.
 *
 */
public class CardboardOverlayView extends LinearLayout {

    private final TextLayer leftLayer;
    private final TextLayer rightLayer;

    public CardboardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);

        // Both layers share this params object. A weight of 1 each gives each layer half of this
        // view's width.
        LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1f);
        params.setMargins(0, 0, 0, 0);
        leftLayer = new TextLayer(context, attrs);
        leftLayer.setLayoutParams(params);
        addView(leftLayer);

        rightLayer = new TextLayer(context, attrs);
        rightLayer.setLayoutParams(params);
        addView(rightLayer);

        // Default separation: with a 500 px wide layer, 0.016 shifts the left text 8 px right and
        // the right text 8 px left.
        setDepthOffset(0.016f);
        setColor(Color.rgb(255, 255, 255));

        setVisibility(View.VISIBLE);
    }

    /**
     * Displays the given text on this overlay.
     * @param text  text to be displayed on the overlay
     */
    public void showText(String text) {
        setText(text);
        // Alpha is reset to 1 so the text shows fully even after an earlier lower alpha.
        setTextAlpha(1);
    }

    /**
     * Sets the depth offset of the text layers
     * @param offset    depth offset as a fraction of the layer width
     */
    public void setDepthOffset(float offset) {
        // The signs are opposite: a larger offset shifts the left copy right and the right copy
        // left.
        leftLayer.setOffset(offset);
        rightLayer.setOffset(-offset);
    }

    /**
     * Sets the given text on this overlay.
     * @param text    Text to display
     */
    private void setText(String text) {
        leftLayer.setText(text);
        rightLayer.setText(text);
    }

    /**
     * Sets the transparency of the overlay text.
     * @param alpha  Alpha value for overlay text
     */
    private void setTextAlpha(float alpha) {
        leftLayer.setTextAlpha(alpha);
        rightLayer.setTextAlpha(alpha);
    }

    /**
     * Sets the color of the overlay text.
     * @param color  color for overlay text
     */
    private void setColor(int color) {
        leftLayer.setTextColor(color);
        rightLayer.setTextColor(color);
    }

    /**
     * Text layer with an optional horizontal offset. The text layer consists of a text view.
     */
    private class TextLayer extends ViewGroup {
        private final TextView textView;

        private float offset;

        public TextLayer(Context context, AttributeSet attrs) {
            super(context, attrs);

            // The overlay's attribute set is passed on, so XML attributes given to this view also
            // reach each TextView.
            textView = new TextView(context, attrs);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setGravity(Gravity.CENTER);
            textView.setShadowLayer(3, 0, 0, Color.DKGRAY);
            textView.setSingleLine(false);
            addView(textView);
        }

        public void setTextColor(int color) {
            textView.setTextColor(color);
        }

        public void setText(String text) {
            textView.setText(text);
        }

        public void setTextAlpha(float alpha) {
            textView.setAlpha(alpha);
        }

        /**
         * The offset is only stored. It takes effect on the next layout pass.
         */
        public void setOffset(float offset) {
            this.offset = offset;
        }

        /**
         * The text spans the full layer width shifted by w * offset, and the lower 35% of the
         * height. Example: w 500, h 400 and offset 0.016 give left 8, right 508, top 260, bottom
         * 400.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int h = bottom - top;
            float textViewLeft = w * offset;
            float textViewTop = h * 0.65f;
            textView.layout((int) textViewLeft, (int) textViewTop, (int)(w + textViewLeft), (int)(h * (1f - 0.65f) + textViewTop));
        }
    }

}
