/*
 * This draws a rule-of-thirds grid using the parent layout's size rather than its own, and draws
 * nothing until setParent is called. When the gridLine setting is 2, it also draws both diagonals.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alnetra.visionplus2.VisionPlusActivity;

public class GridLineView extends View {
    private Paint paint = new Paint();
    private RelativeLayout parentLayout;

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (parentLayout == null) {
            super.onDraw(canvas);
        }
        else {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2);
            for (int i = 1; i <= 2; i++) {
                // Integer division sets the spacing: a width of 1000 gives lines at 333 and 666.
                canvas.drawLine(
                    parentLayout.getWidth() / 3 * i, 0,
                    parentLayout.getWidth() / 3 * i, parentLayout.getHeight(),
                    paint);
            }
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(
                    0, parentLayout.getHeight() / 3 * i,
                    parentLayout.getWidth(), parentLayout.getHeight() / 3 * i,
                    paint);
            }
            // Only the value 2 adds the diagonals; any other value draws just the grid.
            if (VisionPlusActivity.settings.gridLine == 2) {
                canvas.drawLine(0, 0, parentLayout.getWidth(), parentLayout.getHeight(), paint);
                canvas.drawLine(parentLayout.getWidth(), 0, 0, parentLayout.getHeight(), paint);
            }
        }
    }

    public void setParent(RelativeLayout layout) {
        this.parentLayout = layout;
        // invalidate schedules a redraw with the new parent's size. It must be called on the UI
        // thread.
        invalidate();
    }
}
