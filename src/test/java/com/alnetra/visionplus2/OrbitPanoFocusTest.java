/*
 * Drives the point-of-interest orbit, panorama and focus missions end to end: each test builds a
 * MainScreen on a simulated aircraft, picks the mode from the popup, works the mission dialog's
 * buttons and then waits for the aircraft, gimbal or camera counters to show the effect. The
 * private helpers share the screen, activity and aircraft fields that start() sets, so start()
 * must run first in every test. The run() helper and MainScreen.await advance real time and the
 * main looper together, because the aircraft's timer runs on real time while the app's reactions
 * are queued on the looper.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.i;

import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The orbit, panorama and focus missions, each chosen in the mode popup and started from its
 * dialog, against the simulated aircraft.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbitPanoFocusTest {
    private MainScreen screen;
    private VisionPlusActivity activity;
    private DJIAircraft aircraft;

    /**
     * Builds the screen and lets 300 ms pass so the app has handled the aircraft's first updates
     * before any tap.
     */
    private void start(int aircraftType) {
        screen = new MainScreen(aircraftType);
        activity = screen.activity;
        aircraft = DJIDrone.getAircraft();
        run(300);
    }

    @After
    public void finish() {
        // Ending the screen detaches the activity's subscribers from its bus, which a later test
        // in the same JVM depends on.
        screen.finish();
    }

    /** Lets the aircraft's clock and the app's main thread run together. */
    private void run(long millis) {
        // Advances in 100 ms steps, so a length that is not a multiple of 100 rounds up: run(150)
        // runs two steps, t = 0 and t = 100.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The sleep lets the aircraft's real-time timer move, and this idle then delivers what
            // that movement posted to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private <T extends DialogFragment> T choose(int icon, Class<T> type) {
        screen.choose(icon);
        // Each mission dialog is added under its class's simple name as tag; if none is found, the
        // cast of null returns null.
        return type.cast(activity.getFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    private void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapMap(float dx, float dy) {
        View map = activity.getFragmentManager().findFragmentById(R.id.map_container).getView();
        // The offsets are in pixels from the map view's centre; tapMap(30, 0) touches 30 px right
        // of the centre.
        float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
        long now = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down at the same spot, a short tap with no movement.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown alert dialog and then runs what that
     * click queued.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void poiOrbitsTheMapPointWithTheDialogsSettingsAndTheSameButtonStopsIt() {
        start(0);
        // Closes the POI dialog so the next tap reaches the map rather than the dialog.
        click(choose(R.id.modeswitch_poi, PoiSettingsDialog.class), R.id.dlg_poi_titlebar_close_img);
        tapMap(30, 0);

        // The tap brings the dialog back, so it is looked up again by tag rather than through the
        // closed instance.
        PoiSettingsDialog dialog = (PoiSettingsDialog) activity.getFragmentManager().findFragmentByTag("PoiSettingsDialog");
        assertTrue(dialog.isAdded());
        // The tap 30 px from the centre must give an orbit radius above 10, with the altitude
        // taken from the minimum ground-station altitude.
        assertTrue(VisionPlusActivity.settings.poiRadius > 10);
        assertEquals(VisionPlusActivity.settings.gsMinAlt, VisionPlusActivity.settings.poiAlt, 0.01);
        click(dialog, R.id.poi_playstop_btn);
        assertEquals(DJIAircraft.MISSION_HOT_POINT, aircraft.mission);
        // The orbit is under way once the aircraft is above 1 m and the gimbal pitches below zero.
        MainScreen.await(() -> aircraft.altitude > 1 && DataGimbalGetPushParams.getInstance().getPitch() < 0);

        // The start button doubles as stop; a second press must clear the mission.
        click(dialog, R.id.poi_playstop_btn);
        assertEquals(DJIAircraft.MISSION_NONE, aircraft.mission);
    }

    @Test
    public void orbitFlownToTheCentreFirstWithAscentFirstClimbsThenFliesOutFromTheCentre() {
        start(1);
        PoiSettingsDialog dialog = choose(R.id.modeswitch_poi, PoiSettingsDialog.class);
        ((Spinner) dialog.getView().findViewById(R.id.poi_navmode_sp)).setSelection(2);
        click(dialog, R.id.dlg_poi_titlebar_close_img);
        c map = ((MapViewFragment) activity.getFragmentManager().findFragmentById(R.id.map_container)).c();
        // Moving the camera before the tap fixes how far 30 px reaches on the ground, and
        // therefore the distance between the aircraft and the POI.
        map.moveCamera(map.getCameraTarget(), 18);
        tapMap(30, 0);
        dialog = (PoiSettingsDialog) activity.getFragmentManager().findFragmentByTag("PoiSettingsDialog");
        assertTrue(VisionPlusActivity.settings.poiAscentFirst);
        // The start position is kept to prove below that the aircraft climbs in place before
        // flying anywhere.
        LatLng start = new LatLng(aircraft.latitude, aircraft.longitude), centre = null;
        // The POI position is read from the map's private "markers" list by reflection; centre
        // stays null if no marker has the title "POI".
        for (i m : ReflectionHelpers.<List<i>>getField(map, "markers")) {
            if ("POI".equals(m.getTitle())) centre = m.getPosition();
        }
        // Copied into a variable that is never reassigned so the lambdas below can use it; centre
        // is assigned in the loop.
        LatLng poi = centre;
        click(dialog, R.id.poi_playstop_btn);
        // The three waits check the order: reach the orbit altitude within 0.1 m while still under
        // 1 m from the start, then reach the POI, then fly out until the distance matches the
        // radius within 1 m.
        MainScreen.await(() -> aircraft.altitude >= VisionPlusActivity.settings.poiAlt - 0.1);
        assertTrue(metres(start) < 1);
        MainScreen.await(() -> metres(poi) < 1);
        MainScreen.await(() -> Math.abs(metres(poi) - VisionPlusActivity.settings.poiRadius) < 1);
    }

    /**
     * Ground distance from the aircraft's current position, read anew on each call so that await
     * sees it change.
     */
    private float metres(LatLng point) {
        return Tools.distanceMeters(aircraft.latitude, aircraft.longitude, point.latitude, point.longitude);
    }

    @Test
    public void panoTiltsAndTurnsRowByRowTakingEachPhotoAndShowsItsProgressUntilStopped() {
        start(1);
        // The settings are set before the dialog opens so that it reads them; with 6 pictures,
        // type 1 and mode 0 the start label must show 12.
        VisionPlusActivity.settings.setNumPic(6);
        VisionPlusActivity.settings.setPanoType(1);
        VisionPlusActivity.settings.setPanoMode(0);
        PanoDialog dialog = choose(R.id.modeswitch_pano, PanoDialog.class);
        assertEquals(activity.getString(R.string.pano_start_fmt, 12), ((android.widget.Button) dialog.getView().findViewById(R.id.pano_playstop_btn)).getText().toString());
        // CameraCommands.photos is a running count; the baseline lets the wait below detect a new
        // photo.
        int photos = CameraCommands.photos;

        click(dialog, R.id.pano_playstop_btn);
        confirm();
        confirm();
        assertEquals(VisionPlusActivity.TaskState.RUNNING, VisionPlusActivity.panoState);
        float heading = aircraft.heading;
        // A new photo together with a turn away from the starting heading shows the rows being
        // worked.
        MainScreen.await(() -> CameraCommands.photos > photos && aircraft.heading != heading);

        // The Mission button reopens the running mission's dialog, which is fetched again by tag.
        activity.findViewById(R.id.btn_mission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (PanoDialog) activity.getFragmentManager().findFragmentByTag("PanoDialog");
        assertTrue(((ProgressBar) dialog.getView().findViewById(R.id.pano_progress)).getProgress() > 0);
        click(dialog, R.id.pano_playstop_btn);
        MainScreen.await(() -> VisionPlusActivity.panoState == VisionPlusActivity.TaskState.READY);
        int taken = CameraCommands.photos;
        // With the mission back at READY, 1.5 s more must add no photo.
        run(1500);
        assertEquals(taken, CameraCommands.photos);

        // a worker's update that arrives after the dialog closed is dropped
        click(dialog, R.id.dlg_pano_titlebar_close_img);
        // These calls reach a dialog that is already closed and must return without throwing.
        dialog.updateProgress(50);
        dialog.showCoordinates(1f, 2f, 3f);
    }

    @Test
    public void focusNeedsAGpsFixThenKeepsTheGimbalOnTheSubjectUntilStopped() {
        start(0);
        FocusDialogFragment dialog = choose(R.id.modeswitch_focus, FocusDialogFragment.class);
        click(dialog, R.id.focus_playstop_btn);
        // Without a phone location the start press only shows the GPS toast and the state stays
        // READY.
        assertEquals(activity.getString(R.string.gps_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(VisionPlusActivity.RunState.READY, VisionPlusActivity.focusState);

        aircraft.altitude = 20;
        // 0.0002 degrees of latitude is about 22 m north (0.0002 × 111 km ≈ 22.2 m); with the
        // altitude of 20 m, atan(20 / 22) ≈ 42°, inside the 34° to 46° band the pitch wait
        // accepts.
        phoneAt(aircraft.latitude + 0.0002, aircraft.longitude);
        click(dialog, R.id.focus_playstop_btn);
        assertEquals(VisionPlusActivity.RunState.RUNNING, VisionPlusActivity.focusState);
        // 20 m above a subject 22 m away: the camera looks about 40 degrees down.
        MainScreen.await(() -> Math.abs(DataGimbalGetPushParams.getInstance().getPitch() + 400) <= 60);

        activity.findViewById(R.id.btn_mission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (FocusDialogFragment) activity.getFragmentManager().findFragmentByTag("FocusDialogFragment");
        click(dialog, R.id.focus_playstop_btn);
        assertEquals(VisionPlusActivity.RunState.READY, VisionPlusActivity.focusState);
        // Stopping must leave the gimbal with no pitch rate, so it does not keep moving after the
        // mission.
        assertEquals(0, aircraft.gimbalPitchRate, 0);
    }

    /**
     * Feeds the app a GPS fix through the shadow LocationManager; the accuracy of 5 m and the
     * current time make it a fresh fix, and run(200) lets the app take it in.
     */
    private void phoneAt(double lat, double lng) {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(lat);
        phone.setLongitude(lng);
        phone.setAccuracy(5);
        phone.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        run(200);
    }

    @Test
    public void focusTurnsTheAircraftOnlyWithAutoYawWhichLocksTheCourse() {
        start(1);
        FocusDialogFragment dialog = choose(R.id.modeswitch_focus, FocusDialogFragment.class);
        // 0.0003 degrees of longitude puts the phone due east, so an aircraft turning to face it
        // heads toward 90 degrees.
        phoneAt(aircraft.latitude, aircraft.longitude + 0.0003); // east of the aircraft
        click(dialog, R.id.focus_playstop_btn); // aircraft yaw: manual
        assertEquals(VisionPlusActivity.RunState.RUNNING, VisionPlusActivity.focusState);
        run(1500);
        // With yaw left manual the aircraft's heading is still 0 after 1.5 s.
        assertEquals(0, aircraft.heading, 0);

        activity.findViewById(R.id.btn_mission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (FocusDialogFragment) activity.getFragmentManager().findFragmentByTag("FocusDialogFragment");
        // Switching yaw to auto must turn the aircraft to within 3 degrees of east.
        click(dialog, R.id.focus_aircraftyaw_sw); // aircraft yaw: auto
        MainScreen.await(() -> Math.abs(aircraft.heading - 90) < 3);
        ((Spinner) dialog.getView().findViewById(R.id.focus_courselock_sp)).setSelection(1);
        // Runs what the spinner selection queued; course-lock entry 1 must set the aircraft's
        // courseLock flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(aircraft.courseLock);
    }
}
