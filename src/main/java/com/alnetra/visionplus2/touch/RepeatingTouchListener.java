/*
 * A press starts a background thread that sleeps and then calls onRepeat on that thread, not the
 * UI thread. This repeats until a release clears pressed and interrupts the thread. Calls start
 * 500 ms apart and speed up toward a 25 ms floor. onTouch returns false, so the view still handles
 * the event itself.
 */
package com.alnetra.visionplus2.touch;

import android.view.MotionEvent;
import android.view.View;

// Touch listener that calls the repeat listener repeatedly until the user lets go.
public class RepeatingTouchListener implements View.OnTouchListener {
    private Thread repeatThread;
    private boolean pressed = false;
    private long elapsed = 0;

    private RepeatListener listener;

    public RepeatingTouchListener(RepeatListener listener) {
        this.listener = listener;
    }

    // interface to call
    public interface RepeatListener {
        void onRepeat();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // Resetting elapsed makes each new press start again at a 500 ms interval.
                elapsed = 0;
                repeatThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        long interval;

                        long diff;
                        while (true) {
                            try {
                                // Only half of each sleep is added to elapsed, so diff grows by
                                // half the last interval and the next interval halves: about 500,
                                // 250, 125, 62, 31, then the 25 ms floor.
                                diff = System.currentTimeMillis() - elapsed - startTime;
                                interval = Math.max(25, 500 - diff);
                                // The compound assignment truncates the half-interval to a long,
                                // for example 62.5 becomes 62.
                                elapsed += interval * .5;
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                break;
                            }

                            // Checked after waking, so a release that lands between sleeps still
                            // stops the loop before another onRepeat.
                            if (!pressed)
                                break;

                            if (listener != null) {
                                listener.onRepeat();
                            }
                        }
                    }});
                repeatThread.start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressed = false;
                repeatThread.interrupt();
                break;
        }
        return false;
    }
}
