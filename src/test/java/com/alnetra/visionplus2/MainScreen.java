package com.alnetra.visionplus2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;
import dji.sdk.api.DJIDrone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper, not a test: the main screen started on the simulated aircraft with the app's addresses on
 * this machine and none of the mission state an earlier test in the same JVM left, and the user's way into
 * a mode. Each test that starts one calls finish() in its @After.
 */
public class MainScreen {
    public final ActivityController<VisionPlusActivity> controller;
    public final VisionPlusActivity activity;

    /** Starts the app connected to the simulated aircraft: 0 Phantom 2 Vision, 1 Inspire. */
    public MainScreen(int aircraft) {
        System.setProperty("visionplus.relay.host", "127.0.0.1");
        System.setProperty("visionplus.hd.url", "http://127.0.0.1:9");
        System.setProperty("visionplus.sim.aircraft", String.valueOf(aircraft));
        DJIDrone.disconnect();
        // A bus of its own: a main-thread delivery that an earlier test's camera thread posted after its end,
        // cleared with the looper, leaves that bus's main-thread poster waiting for good.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        VisionPlusActivity.missionType = VisionPlusActivity.FlightMode.FPV;
        VisionPlusActivity.drawingPath = false;
        VisionPlusActivity.focusState = VisionPlusActivity.RunState.READY;
        VisionPlusActivity.followMeState = VisionPlusActivity.InitState.READY;
        VisionPlusActivity.panoState = VisionPlusActivity.TaskState.READY;
        controller = Robolectric.buildActivity(VisionPlusActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs what is due on the main looper, then ends the activity, whose subscribers leave the bus: a bus
     * delivery that Robolectric cleared with the looper would leave the bus's main-thread poster waiting for
     * good, and no later test would receive a main-thread event.
     */
    public void finish() {
        idle();
        controller.pause().stop().destroy();
        System.clearProperty("visionplus.sim.aircraft");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Mode, then the mode's icon in the popup. */
    public void choose(int icon) {
        activity.findViewById(R.id.btn_mode).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(icon).performClick();
        idle();
    }

    /** Runs the main looper's clock along with the real one (the aircraft's timer) until the condition holds; fails after 30 s. */
    public static void await(BooleanSupplier condition) {
        for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
