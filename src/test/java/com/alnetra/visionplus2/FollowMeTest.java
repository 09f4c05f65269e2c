/*
 * Robolectric tests that drive follow-me through the screen. Each test launches the app through
 * MainScreen, opens the follow dialog and feeds it phone GPS fixes, barometer readings or TCP
 * messages from an in-process relay. It then waits on the state of the object returned by
 * DJIDrone.getAircraft(). The relay listens on a free port that is published through a system
 * property, and tearDown closes both the screen and the relay. Waits poll live state through
 * MainScreen.await, so the position and altitude checks use tolerances rather than exact values.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.locationstream.protocol.message.LscMessage.MessageType;
import com.locationstream.relay.RelayServer;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Follow-me as a user runs it: Mode, then the follow icon, then the follow dialog. */
@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {
    private static final double LAT = 47.3977, LNG = 8.5456;
    /**
     * JUnit creates a new instance for each test, so each test gets its own relay and no pairing
     * state carries over.
     */
    private final RelayServer relay = new RelayServer();
    private MainScreen screen;
    private VisionPlusActivity activity;
    private View dialog;
    private Sensor barometer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; start returns it, and the property hands it to
        // the app and to the tracker socket in the relay pairing test.
        System.setProperty("visionplus.relay.port", String.valueOf(relay.start(0)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Two tests turn logging on through this property; clearing it keeps the debug panel off
        // in the tests that follow.
        System.clearProperty("visionplus.log");
        screen.finish();
        relay.stop();
    }

    /** Starts the app on the Inspire, whose follow dialog shows the heading and connect rows. */
    private void launch() {
        screen = new MainScreen(1);
        activity = screen.activity;
    }

    private void chooseFollowMe() {
        screen.choose(R.id.modeswitch_followme);
        // Every later lookup by id goes through this view, so chooseFollowMe must run before
        // text() or any dialog click.
        dialog = activity.getFragmentManager().findFragmentByTag("FollowDialog").getView();
    }

    private static void idle() {
        MainScreen.idle();
    }

    private static void await(BooleanSupplier condition) {
        MainScreen.await(condition);
    }

    private void phoneFix(double lat, double lng) {
        // NaN stands for "no bearing" in the overload below.
        phoneFix(lat, lng, Float.NaN);
    }

    /** A fix of this device; one taken on the move has a bearing, one standing still (NaN) none. */
    private void phoneFix(double lat, double lng, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Leaving the bearing unset keeps hasBearing false, which the course-mode test uses for a
        // subject that has stopped.
        if (!Float.isNaN(bearing)) fix.setBearing(bearing);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the main looper so the app handles the fix before the test goes on.
        idle();
    }

    private static double distance(DJIAircraft aircraft, double lat, double lng) {
        float[] result = new float[1];
        // result[0] is the distance in metres between the aircraft and the given point.
        Location.distanceBetween(aircraft.latitude, aircraft.longitude, lat, lng, result);
        return result[0];
    }

    private void addBarometer() {
        // Tests call this before launch, so the pressure sensor is registered before the app
        // starts.
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors()).addSensor(barometer);
    }

    /** This device's barometer reads the given hPa. */
    private void pressure(float hPa) {
        // Delivers one reading to every registered listener; values[0] is the pressure in hPa.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[] {hPa}).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Frames a GPS_PASSTHROUGH message as the type code, the payload length 48, and then six
     * 8-byte fields: four doubles, a millisecond timestamp and one more double (6 x 8 = 48), with
     * latitude and longitude first.
     */
    private static void sendGps(DataOutputStream tracker, double lat, double lng) throws Exception {
        tracker.writeInt(MessageType.GPS_PASSTHROUGH.getCode());
        tracker.writeInt(48);
        tracker.write(ByteBuffer.allocate(48).putDouble(lat).putDouble(lng).putDouble(0).putDouble(2)
                .putLong(System.currentTimeMillis()).putDouble(3).array());
        tracker.flush();
    }

    @Test
    public void followDialogStartsFollowMeAndTakesItsValuesFromTheAircraft() throws Exception {
        launch();
        chooseFollowMe();
        // One step down on each control gives 7 m altitude and 5 m distance, as asserted below.
        dialog.findViewById(R.id.follow_alt_minus).performClick();
        dialog.findViewById(R.id.follow_dist_minus).performClick();
        assertEquals(7, VisionPlusActivity.settings.followAlt, 0.01);
        assertTrue(text(R.id.follow_altitude_tv).contains("7 m"));
        assertEquals(5, VisionPlusActivity.settings.followDist, 0.01);

        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        idle();
        // Until a phone fix arrives, the button shows the waiting-for-GPS-lock text.
        assertTrue(text(R.id.follow_playpause_btn).startsWith(activity.getString(R.string.follow_waiting_gpslock)));
        phoneFix(LAT + 0.0002, LNG); // the subject, 22 m north of the aircraft
        await(() -> text(R.id.follow_playpause_btn).equals(activity.getString(R.string.pause)));
        DJIAircraft aircraft = DJIDrone.getAircraft();
        await(() -> aircraft.altitude > 6.9 && distance(aircraft, LAT + 0.0002, LNG) < 5.5); // 5 m short of it

        dialog.findViewById(R.id.follow_setfromaircraft_tv).performClick();
        // Setting from the aircraft never stores an altitude below 4 m, so the expected value is
        // max(4, altitude).
        assertEquals(Math.max(4, activity.altitude), VisionPlusActivity.settings.followAlt, 0.01);
        assertEquals(activity.subjectDistance, VisionPlusActivity.settings.followDist, 0.01);
        // The subject lies due north of the home point, so the stored heading is 0, within one
        // degree.
        assertEquals(0, VisionPlusActivity.settings.followHeading, 1); // home to subject: north

        // A second press stops following: the state returns to READY, the aircraft has no mission
        // and the button label is reset.
        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        idle();
        assertEquals(VisionPlusActivity.InitState.READY, VisionPlusActivity.followMeState);
        assertEquals(DJIAircraft.MISSION_NONE, aircraft.mission);
        assertEquals(activity.getString(R.string.btn_dlg_followme), text(R.id.follow_playpause_btn));
    }

    @Test
    public void dynamicHomePointKeepsTheHomeAtThePhoneWhileFollowing() {
        launch();
        VisionPlusActivity.settings.setDynHp(true);
        chooseFollowMe();
        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        phoneFix(LAT + 0.0002, LNG);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        // Exact double equality holds only if the phone's coordinates reach the home point
        // unchanged.
        await(() -> aircraft.homeLatitude == LAT + 0.0002 && aircraft.homeLongitude == LNG);
    }

    @Test
    public void relayPairingShowsPinLatencyAndPairedAndTheAircraftFollowsTheStreamedSubject() throws Exception {
        launch();
        phoneFix(LAT, LNG); // this phone's fix starts the pairing
        chooseFollowMe();
        dialog.findViewById(R.id.dlg_follow_titlebar_connect_img).performClick();
        // The PIN arrives as a toast; the pattern accepts one run of four digits with any
        // non-digits around it.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("\\D*\\d{4}\\D*"));
        assertEquals(activity.getString(R.string.auth_ellipsis), text(R.id.dlg_follow_titlebar_connect_tv));
        // Stripping the non-digits leaves the PIN; for example, a toast reading "PIN 4821" gives
        // 4821.
        int pin = Integer.parseInt(ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));

        try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("visionplus.relay.port"))) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream tracker = new DataOutputStream(socket.getOutputStream());
            // The relay sends a 12-byte greeting on connect, and it is read here so the later
            // reads line up with later messages.
            in.readFully(new byte[12]); // welcome
            // A PIN message is the type code, the payload length 4, and then the PIN as an int.
            tracker.writeInt(MessageType.PIN.getCode());
            tracker.writeInt(4);
            tracker.writeInt(pin);
            tracker.flush();
            await(() -> text(R.id.dlg_follow_titlebar_connect_tv).equals(activity.getString(R.string.paired)));
            await(() -> dialog.findViewById(R.id.dlg_follow_titlebar_latency_tv).getVisibility() == View.VISIBLE);
            // Latency appears once pairing completes, as "Latency: " followed by whole
            // milliseconds.
            assertTrue(text(R.id.dlg_follow_titlebar_latency_tv).matches("Latency: \\d+ ms"));

            dialog.findViewById(R.id.follow_playpause_btn).performClick();
            sendGps(tracker, LAT + 0.0002, LNG);
            DJIAircraft aircraft = DJIDrone.getAircraft();
            // The aircraft closes on the point streamed through the relay, not on this phone's own
            // fix, which stays at LAT, LNG.
            await(() -> distance(aircraft, LAT + 0.0002, LNG) < 6.5);
            sendGps(tracker, LAT + 0.0002, LNG + 0.0008); // the subject walks 60 m east of this phone
            await(() -> distance(aircraft, LAT + 0.0002, LNG + 0.0008) < 6.5);
            assertEquals(VisionPlusActivity.InitState.RUNNING, VisionPlusActivity.followMeState);

            // The focus dialog shows "paired" and the latency as soon as it opens, so the pairing
            // state is not kept inside the follow dialog.
            screen.choose(R.id.modeswitch_focus); // the focus dialog shows the pairing at once
            View focus = activity.getFragmentManager().findFragmentByTag("FocusDialogFragment").getView();
            assertEquals(activity.getString(R.string.paired), ((TextView) focus.findViewById(R.id.dlg_focus_titlebar_connect_tv)).getText().toString());
            assertTrue(((TextView) focus.findViewById(R.id.dlg_focus_titlebar_latency_tv)).getText().toString().matches("Latency: \\d+ ms"));

            // Pressing connect while paired leaves the relay, and the connect label is hidden at
            // once.
            dialog.findViewById(R.id.dlg_follow_titlebar_connect_img).performClick();
            idle();
            assertEquals(View.GONE, dialog.findViewById(R.id.dlg_follow_titlebar_connect_tv).getVisibility());
            // The paired message sent earlier is still unread in the buffer, so it is skipped here
            // before the STOP code can be read.
            in.readFully(new byte[12]); // paired
            assertEquals(MessageType.STOP.getCode(), in.readInt()); // the app left the relay
            // With the relay left, the GPS source is back to 2, which is this phone's own fixes.
            assertEquals(2, VisionPlusActivity.settings.gpsProvider); // this phone's own fixes again
        }
    }

    @Test
    public void aRelayThatGoesAwayEndsThePairing() throws Exception {
        launch();
        phoneFix(LAT, LNG);
        chooseFollowMe();
        dialog.findViewById(R.id.dlg_follow_titlebar_connect_img).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("\\D*\\d{4}\\D*"));
        // Stopping the relay closes the app's connection, and the app must hide the connect label
        // without any user action.
        relay.stop(); // the relay closes the connection
        await(() -> dialog.findViewById(R.id.dlg_follow_titlebar_connect_tv).getVisibility() == View.GONE);
    }

    @Test
    public void followHoldsItsHeadingAndDistanceAboveTheDevicesBarometricHeightAndLeavesTheGimbalAlone() throws Exception {
        addBarometer();
        launch();
        pressure(1000f);
        chooseFollowMe();
        float size = activity.getResources().getDimension(R.dimen.marker_heading_circle_size);
        View circle = dialog.findViewById(R.id.follow_heading_circle_overlay);
        // Touching at (size, size / 2) hits the right edge at the vertical middle of the heading
        // circle, which maps to east, 90 degrees.
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size, size / 2, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, size, size / 2, 0)); // east
        assertEquals(90, VisionPlusActivity.settings.followHeading, 1);
        for (int n = 0; n < 6; n++) dialog.findViewById(R.id.follow_dist_plus).performClick(); // 12 m
        ((Spinner) dialog.findViewById(R.id.follow_altref_sp)).setSelection(1); // device barometer
        dialog.findViewById(R.id.follow_autogimbal_sw).performClick(); // gimbal control: manual
        idle();
        assertEquals(1, VisionPlusActivity.settings.followAltitudeRef);

        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        phoneFix(LAT + 0.0002, LNG);
        // Following reaches RUNNING only after the phone fix above arrives.
        await(() -> VisionPlusActivity.followMeState == VisionPlusActivity.InitState.RUNNING);
        // A drop from the 1000 hPa baseline to 998.8 hPa means the device climbed, and the
        // aircraft must climb by the same amount.
        pressure(998.8f);
        float climb = SensorManager.getAltitude(1013.25f, 998.8f) - SensorManager.getAltitude(1013.25f, 1000f); // about 10 m
        DJIAircraft aircraft = DJIDrone.getAircraft();
        float[] fromSubject = new float[2];
        await(() -> {
            // fromSubject[1] is the initial bearing from the subject to the aircraft, so 90 means
            // the aircraft sits east of the subject, as chosen on the heading circle.
            Location.distanceBetween(LAT + 0.0002, LNG, aircraft.latitude, aircraft.longitude, fromSubject);
            // The checks are distance 12 m within 0.5, bearing 90 within 3, and altitude 8 m plus
            // the device's climb within 0.3 m.
            return Math.abs(fromSubject[0] - 12) < 0.5 && Math.abs(fromSubject[1] - 90) < 3 && Math.abs(aircraft.altitude - 8 - climb) < 0.3;
        });
        // With manual gimbal control, the pitch must stay exactly 0.
        assertEquals(0, aircraft.gimbalPitch, 0);
    }

    /** Runs the follow loop and the aircraft for the given real time. */
    private static void fly(long ms) {
        // This counts real wall-clock time, not looper time, so the follow loop and the aircraft
        // keep running for the whole span.
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void autoGimbalSwitchedOffWhileFollowingStopsTheGimbalWhereItIs() {
        launch();
        chooseFollowMe();
        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        phoneFix(LAT + 0.0002, LNG);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        // Waits until the gimbal is actually moving, so the switch below has some motion to stop.
        await(() -> Math.abs(aircraft.gimbalPitchRate) > 10); // the gimbal turns down towards the subject
        dialog.findViewById(R.id.follow_autogimbal_sw).performClick(); // gimbal control: manual
        // The first 300 ms let the stop take effect before pitch and yaw are read.
        fly(300);
        float pitch = aircraft.gimbalPitch, yaw = aircraft.gimbalYaw;
        fly(1000);
        assertEquals(pitch, aircraft.gimbalPitch, 2); // the Inspire's hold drifts 1 a second at most
        assertEquals(yaw, aircraft.gimbalYaw, 2);
    }

    @Test
    public void inCourseModeASubjectThatStopsKeepsTheAircraftBehindItsLastDirectionOfTravel() {
        launch();
        chooseFollowMe();
        // The heading now comes from the subject's course instead of a fixed heading.
        dialog.findViewById(R.id.follow_headingmodev2_sw).performClick(); // heading: from the course
        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        phoneFix(LAT, LNG + 0.0002, 90); // walking east
        DJIAircraft aircraft = DJIDrone.getAircraft();
        float[] fromSubject = new float[2];
        BooleanSupplier behind = () -> {
            Location.distanceBetween(LAT, LNG + 0.0002, aircraft.latitude, aircraft.longitude, fromSubject);
            // distanceBetween gives bearings from -180 to 180, so floorMod turns -90 into 270: due
            // west, which is behind a subject walking east. The distance must be 6 m within 0.5.
            return Math.abs(fromSubject[0] - 6) < 0.5 && Math.abs(Math.floorMod((int) fromSubject[1], 360) - 270) < 3;
        };
        await(behind);
        // A fix without a bearing must not reset the direction, so after 3 s the aircraft must
        // still be west of the subject.
        phoneFix(LAT, LNG + 0.0002); // stopped: no bearing
        fly(3000);
        assertTrue(behind.getAsBoolean());
    }

    @Test
    public void debugPanelShowsTheBarometerAndTunesTheFollowWhenLoggingIsOn() throws Exception {
        // Logging on makes the debug panel visible; tearDown clears the property again.
        System.setProperty("visionplus.log", "true");
        addBarometer();
        launch();
        pressure(1000f);
        chooseFollowMe();

        View panel = activity.findViewById(R.id.follow_debug_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The expected height is built with the same standard-atmosphere formula and one-decimal
        // format, so the rounding matches the panel.
        String height = String.format("%.1f", SensorManager.getAltitude(1013.25f, 1000f));
        assertEquals(height + " (0.0) / (" + height + ")", ((TextView) panel.findViewById(R.id.debug_follow_baro)).getText().toString());

        SeekBar veloMult = (SeekBar) panel.findViewById(R.id.follow_velomult_sb);
        veloMult.setProgress(7);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself, as
        // a finger lifting off the bar would.
        shadowOf(veloMult).getOnSeekBarChangeListener().onStopTrackingTouch(veloMult);
        idle();
        assertEquals(7, VisionPlusActivity.settings.followVeloMaxSpeedMult, 0.01);
        assertEquals("Velo Mult: 7", ((TextView) panel.findViewById(R.id.follow_velomult_tv)).getText().toString());

        DJIAircraft aircraft = DJIDrone.getAircraft();
        panel.findViewById(R.id.debug_follow_yawplus).performClick(); // 60 deg/s for as long as the command holds
        // The heading must move into the range 10 to 90 degrees, which shows the yaw command
        // turned the aircraft clockwise.
        await(() -> aircraft.heading > 10 && aircraft.heading < 90);
    }

    @Test
    public void tappingTheBarometerRefreshesThePanelFromOneThreadUntilItCloses() {
        System.setProperty("visionplus.log", "true");
        launch();
        chooseFollowMe();
        View panel = activity.findViewById(R.id.follow_debug_panel);
        // Two taps in a row: the second must not start another refresh thread.
        panel.findViewById(R.id.debug_follow_baro).performClick();
        panel.findViewById(R.id.debug_follow_baro).performClick();
        idle();
        assertEquals(1, refreshThreads());
        panel.findViewById(R.id.debug_close_ly).performClick();
        // Closing the panel must end the thread; await gives it time to leave its loop.
        await(() -> refreshThreads() == 0);
    }

    private static long refreshThreads() {
        // Counts live threads that have a frame from FollowDebugPanel or any of its nested classes
        // on the stack, since those class names all begin with its name.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(FollowDebugPanel.class.getName()))).count();
    }

    @Test
    public void entriesTheDialogChecksShowItsMessages() {
        launch();
        chooseFollowMe();
        dialog.findViewById(R.id.follow_setfromaircraft_tv).performClick();
        // The aircraft is not flying yet, so setting values from the aircraft is refused with this
        // toast.
        assertEquals(activity.getString(R.string.cantset_fromaircraft_notflying), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.dlg_follow_titlebar_connect_img).performClick();
        // This test sends no phone fix, so pairing is refused for lack of GPS.
        assertEquals(activity.getString(R.string.gps_not_ready), ShadowToast.getTextOfLatestToast());

        // Sets the static connection state directly; from here on, both checks report the lost
        // link instead of the earlier reasons.
        VisionPlusActivity.connectionState = VisionPlusActivity.ConnectionState.DISCONNECTED; // the aircraft's link is lost
        dialog.findViewById(R.id.follow_setfromaircraft_tv).performClick();
        assertEquals(activity.getString(R.string.cantset_fromaircraft_notconnected), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.follow_playpause_btn).performClick();
        assertEquals(activity.getString(R.string.aircraft_not_connected), ShadowToast.getTextOfLatestToast());
    }
}
