/*
 * Runs the VR mode on an 800x480 landscape screen. Tapping VR puts a new first child into the
 * video root, and the tests check that the video keeps decoding, that head tracking drives the
 * gimbal, and that the overlay's settings take effect. Robolectric has no EGL, so enterVr pulls
 * the renderer out of the GLSurfaceView by reflection and frame calls it by hand. idle advances
 * the main looper and real time together in 100 ms steps, so both looper tasks and background
 * threads move on.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.b.a.b_2;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.widget.DjiGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The VR view as a user meets it: the VR button on the main screen, then the overlay's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class VrViewTest {
    private MainScreen screen;
    private VisionPlusActivity activity;
    private RelativeLayout videoRoot;
    /**
     * Set by enterVr; frame draws through it, so enterVr must run before frame.
     */
    private GLSurfaceView.Renderer renderer;

    /**
     * Each step advances the looper clock by 100 ms and also sleeps 100 ms of real time, letting
     * worker threads keep pace with the simulated clock; 5 steps give half a second of each.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int n = 0; n < steps; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void start() throws Exception {
        screen = new MainScreen(0);
        activity = screen.activity;
        videoRoot = activity.findViewById(R.id.video_root);
        // Half a second for the video to start before a test looks at it.
        idle(5);
    }

    @After
    public void finish() {
        screen.finish();
    }

    /** Taps VR; Robolectric has no EGL, so the test then plays the stereo view's GL thread. */
    private void enterVr() throws Exception {
        activity.findViewById(R.id.btn_vr).performClick();
        // Waits until the first child of the video root is the new view, then reads its renderer
        // field.
        MainScreen.await(() -> videoRoot.getChildAt(0) instanceof b_2);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(videoRoot.getChildAt(0));
        // Surface created, then a surface sized 800x480, in the order a GL thread calls them
        // before any frame; the GL arguments are null.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        // Taps the overlay's settings button before any test uses the overlay's controls.
        activity.findViewById(R.id.cardboard_settings_btn).performClick();
    }

    private void frame() throws InterruptedException {
        // 60 ms of real time between frames, so updates that depend on elapsed time see time pass.
        Thread.sleep(60);
        renderer.onDrawFrame(null);
    }

    @Test
    public void vrButtonEntersTheStereoViewAndExitLeavesItWithTheVideoRunning() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        // The registered H.264 decoder counts each buffer it processes, which shows whether the
        // stream still reaches a decoder in VR.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> decoded.incrementAndGet()));
        start();
        MainScreen.await(() -> ((DjiGLSurfaceView) videoRoot.getChildAt(0)).frames > 0);

        enterVr();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardboard_overlay).getVisibility());
        // Decoding must start after entering VR and then keep going: the count must grow twice,
        // not just once.
        MainScreen.await(() -> decoded.get() > 0);
        int queued = decoded.get();
        MainScreen.await(() -> decoded.get() > queued);

        // Exit must put the plain video view back, drawing new frames, and must hide both the
        // overlay and its settings.
        activity.findViewById(R.id.exitvr_title).performClick();
        MainScreen.await(() -> videoRoot.getChildAt(0) instanceof DjiGLSurfaceView);
        DjiGLSurfaceView video = (DjiGLSurfaceView) videoRoot.getChildAt(0);
        long frames = video.frames;
        MainScreen.await(() -> video.frames > frames);
        assertEquals(View.GONE, activity.findViewById(R.id.cardboard_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cardboard_overlaysettings).getVisibility());
    }

    @Test
    public void headTurnMovesTheGimbalAtTheOverlaysSpeedWhileHeadTrackingIsOn() throws Exception {
        start();
        DJIAircraft aircraft = DJIDrone.getAircraft();
        // Both gimbal values are zeroed together under the aircraft's monitor before the test
        // starts.
        synchronized (aircraft) {
            aircraft.gimbalPitchRate = 0;
            aircraft.gimbalPitch = 0;
        }
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        idle(3);
        enterVr();

        // the head 30 degrees down, the gimbal level: 250 apart on the camera's scale
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0.5f, 0, 0, 0.8660254f}).build());
        frame();
        frame();
        // Two frames give a rate of -3 × 250. The assertions read as the overlay's speed times the
        // 250 gap: speed 3 at first, and 1 after two minus taps.
        assertEquals(-3 * 250, aircraft.gimbalPitchRate, 0);

        activity.findViewById(R.id.gimbalminus).performClick();
        activity.findViewById(R.id.gimbalminus).performClick();
        frame();
        assertEquals(-250, aircraft.gimbalPitchRate, 0);

        // Turning head tracking off stops frames from writing a rate: reset to 0, the rate stays
        // at 0.
        activity.findViewById(R.id.vr_headtracking_sw).performClick();
        aircraft.gimbalPitchRate = 0;
        frame();
        assertEquals(0, aircraft.gimbalPitchRate, 0);
    }

    @Test
    public void overlayShowsTheTelemetryAndItsSettingsChangeTheView() throws Exception {
        start();
        enterVr();
        // The left eye is the overlay's first child, and its first child holds the telemetry text;
        // the 12 satellites come from the simulated aircraft.
        ViewGroup leftEye = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.cardboard_overlay)).getChildAt(0);
        TextView text = (TextView) leftEye.getChildAt(0);
        MainScreen.await(() -> text.getText().toString().contains("Sat 12"));

        // the screen is drawn, as on a phone, so the text has its layout
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        int left = text.getLeft();
        // Depth plus must shift the text to the right within the eye view.
        activity.findViewById(R.id.depthplus).performClick();
        MainScreen.await(() -> text.getLeft() > left);

        // The UI switch empties the telemetry text; the aspect switch writes 1 into the stored VR
        // aspect.
        activity.findViewById(R.id.vr_enableui_sw).performClick();
        MainScreen.await(() -> text.getText().toString().isEmpty());

        activity.findViewById(R.id.vr_aspect_sw).performClick();
        assertEquals(1, VisionPlusActivity.settings.vrAspect);
    }
}
