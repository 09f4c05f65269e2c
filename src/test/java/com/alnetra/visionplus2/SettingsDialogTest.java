/*
 * Exercises the settings dialog through its own widgets: each test opens the main screen, taps
 * Settings, changes a control and then checks the aircraft, camera, stored preferences, toasts or
 * restart request that the change must reach. The shared dialog field holds the root view of the
 * fragment tagged "SettingsDialogFragment"; show() refreshes it, so after a close every test calls
 * show() again before touching a control. click, select and enter each run the main looper
 * afterwards, so their effects can be asserted at once. close() ends the screen and restores the
 * default locale that the language test changes.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnetra.visionplus2.manager.SharedPrefs;
import com.alnetra.visionplus2.manager.SupportedLocales;
import com.flightlog.server.FlightLogServer;

import dji.midware.DJIAoaActivity;
import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * The settings dialog as a user meets it: opened with the main screen's Settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    /**
     * Acts as the folder the flight-log server saves uploads to, so a test can check that a file
     * arrived.
     */
    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    /**
     * Taken when the test object is created, before any test can change the default locale.
     */
    private final Locale locale = Locale.getDefault();
    private MainScreen screen;
    private VisionPlusActivity activity;
    private View dialog;

    /** Starts the app on the given simulated aircraft (0 Phantom 2 Vision, 1 Inspire) and opens the settings. */
    private void open(int aircraft) {
        screen = new MainScreen(aircraft);
        activity = screen.activity;
        show();
    }

    /** Taps Settings on the main screen. */
    private void show() {
        activity.findViewById(R.id.btn_settings).performClick();
        idle();
        // Only the fragment's root view is kept; every control lookup goes through it.
        dialog = activity.getFragmentManager().findFragmentByTag("SettingsDialogFragment").getView();
    }

    @After
    public void close() {
        // The screen is null when the language test has already ended it itself.
        if (screen != null) screen.finish();
        Locale.setDefault(locale);
    }

    private static void idle() {
        MainScreen.idle();
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        idle();
    }

    private void enter(int field, String text) {
        EditText edit = dialog.findViewById(field);
        edit.setText(text);
        // Sends the editor action the field's listener handles, the same way the keyboard's action
        // key does, so the entered value is applied.
        edit.onEditorAction(6);
        idle();
    }

    private Intent restartIntent() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Reads the intent saved in the PendingIntent of the next alarm scheduled with
        // AlarmManager, which the restart paths use to start the app again.
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void settingsButtonOpensTheDialogAndClosingShowsItsUnits() {
        open(0);
        assertTrue(((TextView) dialog.findViewById(R.id.dlg_titlebar_title_tv)).getText().toString().endsWith("(v2.7.3)"));
        click(R.id.dlg_titlebar_close_img);
        // Choosing the ground-station mode opens its waypoint dialog, which is popped so Settings
        // can be opened over the plain screen.
        screen.choose(R.id.modeswitch_gs);
        activity.getFragmentManager().popBackStackImmediate(); // the waypoint dialog the mode opened
        show();

        click(R.id.gensetting_paramunit_imperial_rb);
        click(R.id.dlg_titlebar_close_img);
        assertNull(activity.getFragmentManager().findFragmentByTag("SettingsDialogFragment"));
        // With imperial units chosen the status line shows feet, and with no waypoints it ends in
        // "0 wp 0 ft".
        assertTrue(((TextView) activity.findViewById(R.id.status_text)).getText().toString().endsWith("0 wp 0 ft"));
    }

    @Test
    public void smartBatteryGoHomeOffAndFpvModeReachTheAircraftAndShowWhenReopened() {
        open(0);
        ((CompoundButton) dialog.findViewById(R.id.gensetting_autogohome_switch)).setChecked(false);
        ((CompoundButton) dialog.findViewById(R.id.gensetting_fpvmode_switch)).setChecked(true);
        // setChecked fires the switch listeners directly, so the aircraft and gimbal are already
        // updated without running the looper.
        assertFalse(DJIDrone.getAircraft().smartGoHome);
        assertTrue(DJIDrone.getDjiGimbal().fpvMode);
        click(R.id.dlg_titlebar_close_img);
        show();
        // The reopened dialog reads the switch state back from the settings rather than keeping
        // the old view.
        assertFalse(((CompoundButton) dialog.findViewById(R.id.gensetting_autogohome_switch)).isChecked());
    }

    @Test
    public void videoFormatMp4ReachesTheCameraAndShowsWhenReopened() {
        open(1);
        select(R.id.gensetting_videoformat_sp, 1);
        // The simulated camera keeps the chosen format in a static field, which the test reads
        // directly.
        assertEquals(1, CameraCommands.videoStorageFormat);
        click(R.id.dlg_titlebar_close_img);
        show();
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.gensetting_videoformat_sp)).getSelectedItemPosition());
    }

    @Test
    public void controlsReachThePartsThatReadThem() {
        open(1);
        select(R.id.gensetting_maptype_sp, 1);
        // Spinner entry 1 is checked against 2 here, the same mapping SettingsStoreTest shows: map
        // type entry 1 is stored as 2.
        assertEquals(2, ((MapViewFragment) activity.getFragmentManager().findFragmentById(R.id.map_container)).c().d());
        select(R.id.gensetting_gridline_sp, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_lines).getVisibility());
        // A Spinner only reports a selection that differs from the current one, so entry 0 is
        // selected first to make the switch to 1 a real change.
        select(R.id.gensetting_previewqual_sp, 0);
        select(R.id.gensetting_previewqual_sp, 1);
        assertEquals(1, DJIDrone.getAircraft().bandwidth);
        ((CompoundButton) dialog.findViewById(R.id.gensetting_showcontrols_switch)).setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_camera).getVisibility());

        // Changing the decoding mode asks for confirmation; once confirmed it is stored and the
        // process is killed so the app starts again with it.
        select(R.id.gensetting_decoding_sp, 0);
        confirm();
        // The default of 1 in the read makes the check meaningful: 0 can only come from the stored
        // value.
        assertEquals(0, SharedPrefs.getInt2(activity, "decoding-mode-v2", 1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aircraftControlsReachTheAircraftAndShowItsAnswer() throws Exception {
        open(1);
        DJIAircraft aircraft = DJIDrone.getAircraft();
        enter(R.id.flyc_fs_height, "120");
        assertEquals(120f, aircraft.goHomeAltitude, 0f);
        // An accepted go-home altitude leaves the field enabled for further edits.
        assertTrue(dialog.findViewById(R.id.flyc_fs_height).isEnabled());
        enter(R.id.flyc_fs_maxalt, "300");
        assertEquals(300, aircraft.heightLimit);
        select(R.id.gensetting_image_channel_sp, 5);
        assertEquals(5, aircraft.imageChannel);
        // Choosing a channel by hand must also turn automatic channel selection off.
        assertFalse(aircraft.imageChannelAuto);
        ((CompoundButton) dialog.findViewById(R.id.gensetting_doubleoutput_sw)).toggle();
        // Whatever state the toggle leaves, the stored setting and the aircraft's flag must agree.
        assertEquals(VisionPlusActivity.settings.dblOutput, aircraft.doubleOutput);

        click(R.id.gensetting_calibrate_tv);
        confirm();
        // Calibration starts on the aircraft's own timer, so the test waits for the flag rather
        // than checking at once.
        MainScreen.await(() -> aircraft.compassCalibrating);
        click(R.id.gensetting_format_sdcard_tv);
        confirm();
        // The card format's result is shown as the "Success" toast after its confirmation.
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLanguageIsStoredAndTheAppComesBackInIt() {
        open(0);
        // The German entry is found by its position in the supported locales list, so the spinner
        // order does not matter.
        select(R.id.gensetting_language_sp, SupportedLocales.locales.indexOf(new Locale("de")));
        confirm();
        assertEquals("de", VisionPlusActivity.settings.locale);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = restartIntent();
        assertEquals(DJIAoaActivity.class.getName(), restart.getComponent().getClassName());

        // Ending the screen stands for the killed process; clearing the field keeps close() from
        // ending it a second time.
        screen.finish(); // the old process ends
        screen = null;
        // The new process: the application applies the stored language before the activity starts.
        RuntimeEnvironment.getApplication().onCreate();
        // The restart intent starts DJIAoaActivity, whose next started activity is then used to
        // build the main screen as a relaunch would.
        ActivityController<DJIAoaActivity> entryController = Robolectric.buildActivity(DJIAoaActivity.class, restart).setup();
        DJIAoaActivity entry = entryController.get();
        Intent launch = shadowOf(entry).getNextStartedActivity();
        ActivityController<VisionPlusActivity> again = Robolectric.buildActivity(VisionPlusActivity.class, launch).setup();
        // The relaunched main screen's resources must use the stored German language.
        assertEquals("de", again.get().getResources().getConfiguration().locale.getLanguage());
        again.pause().stop().destroy();
        entryController.pause().stop().destroy();
    }

    @Test
    public void resetAllClearsTheSettingsAndRestarts() {
        open(0);
        click(R.id.gensetting_paramunit_imperial_rb);
        // Imperial is stored as 2 under "unit"; reading with a default of 1 shows the write
        // happened.
        assertEquals(2, SharedPrefs.getInt2(activity, "unit", 1));
        click(R.id.gensetting_reset_all_settings_tv);
        confirm();
        // After reset the key is gone altogether rather than set back to a default.
        assertFalse(SharedPrefs.getPrefs(activity).contains("unit"));
        assertFalse(SharedPrefs.getPrefs(activity).contains("poi-b")); // no restore step: the activity's flags stay off
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Reset all restarts through DJIAoaActivity, like the language change.
        assertEquals(DJIAoaActivity.class.getName(), restartIntent().getComponent().getClassName());
    }

    @Test
    public void findMyAircraftAndHelpOpenTheirScreens() {
        open(0);
        click(R.id.gensetting_findmyaircraft_tv);
        // Each tap must start its screen; getNextStartedActivity takes the started intents one at
        // a time in order.
        assertEquals(FindMyAircraftActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.gensetting_help_tv);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flightLogServiceAnswersShowInTheDialog() throws Exception {
        // The server accepts the same token the test types into the dialog below.
        FlightLogServer server = new FlightLogServer(received.getRoot(), "token-1");
        // Written before open so the app already has auto sync on when it loads its settings.
        SharedPrefs.putBoolean2(RuntimeEnvironment.getApplication(), "hd-autosync", true); // a user who turned auto sync on
        try {
            open(1);
            // The port comes from start(0) and replaces the unreachable port 9 that MainScreen
            // set, so later requests reach this server.
            System.setProperty("visionplus.hd.url", "http://127.0.0.1:" + server.start(0));
            ((EditText) dialog.findViewById(R.id.gensetting_hd_token_et)).setText("token-1");
            click(R.id.gensetting_hd_token_test_btn);
            String valid = activity.getString(R.string.hd_token_valid);
            // The check and sync answers arrive off the main thread, so the test waits for each
            // toast instead of asserting at once.
            MainScreen.await(() -> ShadowToast.showedToast(valid));

            click(R.id.gensetting_hd_manualsync_tv); // no logs yet; the sync makes the log folder
            String noLogs = activity.getString(R.string.hd_manualsync_nologs);
            MainScreen.await(() -> ShadowToast.showedToast(noLogs));
            // The log folder is found as the first directory under external storage that holds a
            // "flightlogs" subfolder.
            File[] folders = Environment.getExternalStorageDirectory().listFiles((dir, name) -> new File(dir, name + "/flightlogs").isDirectory());
            File logs = new File(folders[0], "flightlogs");
            new FileOutputStream(new File(logs, "flight_v2_1.csv")).close();
            click(R.id.gensetting_hd_manualsync_tv);
            // One uploaded file gives the success message formatted with "1", and the same file
            // must appear in the server's folder.
            String uploaded = activity.getString(R.string.hd_manualsync_success_fmt, "1");
            MainScreen.await(() -> ShadowToast.showedToast(uploaded));
            assertTrue(new File(received.getRoot(), "flight_v2_1.csv").exists());

            try (FileOutputStream out = new FileOutputStream(new File(logs, "flight_v2_2.csv"))) {
                out.write('2');
            }
            // The connectivity broadcast stands in for the network returning; with auto sync on,
            // the new log must be uploaded without a tap.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the network comes back
            MainScreen.await(() -> new File(received.getRoot(), "flight_v2_2.csv").exists());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void checkedEntriesRejectBadValuesWithTheCodesMessage() {
        open(0);
        float goHome = DJIDrone.getAircraft().goHomeAltitude;
        // A go-home altitude of 5 is rejected: the toast appears, the aircraft keeps its value and
        // the field shows the old value rounded, for example 30.4 shown as "30".
        enter(R.id.flyc_fs_height, "5");
        assertEquals(activity.getString(R.string.gohome_altitude_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(goHome, DJIDrone.getAircraft().goHomeAltitude, 0f);
        assertEquals(String.valueOf(Math.round(goHome)), ((EditText) dialog.findViewById(R.id.flyc_fs_height)).getText().toString());
        int battery = VisionPlusActivity.settings.batteryWarningThreshold;
        // A battery threshold of 150 is refused with the general invalid-value toast and the
        // setting is unchanged.
        enter(R.id.gensetting_warn_battery_et, "150");
        assertEquals(activity.getString(R.string.setting_invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals(battery, VisionPlusActivity.settings.batteryWarningThreshold);
        // An empty entry is refused like a bad number, and the field is filled again with the
        // rounded stored maximum altitude.
        enter(R.id.gensetting_maxgsalt_et, "");
        assertEquals(activity.getString(R.string.setting_invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(Math.round(VisionPlusActivity.settings.gsMaxAlt)), ((EditText) dialog.findViewById(R.id.gensetting_maxgsalt_et)).getText().toString());
    }
}
