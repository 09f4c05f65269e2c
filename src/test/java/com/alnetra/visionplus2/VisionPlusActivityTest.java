/*
 * Drives the main screen through MainScreen on the simulated aircraft and checks what the pilot
 * sees and hears: the aircraft type, the mode popup, the status line, gimbal drag gestures, the
 * radar, voice feedback, battery warnings, auto-record and flight logging with upload. Most checks
 * read static fields of VisionPlusActivity, so each test builds a new MainScreen before anything
 * else reads them, and finish closes it. Time moves either by idling Robolectric's main looper or
 * by MainScreen.await polling a condition. Sensor, location and touch input are fed through
 * Robolectric shadows. The logging test also registers the test on the EventBus, so onEvent
 * collects screenshot requests for later checks.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnetra.visionplus2.manager.HdTokenManager;
import com.alnetra.visionplus2.view.RadarAttitudeView;
import com.flightlog.server.FlightLogServer;

import de.greenrobot.event.EventBus;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisionPlusActivityTest {
    /**
     * Set by each test; finish closes it after the test.
     */
    private MainScreen screen;

    /**
     * Root folder the FlightLogServer in the logging test stores uploaded files in; JUnit creates
     * it and removes it around each test.
     */
    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    /**
     * Filled by onEvent in arrival order; the logging test reads the first entry as the photo's
     * screenshot request.
     */
    private final List<VisionPlusActivity.ScreenshotEvent> screenshots = new ArrayList<>();

    @After
    public void finish() {
        // Unregisters before finishing the screen so the bus stops delivering to this test
        // instance; only the logging test registers.
        EventBus.getDefault().unregister(this);
        screen.finish();
    }

    /** The bus hands this test the screenshots asked for, as it hands them to ConfigFlags. */
    public void onEvent(VisionPlusActivity.ScreenshotEvent event) {
        screenshots.add(event);
    }

    @Test
    public void startsConnectedAndFollowsTheStoredAircraftType() {
        screen = new MainScreen(0);
        // A fresh MainScreen leaves the static connection state at CONNECTED and the static
        // settings store in place.
        assertEquals(VisionPlusActivity.ConnectionState.CONNECTED, VisionPlusActivity.connectionState);
        assertNotNull(VisionPlusActivity.settings);

        // The setter updates the static aircraftType and droneModel at once, since no idling comes
        // between it and the asserts: 1 maps to INSPIRE for both, and 0 maps back to VISION.
        VisionPlusActivity.settings.setAircraftType(1);
        assertEquals(VisionPlusActivity.AircraftType.INSPIRE, VisionPlusActivity.aircraftType);
        assertEquals(VisionPlusActivity.DroneModel.INSPIRE, VisionPlusActivity.droneModel);
        VisionPlusActivity.settings.setAircraftType(0);
        assertEquals(VisionPlusActivity.AircraftType.VISION, VisionPlusActivity.aircraftType);
    }

    @Test
    public void choosingWaypointsInTheModePopupSwitchesToWaypointMode() {
        screen = new MainScreen(0);
        // Choosing the waypoint entry must set the mission type, turn on path drawing and open the
        // dialog tagged GroundStationReportDialog.
        screen.choose(R.id.modeswitch_gs);

        assertEquals(VisionPlusActivity.FlightMode.GS, VisionPlusActivity.missionType);
        assertTrue(VisionPlusActivity.drawingPath);
        assertNotNull(screen.activity.getFragmentManager().findFragmentByTag("GroundStationReportDialog"));
        // Reopening the popup must mark the current mode as selected; Robolectric's latest popup
        // window is the reopened one.
        screen.activity.findViewById(R.id.btn_mode).performClick();
        PopupWindow again = shadowOf(screen.activity.getApplication()).getLatestPopupWindow();
        assertTrue("the popup shows the chosen mode", again.getContentView().findViewById(R.id.modeswitch_gs).isSelected());
    }

    /**
     * Runs on an 800x480 dp screen with the Inspire (1); the focus entry must still show as
     * selected when the popup opens again.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void focusStaysMarkedInTheModePopupOnAWideInspireScreen() {
        screen = new MainScreen(1);
        screen.choose(R.id.modeswitch_focus);

        assertEquals(VisionPlusActivity.FlightMode.FOCUS, VisionPlusActivity.missionType);
        screen.activity.findViewById(R.id.btn_mode).performClick();
        PopupWindow again = shadowOf(screen.activity.getApplication()).getLatestPopupWindow();
        assertTrue(again.getContentView().findViewById(R.id.modeswitch_focus).isSelected());
    }

    @Test
    public void statusLineShowsFeetInImperialTheVoltageWhenAskedAndThePhoneHeadingFrom0To359() {
        // The rotation-vector sensor is registered before the screen starts, so it already exists
        // when the activity asks the sensor service for it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(rotation);
        screen = new MainScreen(0);
        // 100 m with imperial units (2) gives 100 × 3.28084 = 328.08, shown as 328 ft.
        DJIDrone.getAircraft().altitude = 100;
        VisionPlusActivity.settings.setUnit(2);
        // With the voltage option on, the line must also carry 12.6 V from the simulated battery.
        VisionPlusActivity.settings.setBatteryVoltage(true);
        screen.choose(R.id.modeswitch_focus);
        // the phone turned to 199.5 degrees, which its sensor gives as -160.5
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(Math.toRadians(80.25)), (float) Math.cos(Math.toRadians(80.25))}).build(), rotation);

        TextView status = screen.activity.findViewById(R.id.status_text);
        // The quaternion's z and w are the sine and cosine of 80.25°, a turn of 160.5° about the
        // vertical axis; the heading -160.5 plus 360 is 199.5, shown rounded as 200°. await polls
        // until the text has it.
        MainScreen.await(() -> status.getText().toString().endsWith("  200\u00B0"));
        assertTrue(status.getText().toString().contains("Altitude: 328 ft"));
        assertTrue(status.getText().toString().contains("12.6 V"));
    }

    /** A finger on the middle of the screen, or moved there from where it came down. */
    private void touch(int action, float down) {
        View root = screen.activity.getWindow().getDecorView();
        // Each event is placed at the decor view's centre, shifted down by the given pixels: down
        // at 0, then move at 100, is a 100-pixel drag downward. The down time is 0 for every
        // event.
        screen.activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, root.getWidth() / 2f, root.getHeight() / 2f + down, 0));
    }

    @Test
    public void draggingDownTheVideoPitchesTheGimbalDownWhileGimbalGesturesAreOn() throws InterruptedException {
        screen = new MainScreen(0);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 100);
        // A 100-pixel drag must take the gimbal pitch below -50; await polls until it gets there.
        MainScreen.await(() -> aircraft.gimbalPitch < -50);
        touch(MotionEvent.ACTION_UP, 100);

        // With gestures off, the same drag must leave the pitch exactly unchanged; the 300 ms real
        // sleep gives any running update time to show a change.
        VisionPlusActivity.settings.setGimbalGesture(false);
        float pitch = aircraft.gimbalPitch;
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 100);
        Thread.sleep(300);
        assertEquals(pitch, aircraft.gimbalPitch, 0);
    }

    /** The phone's fix, a second after the last: the provider passes on one each 500 ms. */
    private void phoneAt(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall-clock and elapsed-realtime times, so it reads as fresh
        // on the simulated clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Reads an icon's position on the radar as its left and top margins in one string, so any move
     * shows up as a changed string; the icon must sit in a RelativeLayout.
     */
    private static String place(View icon) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        return params.leftMargin + "," + params.topMargin;
    }

    @Test
    public void radarPlacesHomeAgainWhenThePhoneMovesDueNorth() {
        // Location permission is granted before the screen starts, so the activity can receive the
        // simulated fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = new MainScreen(0);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        View home = screen.activity.findViewById(R.id.attitude_rc_img);
        // The home icon's first position is taken only once it is visible, and it serves as the
        // reference for the first move.
        MainScreen.await(() -> home.getVisibility() == View.VISIBLE);
        String centre = place(home);
        phoneAt(aircraft.homeLatitude - 0.0018, aircraft.homeLongitude); // 200 m south of home
        MainScreen.await(() -> !place(home).equals(centre));
        String far = place(home);
        phoneAt(aircraft.homeLatitude - 0.0009, aircraft.homeLongitude); // 100 m north of there: only the latitude changes
        // The home icon must move again although only the latitude changed between the two fixes.
        MainScreen.await(() -> !place(home).equals(far));
    }

    @Test
    public void radarMovesTheAircraftIconWhenOnlyTheAircraftMoves() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = new MainScreen(0);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        View icon = screen.activity.findViewById(R.id.attitude_aircraft_img);
        String centre = place(icon);
        phoneAt(aircraft.latitude - 0.0018, aircraft.longitude); // 200 m south of the aircraft
        MainScreen.await(() -> !place(icon).equals(centre));
        String south = place(icon);
        aircraft.longitude += 0.00265; // 200 m east; the phone stays
        // Only the aircraft's longitude changed, so the icon's move must come from aircraft
        // position updates and not from a new phone fix.
        MainScreen.await(() -> !place(icon).equals(south));
    }

    @Test
    public void radarDrawsItsRingsForLinesUnder100m() {
        screen = new MainScreen(0);
        RadarAttitudeView rings = (RadarAttitudeView) screen.activity.findViewById(R.id.attitude_radar_view);
        // Rings every 50 m over a 300 m range, laid out as a 202-pixel square so that drawing has
        // a real size.
        rings.setLineDistance(50);
        rings.setDistance(300);
        rings.layout(0, 0, 202, 202);
        int[] circles = {0};
        // The canvas subclass only counts drawCircle calls. The assertion fails at the 100th call,
        // so a ring loop that never ends fails the test instead of hanging it.
        rings.draw(new Canvas(Bitmap.createBitmap(202, 202, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                assertTrue("the rings never end", ++circles[0] < 100);
            }
        });
    }

    /**
     * Advances the main looper's clock and runs every task due in that span; no real time passes.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void voiceSpeaksTheChosenValuesAtItsIntervalWithBoost() {
        screen = new MainScreen(0);
        // Speaking every 10 s with altitude and battery on: nothing may be spoken by 9.5 s, and
        // the first report must be out by 10.1 s.
        VisionPlusActivity.settings.setVoiceFreq(10);
        VisionPlusActivity.settings.setAltitudeFeedback(true);
        VisionPlusActivity.settings.setBatteryFeedback(true);
        VisionPlusActivity.settings.setAutoBoost(true);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        idleFor(9500);
        assertNull(voice.getLastSpokenText());
        idleFor(600);
        assertTrue(voice.getLastSpokenText(), voice.getLastSpokenText().matches("Altitude 0 m\\. Battery \\d+%\\."));
        // With auto boost on, the last utterance's parameters must carry an audio session id.
        assertTrue(ShadowTextToSpeech.getLastParams().containsKey(TextToSpeech.Engine.KEY_PARAM_SESSION_ID));
    }

    @Test
    public void batteryBelowItsThresholdWarnsOncePerCrossing() {
        screen = new MainScreen(0);
        // Threshold 30 with level 9.5: the toast's format argument is 9, the fractional part
        // dropped, and it is the only toast so far.
        VisionPlusActivity.settings.setBatteryWarningThreshold(30);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        aircraft.battery = 9.5f;
        idleFor(1000);
        assertEquals(screen.activity.getString(R.string.warning_battery_low_fmt, 9), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Rising to 50 rearms the warning, and falling to 9.5 again gives the second toast: one
        // toast per crossing, not one per second below.
        aircraft.battery = 50;
        idleFor(1000);
        aircraft.battery = 9.5f;
        idleFor(1000);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void autoRecordRecordsFromTakeOffToLanding() {
        screen = new MainScreen(1);
        VisionPlusActivity.settings.setAutoRecord(true);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        aircraft.altitude = 5; // the pilot takes off
        // await polls the camera system state until bit 0x20 is set after take-off, and again
        // until it is clear after landing at altitude 0.
        MainScreen.await(() -> (CameraCommands.getSystemState() & 0x20) != 0);
        aircraft.altitude = 0;
        MainScreen.await(() -> (CameraCommands.getSystemState() & 0x20) == 0);
    }

    @Test
    public void aFlightIsLoggedWithItsPhotoScreenshotAndUploadedOnLandingWhileTheSwitchIsOn() throws Exception {
        // The local server takes uploads for token-1 and stores them under received; start(0)
        // returns the port it listens on, which goes into the upload URL property.
        FlightLogServer server = new FlightLogServer(received.getRoot(), "token-1");
        screen = new MainScreen(1);
        System.setProperty("visionplus.hd.url", "http://127.0.0.1:" + server.start(0));
        // The hash matches the server's token and auto-sync is on, so landing can upload.
        VisionPlusActivity.settings.setHealthyDronesHash("token-1");
        VisionPlusActivity.settings.setHdAutoSync(true);
        // Registered here so onEvent receives the screenshot request the photo raises.
        EventBus.getDefault().register(this);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        File logs = HdTokenManager.getLogFolder();
        try {
            // With logging off, a take-off and a landing must leave the log folder empty or
            // absent.
            VisionPlusActivity.settings.setFlightLogs(false);
            aircraft.altitude = 5;
            idleFor(1000);
            aircraft.altitude = 0;
            idleFor(1000);
            assertEquals(0, logs.exists() ? logs.list().length : 0);

            VisionPlusActivity.settings.setFlightLogs(true);
            aircraft.altitude = 5;
            idleFor(1000);
            DJIDrone.getDjiRemoteController().pressCustomButton(2, false); // C2 takes a photo in FPV
            idleFor(1000);
            // Exactly one CSV per flight, named by date and time with a _v2 suffix.
            String[] written = logs.list();
            assertEquals(1, written.length);
            assertTrue(written[0], written[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_v2\\.csv"));
            // The screenshot event carries the log name's stem as its prefix, so a photo can be
            // matched to its flight.
            VisionPlusActivity.ScreenshotEvent photo = screenshots.get(0);
            assertEquals(written[0], photo.prefix + ".csv");
            assertEquals("photo", photo.label);
            // the picture ConfigFlags saves where the video view gives one
            File shot = new File(logs.getParentFile(), "screenshots/" + photo.prefix + "_photo_" + photo.timestamp + ".jpg");
            // An empty file is enough, because the upload is checked only by the file's name
            // arriving in received.
            shot.getParentFile().mkdirs();
            new FileOutputStream(shot).close();
            // Landing ends the flight and leads to the upload; await polls until the screenshot
            // reaches the server folder.
            aircraft.altitude = 0;
            MainScreen.await(() -> new File(received.getRoot(), shot.getName()).exists());

            // The log is read back from the server side: the header line, then the first sample
            // with the aircraft's position, altitude 5.0 and 12 satellites in the last column.
            List<String> rows = Files.readAllLines(new File(received.getRoot(), written[0]).toPath());
            assertEquals("time,latitude,longitude,altitude,heading,speed,battery,satellites", rows.get(0));
            String[] first = rows.get(1).split(",");
            assertEquals(aircraft.latitude + "," + aircraft.longitude + ",5.0", first[1] + "," + first[2] + "," + first[3]);
            assertEquals("12", first[7]);
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            server.stop();
        }
    }
}
