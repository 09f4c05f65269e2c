/*
 * Wraps a touch area: every touch-down records that the map was touched, and while path drawing is
 * on and no dialog is open, the stroke's points and its end are posted on the event bus.
 */
package com.alnetra.visionplus2;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * While drawingPath is set, this layout takes every touch for itself and none reach its
 * children. When no dialog is open, it also posts the touch points.
 */
public class TouchInterceptLayout extends FrameLayout {

    public TouchInterceptLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The down case falls into the move case, so the first point of a stroke is also posted.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set on every down, whether or not a path is being drawn.
                VisionPlusActivity.mapTouched = true;
                // falls through
            case MotionEvent.ACTION_MOVE:
                if (VisionPlusActivity.drawingPath && !VisionPlusActivity.dialogOpen) {
                    int historySize = event.getHistorySize();
                    Point point;
                    ArrayList<Point> pointList = new ArrayList<>();

                    // Collect the historical points followed by the current one
                    if (historySize != 0)
                        for (int j = 0; j < historySize; j++) {
                            point = new Point((int) event.getHistoricalX(j), (int) event.getHistoricalY(j));
                            pointList.add(point);
                        }
                    point = new Point((int) event.getX(), (int) event.getY());
                    pointList.add(point);

                    de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.PointListHolder(pointList));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (VisionPlusActivity.drawingPath && !VisionPlusActivity.dialogOpen) {
                    de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.TouchUpHolder());
                }
                break;
        }

        // Returning true on the down event keeps the rest of the gesture coming to this layout.
        if (!VisionPlusActivity.drawingPath)
            return super.dispatchTouchEvent(event);
        else {
            return true;
        }
    }
}
