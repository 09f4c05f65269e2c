/*
 * Receives float arrays posted on the default EventBus, turns their first element into whole
 * degrees and passes a heading to one callback, but only when it moved more than 2 degrees from
 * the last reported value. register sets the callback and subscribes; unregister stops delivery.
 * While paused, events are dropped, and resuming reports the last raw heading at once.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import de.greenrobot.event.EventBus;

// Relays heading updates from sensor events, adjusted for the display rotation
public class OrientationManager {
    public interface OrientationCallback {
        void onHeadingChanged(float heading);
    }

    private OrientationCallback callback;
    private Context context;
    private Display display;

    /**
     * Static, so every instance shares it and compares against headings reported by any of them.
     */
    public static float lastReportedHeading; // Degrees
    private float adjustedHeading;
    private float rawHeading; // From sensor
    private int rotation;

    private boolean paused = false;

    public OrientationManager(Context context) {
        this.context = context;
    }

    private int getDisplayRotation() {
        if (display == null) {
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        return display.getRotation();
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this method on a background thread, so onHeadingChanged runs on that thread
     * too.
     */
    public void onEventBackgroundThread(float[] values) {
        if (paused) return;

        // The cast truncates toward zero: 1.0 radian gives 57.29 and then 57.
        rawHeading = (int) Math.toDegrees(values[0]);

        if (Math.abs(rawHeading - lastReportedHeading) > 2) { // Emit only when there's a significant change
            lastReportedHeading = rawHeading;
            rotation = getDisplayRotation();
            adjustedHeading = rawHeading;
            if (rotation == Surface.ROTATION_270) adjustedHeading += 180;

            if (callback != null) callback.onHeadingChanged(adjustedHeading);
        }
    }

    public void setPaused(boolean p) {
        paused = p;

        if (!paused) {
            // Reports the raw heading, without the 180 added for ROTATION_270.
            lastReportedHeading = rawHeading;
            if (callback != null) callback.onHeadingChanged(lastReportedHeading);
        }
    }

    public boolean isPaused() { return paused; }

    public void register(OrientationCallback callback) {
        this.callback = callback;
        EventBus.getDefault().register(this);
    }
}
