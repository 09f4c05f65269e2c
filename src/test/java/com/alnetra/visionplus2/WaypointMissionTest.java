/*
 * Drives the waypoint mode end to end on an 800x480 landscape screen. Each test starts in that
 * mode through startInWaypointMode, then draws or taps on the map, works the waypoint, point,
 * report and Load dialogs, and checks the markers, the stored points and the simulated aircraft's
 * flight. Touches go to the map fragment's container, and time moves only by idling the main
 * looper, so each helper idles after its click or typing to run posted work. Markers are read by
 * reflection from the map's private markers list and told apart by title: numbers for waypoints,
 * "POI n" for points of interest. Dialogs are found by their fragment tags.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.i;
import com.missioncloud.MissionCloud;

import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The waypoint mode as a user meets it: Mode, the waypoint icon, then drawing and tapping on the
 * map, the waypoint and point dialogs, the mission report and the Load dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WaypointMissionTest {
    private MainScreen screen;
    private VisionPlusActivity activity;
    private View mapBox;
    private c map;

    @Before
    public void startInWaypointMode() {
        // Every test starts on the Phantom 2 Vision (0); the Inspire tests call
        // startInWaypointMode(1) again.
        startInWaypointMode(0);
    }

    /** Starts the app on the simulated aircraft (0 Phantom 2 Vision, 1 Inspire), in the waypoint mode. */
    private void startInWaypointMode(int aircraft) {
        // Finishing the earlier screen first lets a test restart on the other aircraft.
        if (screen != null) screen.finish();
        screen = new MainScreen(aircraft);
        activity = screen.activity;
        VisionPlusActivity.settings.setGsPathMode(0);
        // 100 ms of looper time for the screen to settle before the mode popup is used.
        idle(100);
        screen.choose(R.id.modeswitch_gs);
        // Choosing the mode opens the report dialog, which is closed here so each test starts with
        // no dialog open.
        click(dialog("GroundStationReportDialog"), R.id.dlg_gsreport_titlebar_close_img);
        MapViewFragment fragment = (MapViewFragment) activity.getFragmentManager().findFragmentById(R.id.map_container);
        mapBox = fragment.container;
        map = fragment.c();
    }

    @After
    public void stop() {
        screen.finish();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends one event to the map's container, with down time and event time both at the current
     * uptime, then idles the looper for the hold time.
     */
    private void touch(int action, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        mapBox.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle(holdMs);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        // past the double-tap time, so the next tap is a tap of its own
        touch(MotionEvent.ACTION_UP, x, y, 400);
    }

    /**
     * Turns the marker's position into a pixel on the container through the map's toPoint method,
     * called by reflection with the container's size, and taps there.
     */
    private void tap(i marker) {
        PointF p = ReflectionHelpers.callInstanceMethod(map, "toPoint", ClassParameter.from(LatLng.class, marker.getPosition()),
                ClassParameter.from(int.class, mapBox.getWidth()), ClassParameter.from(int.class, mapBox.getHeight()));
        tap(p.x, p.y);
    }

    private void longTap(float x, float y) {
        // Holding for 1000 ms of looper time before lifting makes it a long press.
        touch(MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(MotionEvent.ACTION_UP, x, y, 0);
    }

    /** Draws a finger path on the map; the mission report opens when the finger lifts. */
    private void drawRoute() {
        // Three finger positions, (20,20), (60,40) and (100,80), give the three waypoints the
        // tests expect.
        touch(MotionEvent.ACTION_DOWN, 20, 20, 0);
        touch(MotionEvent.ACTION_MOVE, 60, 40, 0);
        touch(MotionEvent.ACTION_MOVE, 100, 80, 0);
        touch(MotionEvent.ACTION_UP, 100, 80, 0);
    }

    /** Draws the route on the map zoomed in, where its legs are a few metres long. */
    private void drawShortRoute() {
        // Same centre at zoom 20, where the same pixel path spans only a few metres.
        map.moveCamera(map.getCameraTarget(), 20);
        drawRoute();
    }

    private Fragment dialog(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void click(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        // Idling after the click runs what the click posted to the main looper, such as opening or
        // closing a dialog.
        idle(0);
    }

    private static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void type(Fragment dialog, int id, String value) {
        EditText edit = (EditText) dialog.getView().findViewById(id);
        edit.setText(value);
        // Done submits the entry as the keyboard would; the tests read the value only after it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
    }

    /** The map's markers with the given title prefix, in the order the map holds them. */
    private List<i> markers(String prefix) {
        List<i> found = new ArrayList<>();
        // String.matches needs the whole title to match, so "\\d+" picks only numbered titles and
        // "POI \\d+" picks only points; untitled entries are skipped.
        for (i m : ReflectionHelpers.<List<i>>getField(map, "markers")) {
            if (m.getTitle() != null && m.getTitle().matches(prefix)) found.add(m);
        }
        return found;
    }

    private List<i> waypointMarkers() {
        List<i> found = markers("\\d+");
        // Sorted by number so that "10" comes after "9"; list index n holds waypoint n+1.
        found.sort((a, b) -> Integer.parseInt(a.getTitle()) - Integer.parseInt(b.getTitle()));
        return found;
    }

    @Test
    public void drawingTappingAndLongTappingThePlaceWaypointsAndPoints() {
        drawRoute();
        // The drawn path gives 3 waypoints, and the report opens on page mode 1.
        assertEquals(3, waypointMarkers().size());
        assertEquals(1, ((GroundStationReportDialog) dialog("GroundStationReportDialog")).getPageMode());
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);

        // A tap adds a fourth waypoint; a long tap adds the first point of interest and one stored
        // point.
        tap(150, 120);
        longTap(30, 120);
        List<i> wps = waypointMarkers();
        assertEquals(4, wps.size());
        assertEquals(1, markers("POI \\d+").size());
        assertEquals(1, activity.getPoints().size());
        // The route polyline must follow the waypoints in number order, with one vertex each.
        List<LatLng> route = ReflectionHelpers.<List<Polyline>>getField(map, "polylines").get(0).getPoints();
        assertEquals(4, route.size());
        for (int n = 0; n < 4; n++) assertEquals(wps.get(n).getPosition(), route.get(n));
        // the first waypoint is the finger's first point: up-left of the map's centre
        assertTrue(route.get(0).latitude > map.getCameraTarget().latitude && route.get(0).longitude < map.getCameraTarget().longitude);
    }

    @Test
    public void waypointDialogEditsStepsInsertsAndDeletes() {
        // Set first; the latitude entry is typed into below.
        VisionPlusActivity.settings.setShowGps(true);
        drawRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        tap(waypointMarkers().get(1));
        MarkerInfoDialog dialog = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        assertEquals("Waypoint 2", text(dialog, R.id.dlg_marker_titlebar_title_tv));
        float altitude = dialog.marker.waypoint.altitude;
        click(dialog, R.id.marker_alt_plus);
        // Plus raises the altitude by 1; typing a latitude moves the marker itself.
        assertEquals(altitude + 1, dialog.marker.waypoint.altitude, 0.01);
        type(dialog, R.id.marker_latitude_et, "47.3990000");
        assertEquals(47.399, waypointMarkers().get(1).getPosition().latitude, 1e-9);

        click(dialog, R.id.marker_next_btn);
        dialog = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        // waypointIndex counts from 1 and matches the title: Next from 2 gives 3, and Previous
        // goes back to 2.
        assertEquals(3, dialog.waypointIndex);
        click(dialog, R.id.marker_prev_btn);
        dialog = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        assertEquals(2, dialog.waypointIndex);
        LatLng second = waypointMarkers().get(1).getPosition(), third = waypointMarkers().get(2).getPosition();
        // Insert adds a waypoint halfway between the shown one and the next: its latitude is the
        // mean of the two, and the old third waypoint moves to index 3.
        click(dialog, R.id.dlg_marker_insert_img);
        assertEquals(4, waypointMarkers().size());
        assertEquals((second.latitude + third.latitude) / 2, waypointMarkers().get(2).getPosition().latitude, 1e-9);
        assertEquals(third, waypointMarkers().get(3).getPosition());

        tap(waypointMarkers().get(0));
        // Deleting the first waypoint shifts the others down and closes the dialog.
        click(dialog("MarkerInfoDialog"), R.id.dlg_marker_delete_img);
        assertEquals(3, waypointMarkers().size());
        assertEquals(second.latitude, waypointMarkers().get(0).getPosition().latitude, 1e-9);
        assertNull(dialog("MarkerInfoDialog"));
    }

    @Test
    public void batchModeGivesItsValuesToEveryWaypoint() {
        drawRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        // A long click on Mission opens the waypoint dialog in batch mode 1, with no Next button.
        activity.findViewById(R.id.btn_mission).performLongClick();
        idle(0);
        MarkerInfoDialog dialog = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        assertEquals(1, dialog.mode);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.marker_next_btn).getVisibility());
        click(dialog, R.id.marker_alt_plus);
        click(dialog, R.id.marker_spd_minus);
        float altitude = dialog.marker.waypoint.altitude, speed = dialog.marker.waypoint.speed;
        // Batch OK writes the dialog's altitude and speed into each waypoint; each waypoint's own
        // dialog is then opened to check it.
        click(dialog, R.id.marker_batch_ok);
        for (i m : waypointMarkers()) {
            tap(m);
            MarkerInfoDialog one = (MarkerInfoDialog) dialog("MarkerInfoDialog");
            assertEquals(altitude, one.marker.waypoint.altitude, 0.01);
            assertEquals(speed, one.marker.waypoint.speed, 0.01);
            click(one, R.id.dlg_marker_titlebar_close_img);
        }
    }

    @Test
    public void pointDialogSetsAltitudeStepsAndDeletes() {
        drawRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        longTap(30, 120);
        // The two long taps give POI 1 and POI 2.
        longTap(170, 30);
        tap(markers("POI 1").get(0));
        GsPoiDialog dialog = (GsPoiDialog) dialog("GsPoiDialog");
        assertEquals("Point of interest 1", text(dialog, R.id.dlg_gspoi_titlebar_title_tv));
        // Two taps on plus raise the point's altitude to 2.
        click(dialog, R.id.gspoi_alt_plus);
        click(dialog, R.id.gspoi_alt_plus);
        assertEquals(2, activity.getPoints().values().iterator().next().altitude, 0.01);

        click(dialog, R.id.gspoi_next_btn);
        dialog = (GsPoiDialog) dialog("GsPoiDialog");
        // The point dialog's index counts from 0: Next from the first point gives 1, which shows
        // POI 2.
        assertEquals(1, dialog.index);
        assertEquals(markers("POI 2").get(0), dialog.getMarker());
        click(dialog, R.id.dlg_gspoi_delete_img);
        assertEquals(1, activity.getPoints().size());
        assertTrue(markers("POI 2").isEmpty());
    }

    @Test
    public void missionReportChecksTheRouteAndOkFliesIt() {
        drawRoute();
        Fragment report = dialog("GroundStationReportDialog");
        assertTrue(text(report, R.id.gsreport_message).contains("Total distance"));
        assertTrue(report.getView().findViewById(R.id.gsreport_ok_btn).isEnabled());
        // OK must set the aircraft's mission to waypoints, holding the 3 markers' latitudes in
        // marker order.
        click(report, R.id.gsreport_ok_btn);

        DJIAircraft aircraft = DJIDrone.getAircraft();
        assertEquals(DJIAircraft.MISSION_WAYPOINTS, aircraft.mission);
        List<DJIGroundStationWaypoint> mission = ReflectionHelpers.getField(aircraft, "waypoints");
        List<i> wps = waypointMarkers();
        assertEquals(3, mission.size());
        for (int n = 0; n < 3; n++) assertEquals(wps.get(n).getPosition().latitude, mission.get(n).latitude, 1e-9);
    }

    @Test
    public void goHomeWithRepeat2FliesTheRouteTwiceAndReturnsAtTheSafeAltitude() {
        // Safe altitude 40 and no auto take-off. Mission with no route opens the mission settings,
        // where finish action 1 and repeat count 2 are set before cancelling.
        VisionPlusActivity.settings.setGsSafeArea(40);
        VisionPlusActivity.settings.setGsAutoTakeoff(false);
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        Fragment settings = dialog("GroundStationReportDialog");
        ((Spinner) settings.getView().findViewById(R.id.gs_missionsettings_finishaction_sp)).setSelection(1);
        type(settings, R.id.gs_repeatnum_et, "2");
        click(settings, R.id.gs_missionsettings_cancel_btn);
        drawShortRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_ok_btn);
        // without auto take-off, a mission does not start on the ground
        DJIAircraft aircraft = DJIDrone.getAircraft();
        assertEquals(activity.getString(R.string.gs_takeoff_onground), ShadowToast.getTextOfLatestToast());
        assertEquals(DJIAircraft.MISSION_NONE, aircraft.mission);

        // fly lifts the aircraft to 30 and starts the mission from the report.
        fly();
        LatLng first = waypointMarkers().get(0).getPosition(), home = new LatLng(aircraft.homeLatitude, aircraft.homeLongitude);
        int[] visits = {0};
        boolean[] atFirst = {false};
        // Counts arrivals within 1 m of the first waypoint, each counted once on entry, until the
        // aircraft is within 1 m of home at 40 ± 0.1 m; two arrivals mean the route ran twice.
        MainScreen.await(() -> {
            boolean at = metres(aircraft, first) < 1;
            if (at && !atFirst[0]) visits[0]++;
            atFirst[0] = at;
            return metres(aircraft, home) < 1 && Math.abs(aircraft.altitude - 40) < 0.1;
        });
        assertEquals(2, visits[0]);
    }

    /** Puts the aircraft in the air; Mission then opens the report, whose OK flies the route. */
    private DJIAircraft fly() {
        // A route must already be on the map; altitude 30 puts the aircraft in the air, so OK does
        // not stop at the on-ground toast.
        DJIAircraft aircraft = DJIDrone.getAircraft();
        aircraft.altitude = 30;
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        click(dialog("GroundStationReportDialog"), R.id.gsreport_ok_btn);
        return aircraft;
    }

    @Test
    public void aWaypointWithManualPitchHasTheGimbalAtItThere() {
        startInWaypointMode(1);
        drawShortRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        tap(waypointMarkers().get(1));
        MarkerInfoDialog marker = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        ((Spinner) marker.getView().findViewById(R.id.marker_gimbalctrl_sp)).setSelection(2);
        idle(0);
        type(marker, R.id.marker_gimbalctrl_et, "-45");
        click(marker, R.id.dlg_marker_titlebar_close_img);
        DJIAircraft aircraft = fly();
        LatLng second = waypointMarkers().get(1).getPosition();
        MainScreen.await(() -> DataGimbalGetPushParams.getInstance().getPitch() == -450);
        assertTrue(metres(aircraft, second) < 2);
    }

    private static float metres(DJIAircraft aircraft, LatLng point) {
        // Distance in metres by Tools.distanceMeters between the aircraft's position and the
        // point.
        return Tools.distanceMeters(aircraft.latitude, aircraft.longitude, point.latitude, point.longitude);
    }

    @Test
    public void aSpeedChangedAfterDrawingIsTheSpeedFlown() {
        startInWaypointMode(1);
        drawShortRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        // The speed changes after drawing, so the flight must use the current setting and not the
        // one at drawing time; the highest speed seen until the first waypoint is passed must be 3
        // ± 0.05.
        VisionPlusActivity.settings.setGsHorizontalSpeed(3);
        DJIAircraft aircraft = fly();
        float[] fastest = {0};
        MainScreen.await(() -> (fastest[0] = Math.max(fastest[0], aircraft.speed)) > 0 && aircraft.waypointIndex > 0);
        assertEquals(3, fastest[0], 0.05);
    }

    @Test
    public void loadPutsASavedMissionOnTheMapAndDeleteFlagsItForTheCloud() throws Exception {
        // Each line holds a latitude, a longitude and an optional altitude: the first waypoint
        // gets 40, and the second has none.
        Fragment load = loadMission("route.txt", "47.3980,8.5450,40\n47.3985,8.5460\n");
        ListView list = (ListView) load.getView().findViewById(R.id.gsload_lv);
        assertEquals("route.txt", list.getItemAtPosition(0));
        List<i> wps = waypointMarkers();
        assertEquals(2, wps.size());
        assertEquals(new LatLng(47.3985, 8.5460), wps.get(1).getPosition());
        Fragment settings = dialog("GroundStationReportDialog");
        assertEquals("Mission settings (route.txt)", text(settings, R.id.dlg_gsreport_titlebar_title_tv));
        // Next in the mission settings opens the first waypoint's dialog, which shows the loaded
        // altitude 40.
        click(settings, R.id.gs_missionsettings_next_btn);
        assertEquals(40, ((MarkerInfoDialog) dialog("MarkerInfoDialog")).marker.waypoint.altitude, 0.01);
        click(dialog("MarkerInfoDialog"), R.id.dlg_marker_titlebar_close_img);

        activity.findViewById(R.id.btn_load).performClick();
        idle(0);
        load = dialog("LoadDialogFragment");
        list = (ListView) load.getView().findViewById(R.id.gsload_lv);
        list.performItemClick(null, 0, 0);
        // Delete removes the file and its list row; the cloud deletion shows up after a
        // connectivity broadcast.
        click(load, R.id.gsload_delete_btn);
        assertFalse(new File(VisionPlusActivity.getMissionDirectory(false), "route.txt").exists());
        assertEquals(0, list.getCount());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertTrue(MissionCloud.deleted.contains("route.txt"));
        click(load, R.id.dlg_gsload_titlebar_close_img);

        // outside the waypoint mode, Load lists the points-of-interest folder
        screen.choose(R.id.modeswitch_fpv);
        activity.findViewById(R.id.btn_load).performClick();
        idle(0);
        load = dialog("LoadDialogFragment");
        // The file is written into Load's rootPath, read by reflection, while the dialog is open;
        // Load is then reopened so its list includes the file.
        try (FileWriter out = new FileWriter(new File(ReflectionHelpers.<String>getField(load, "rootPath"), "spots.txt"))) {
            out.write("47.3979,8.5457,12\n");
        }
        click(load, R.id.dlg_gsload_titlebar_close_img);
        activity.findViewById(R.id.btn_load).performClick();
        idle(0);
        load = dialog("LoadDialogFragment");
        ((ListView) load.getView().findViewById(R.id.gsload_lv)).performItemClick(null, 0, 0);
        click(load, R.id.gsload_load_btn);
        // The third field, 12, becomes the point's altitude.
        assertEquals(12, activity.getPoints().values().iterator().next().altitude, 0.01);
        assertEquals(new LatLng(47.3979, 8.5457), markers("POI 1").get(0).getPosition());
    }

    @Test
    public void loadOpensEmptyWhenItsFoldersCannotBeListed() throws Exception {
        // a file where each folder is: it exists but lists as nothing, as a folder without read rights does
        for (File folder : new File[] {new File(VisionPlusActivity.getMissionDirectory(false)),
                new File(Environment.getExternalStorageDirectory(), "VisionPlusApp/missions")}) {
            folder.getParentFile().mkdirs();
            // createNewFile must succeed, so neither path existed before; Load must then show an
            // empty list.
            assertTrue(folder.createNewFile());
        }
        activity.findViewById(R.id.btn_load).performClick();
        idle(0);
        assertEquals(0, ((ListView) dialog("LoadDialogFragment").getView().findViewById(R.id.gsload_lv)).getCount());
    }

    @Test
    @Config(qualifiers = "+de")
    public void aStayTimeShownWithADecimalCommaLocaleKeepsItsValueOnDone() {
        startInWaypointMode(1);
        drawShortRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        tap(waypointMarkers().get(1));
        click(dialog("MarkerInfoDialog"), R.id.marker_actions_add);
        type(dialog("MarkerInfoDialog"), R.id.marker_action_et, "2.5");
        click(dialog("MarkerInfoDialog"), R.id.dlg_marker_titlebar_close_img);
        tap(waypointMarkers().get(1));
        MarkerInfoDialog marker = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        type(marker, R.id.marker_action_et, text(marker, R.id.marker_action_et));
        // Under German the entry shows 2,5; typing that shown text back must keep the value, which
        // is held as 2500 from the 2.5 typed earlier.
        assertEquals(2500, (int) marker.marker.waypoint.action.paramList.get(0));
    }

    /** Saves the mission's lines under the name, then loads it from Load, which opens its mission settings; returns Load. */
    private Fragment loadMission(String name, String lines) throws Exception {
        File file = new File(VisionPlusActivity.getMissionDirectory(false), name);
        // Parent folders are created, since a fresh test run may have none.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(lines);
        }
        activity.findViewById(R.id.btn_load).performClick();
        idle(0);
        Fragment load = dialog("LoadDialogFragment");
        ((ListView) load.getView().findViewById(R.id.gsload_lv)).performItemClick(null, 0, 0);
        click(load, R.id.gsload_load_btn);
        return load;
    }

    /** The Back key on a dialog. */
    private static void back(Fragment dialog) {
        ((DialogFragment) dialog).getDialog().onBackPressed();
        idle(0);
    }

    @Test
    public void backClosesJustTheDialogOnTopAndTheMapTakesARouteAfterwards() throws Exception {
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        // Back on the settings opened by Mission closes them and clears the static dialogOpen
        // flag; a drawn route must then still make 3 waypoints.
        back(dialog("GroundStationReportDialog"));
        assertFalse(VisionPlusActivity.dialogOpen);
        drawRoute();
        assertEquals(3, waypointMarkers().size());
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);

        Fragment load = loadMission("short.txt", "47.3980,8.5450\n47.3985,8.5460\n");
        // Back on the settings opened from Load closes only them: Load stays open, and closing
        // Load clears dialogOpen.
        back(dialog("GroundStationReportDialog"));
        assertNull(dialog("GroundStationReportDialog"));
        assertTrue(load.isAdded());
        click(load, R.id.dlg_gsload_titlebar_close_img);
        assertFalse(VisionPlusActivity.dialogOpen);
    }

    @Test
    public void closingTheMissionSettingsOpenedFromLoadLeavesLoadOpen() throws Exception {
        Fragment load = loadMission("short.txt", "47.3980,8.5450\n47.3985,8.5460\n");
        // Next opens the first waypoint's dialog over the settings. Closing it returns to the
        // settings, and closing the settings returns to Load.
        click(dialog("GroundStationReportDialog"), R.id.gs_missionsettings_next_btn);
        click(dialog("MarkerInfoDialog"), R.id.dlg_marker_titlebar_close_img);
        assertTrue(dialog("GroundStationReportDialog").isAdded());

        click(dialog("GroundStationReportDialog"), R.id.dlg_gsreport_titlebar_close_img);
        assertNull(dialog("GroundStationReportDialog"));
        assertTrue(load.isAdded());
    }

    @Test
    public void checkedEntriesShowTheCodesMessages() {
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        Fragment settings = dialog("GroundStationReportDialog");
        // Repeat count 101 is rejected with a toast, and the field goes back to the stored value.
        type(settings, R.id.gs_repeatnum_et, "101");
        assertEquals("Invalid value.", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(VisionPlusActivity.settings.gsRepeatNum), text(settings, R.id.gs_repeatnum_et));
        click(settings, R.id.gs_missionsettings_cancel_btn);

        VisionPlusActivity.settings.setShowGps(true);
        drawRoute();
        click(dialog("GroundStationReportDialog"), R.id.gsreport_cancel_btn);
        tap(waypointMarkers().get(0));
        MarkerInfoDialog marker = (MarkerInfoDialog) dialog("MarkerInfoDialog");
        LatLng before = waypointMarkers().get(0).getPosition();
        // Latitude 100 lies outside ±90, so it is rejected and the marker stays within 1e-7 of
        // where it was.
        type(marker, R.id.marker_latitude_et, "100");
        assertEquals("Invalid value.", ShadowToast.getTextOfLatestToast());
        assertEquals(before.latitude, waypointMarkers().get(0).getPosition().latitude, 1e-7);
        click(marker, R.id.dlg_marker_titlebar_close_img);

        // a waypoint added at a reverse mission speed, which the Phantom's waypoints cannot take
        VisionPlusActivity.settings.setGsHorizontalSpeed(-2);
        // The waypoint tapped now gets speed -2, and the report must name an invalid setting.
        tap(150, 120);
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        Fragment report = dialog("GroundStationReportDialog");
        assertEquals("A waypoint has an invalid setting.", text(report, R.id.gsreport_message));
        click(report, R.id.gsreport_cancel_btn);

        // Maximum altitude 20 must put a waypoint altitude out of range and disable OK.
        VisionPlusActivity.settings.setGsMaxAlt(20);
        activity.findViewById(R.id.btn_mission).performClick();
        idle(0);
        report = dialog("GroundStationReportDialog");
        assertEquals("A waypoint altitude is outside the allowed range.", text(report, R.id.gsreport_message));
        assertFalse(report.getView().findViewById(R.id.gsreport_ok_btn).isEnabled());
    }
}
