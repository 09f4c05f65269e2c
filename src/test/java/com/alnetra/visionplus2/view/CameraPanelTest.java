/*
 * Drives the camera settings panel on a simulated main screen and checks what reaches the
 * simulated camera and what the panel shows. Tests tap rows and option slots or drag sliders. Each
 * test starts with open, which builds a MainScreen for the given aircraft, turns camera controls
 * on and taps the camera button; close finishes the screen afterwards. Helpers pick an option by
 * slot index, wait through MainScreen.await for a checkmark or a subpanel, and read row icons back
 * as resource ids. Tests on aircraft 1 check the values sent to the camera. Tests on aircraft 0
 * check the licence gate and that every option can be tapped without an exception.
 */
package com.alnetra.visionplus2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnetra.visionplus2.MainScreen;
import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;

import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraPhotoFormatType;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera panel opened from the main screen's button; each setting goes to the simulated camera and back. */
@RunWith(RobolectricTestRunner.class)
public class CameraPanelTest {
    /**
     * The seven slot layouts in display order, so slot(i) turns an index into the i-th option of
     * the list.
     */
    private static final int[] SLOTS = { R.id.camera_setting_first_ly, R.id.camera_setting_second_ly, R.id.camera_setting_third_ly,
            R.id.camera_setting_forth_ly, R.id.camera_setting_fifth_ly, R.id.camera_setting_sixth_ly, R.id.camera_setting_seven_ly };
    /**
     * The pushed shot parameters are read from this single instance, so values the panel sets can
     * be checked here.
     */
    private final DataCameraGetPushShotParams shot = DataCameraGetPushShotParams.getInstance();
    private MainScreen screen;
    private View panel;

    /**
     * Tests pass 1 when the camera should take the settings, and 0 for the vision cases whose
     * changes stop at the licence gate.
     */
    private void open(int aircraft) {
        screen = new MainScreen(aircraft);
        VisionPlusActivity.settings.setCameraControls(true);
        screen.activity.findViewById(R.id.btn_camera).performClick();
        panel = screen.activity.findViewById(R.id.camera_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @After
    public void close() {
        screen.finish();
    }

    /**
     * Looks each slot up inside the shared option list, whose slots show the options of whichever
     * row was tapped last.
     */
    private View slot(int i) {
        return panel.findViewById(R.id.camera_setting_subsub_ly).findViewById(SLOTS[i]);
    }

    /**
     * An option counts as chosen when its selected-mark image is visible.
     */
    private boolean checked(int i) {
        return slot(i).findViewById(R.id.camera_advance_item_selected_img).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the resource id the row's icon drawable was created from, through the Robolectric
     * shadow, so tests compare drawable ids rather than images.
     */
    private int rowIcon(int row) {
        return shadowOf(((ImageView) panel.findViewById(row).findViewById(R.id.camera_setting_more_item_img)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row, then the option in the given slot, and waits for the checkmark on it. */
    private void pick(int row, int i) {
        panel.findViewById(row).performClick();
        slot(i).performClick();
        // The camera call that a tap starts answers later, so the helper waits for the checkmark
        // instead of checking at once.
        MainScreen.await(() -> checked(i));
    }

    /** Picks single capture, then opens the time-lapse panel from its slot. */
    private void openTimelapse() {
        pick(R.id.camera_setting_capture_ly, 0);
        // On the capture row, slot 3 is time-lapse, which opens a subpanel instead of ticking
        // straight away.
        slot(3).performClick();
        MainScreen.await(() -> panel.findViewById(R.id.camera_settings_timelapse_ly).isShown());
    }

    /** Drags the slider to the progress as a finger would. */
    private void drag(int id, int progress) {
        SeekBar bar = (SeekBar) panel.findViewById(id);
        // Calls the shadow's listener by hand around setProgress, so code tied to the start or
        // stop of tracking runs as it would under a real touch.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void opensWithTheCameraValuesAndCloses() throws Exception {
        open(1);
        // Slot 2 of the metering row sends metering 2. After the panel is closed and reopened on a
        // new screen, the row must still show the point-metering icon.
        pick(R.id.camera_setting_em_ly, 2);
        assertEquals(2, CameraCommands.getExposureMetering());
        screen.activity.findViewById(R.id.btn_camera).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        close();
        open(1);
        assertEquals(R.drawable.metering_point, rowIcon(R.id.camera_setting_em_ly));
    }

    @Test
    public void anOptionHiddenInTheMiddleLeavesTheLastOneInsideTheList() throws Exception {
        open(1);
        panel.findViewById(R.id.camera_setting_iso_ly).performClick();
        // With a middle slot gone, layout must still place slot 6 below the top and within the
        // height of the option list.
        slot(2).setVisibility(View.GONE);
        MainScreen.idle();
        assertTrue(slot(6).getTop() > 0);
        assertTrue(slot(6).getBottom() <= panel.findViewById(R.id.camera_setting_subsub_ly).getHeight());
    }

    @Test
    public void photoFormatAndRatio() throws Exception {
        open(1);
        pick(R.id.camera_setting_photoformat_ly, 1);
        // Photo-format slot 1 sends format 2 and shows the JPEG icon, so slot index and camera
        // value differ.
        assertEquals(2, CameraCommands.getPhotoFormat());
        assertEquals(R.drawable.photoformat_jpeg, rowIcon(R.id.camera_setting_photoformat_ly));
        pick(R.id.camera_setting_videoformat_ly, 1);
        // The video-format row sets the photo ratio: slot 1 gives ratio 1 and the large 16:9 icon.
        assertEquals(1, CameraCommands.photoRatio);
        assertEquals(R.drawable.picturesize_large_16x9, rowIcon(R.id.camera_setting_videoformat_ly));
    }

    @Test
    public void whiteBalancePresetAndCustomTemperature() throws Exception {
        open(1);
        pick(R.id.camera_setting_wb_ly, 3);
        assertEquals(3, shot.getWhiteBalance());
        assertEquals(R.drawable.whitebalance_tungsten, rowIcon(R.id.camera_setting_wb_ly));

        // Slot 5 opens the custom temperature subpanel. Dragging to 52 and confirming stores 72
        // with white-balance mode 6, which shows as 7200 when the subpanel reopens.
        slot(5).performClick();
        MainScreen.await(() -> panel.findViewById(R.id.camera_settings_wb_ly).isShown());
        drag(R.id.camera_setting_wb_value_sb, 52);
        panel.findViewById(R.id.wb_ok_btn).performClick();
        MainScreen.await(() -> VisionPlusActivity.colorTemp == 72 && VisionPlusActivity.whiteBalance == 6);
        assertEquals(72, shot.getColorTemp());
        slot(5).performClick();
        MainScreen.await(() -> panel.findViewById(R.id.camera_settings_wb_ly).isShown());
        assertEquals("7200", ((TextView) panel.findViewById(R.id.camera_setting_wb_value_tv)).getText().toString());
        // Confirming again without a drag keeps 72 and ticks slot 5.
        panel.findViewById(R.id.wb_ok_btn).performClick();
        MainScreen.await(() -> checked(5));
    }

    @Test
    public void videoStandardResolutionAndAntiFlicker() throws Exception {
        open(1);
        // Video-standard slot 1 gives standard 1. Resolution slot 2 then sets two values,
        // resolution 4 and rate 3, and shows the 3840x2160 30p icon.
        pick(R.id.camera_setting_videofov_ly, 1);
        assertEquals(1, shot.getVideoStandard());
        pick(R.id.camera_setting_videoresolution_ly, 2);
        assertEquals(4, shot.getVideoResolution());
        assertEquals(3, shot.getVideoRate());
        assertEquals(R.drawable.videoformat_3840x2160_30p, rowIcon(R.id.camera_setting_videoresolution_ly));
        pick(R.id.camera_setting_antiblink_ly, 2);
        assertEquals(2, CameraCommands.getAntiFlicker());
    }

    @Test
    public void captureBurstThenSingle() throws Exception {
        open(1);
        // Burst slot 2 sets photo type 2 with a count of 5. Tapping slot 0 afterwards, without
        // reopening the row, goes back to type 1.
        pick(R.id.camera_setting_capture_ly, 2);
        assertEquals(5, CameraCommands.getMultiShotCount());
        assertEquals(2, CameraCommands.photoType);
        slot(0).performClick();
        MainScreen.await(() -> checked(0));
        assertEquals(1, CameraCommands.photoType);
        assertEquals(R.drawable.capture_icon, rowIcon(R.id.camera_setting_capture_ly));
    }

    @Test
    public void timelapseIntervalAndCountTopOutAt255() throws Exception {
        open(1);
        openTimelapse();
        // Both sliders are dragged past their ends. The count then shows the locale's infinity
        // symbol, and both interval and count are sent capped at 255.
        drag(R.id.camera_setting_timelapse_value_sb, 1000);
        drag(R.id.camera_setting_timelapse_value2_sb, 1000);
        assertEquals(DecimalFormatSymbols.getInstance().getInfinity(), ((TextView) panel.findViewById(R.id.camera_setting_timelapse_value2_tv)).getText().toString());
        panel.findViewById(R.id.timelapse_ok_btn).performClick();
        MainScreen.await(() -> checked(3) && rowIcon(R.id.camera_setting_capture_ly) == R.drawable.timelapse_icon);
        assertEquals(255, CameraCommands.getContinuousPhotoParam().interval);
        assertEquals(255, CameraCommands.getContinuousPhotoParam().count);
    }

    @Test
    public void c1TakesAPhotoAndInTheTimerModeShootsAtTheIntervalUntilPressedAgain() throws Exception {
        open(1);
        // C1 is set to take a photo, and each press is counted through CameraCommands.photos
        // against the count taken before.
        VisionPlusActivity.settings.setKeyC1Fpv(1); // Take photo
        pick(R.id.camera_setting_capture_ly, 0);
        int photos = CameraCommands.photos;
        DJIDrone.getDjiRemoteController().pressCustomButton(1, false);
        MainScreen.idle();
        assertEquals(photos + 1, CameraCommands.photos);

        slot(4).performClick();
        MainScreen.await(() -> panel.findViewById(R.id.camera_settings_timer_ly).isShown());
        // The timer slider at its end stores 1500. After the next press, one photo is taken at
        // once and two more within 3000 ms of main-looper time, which fits 3000 / 1500 = 2 shots.
        drag(R.id.camera_setting_timer_value_sb, 1000);
        panel.findViewById(R.id.timer_ok_btn).performClick();
        MainScreen.await(() -> checked(4) && CameraCommands.photoType == 1);
        assertEquals(1500, VisionPlusActivity.settings.cammodeTimer);
        DJIDrone.getDjiRemoteController().pressCustomButton(1, false);
        MainScreen.idle();
        assertEquals(photos + 2, CameraCommands.photos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(photos + 4, CameraCommands.photos);
        // A third press stops the timer: another 3000 ms then passes with no new photo.
        DJIDrone.getDjiRemoteController().pressCustomButton(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(photos + 4, CameraCommands.photos);
    }

    @Test
    public void saturationSharpnessContrastAndColourFilter() throws Exception {
        open(1);
        // Slot 5 of the iso row gives saturation 2, sharpness slot 1 gives -2, contrast slot 6
        // gives 3, and slot 4 of the ec row gives filter 4. For each of the three scales, the
        // value is the slot minus 3.
        pick(R.id.camera_setting_iso_ly, 5);
        pick(R.id.camera_setting_sharpness_ly, 1);
        pick(R.id.camera_setting_contrast_ly, 6);
        pick(R.id.camera_setting_ec_ly, 4);
        assertEquals(2, shot.getSaturation());
        assertEquals(-2, shot.getSharpness());
        assertEquals(3, shot.getContrast());
        assertEquals(4, shot.getDigitalFilter());
    }

    @Test
    public void visionSettingsStopAtTheLicenceGate() throws Exception {
        open(0);
        int format = CameraCommands.getPhotoFormat();
        panel.findViewById(R.id.camera_setting_photoformat_ly).performClick();
        // Taps slot 1 when the format is 1 and slot 0 otherwise. The test then waits for any
        // camera answer and checks that the format is unchanged and neither slot is ticked.
        slot(format == 1 ? 1 : 0).performClick();
        Thread.sleep(300); // what the camera would answer, it has answered by now
        MainScreen.idle();
        assertEquals(format, CameraCommands.getPhotoFormat());
        assertFalse(checked(0) || checked(1));
    }

    @Test
    public void visionEveryOptionOfEveryRowTapsWithoutAThrow() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread does not fail a test by itself, so a default handler
        // collects them all. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            open(0);
            View options = panel.findViewById(R.id.camera_setting_subsub_ly);
            for (int row : new int[] { R.id.camera_setting_photoformat_ly, R.id.camera_setting_videoformat_ly, R.id.camera_setting_wb_ly,
                    R.id.camera_setting_videoresolution_ly, R.id.camera_setting_videofov_ly, R.id.camera_setting_capture_ly, R.id.camera_setting_iso_ly,
                    R.id.camera_setting_em_ly, R.id.camera_setting_ec_ly, R.id.camera_setting_sharpness_ly, R.id.camera_setting_contrast_ly,
                    R.id.camera_setting_antiblink_ly }) {
                // Records the live threads before the taps, so threads the taps start can be told
                // apart and joined afterwards.
                Set<Thread> running = Thread.getAllStackTraces().keySet();
                panel.findViewById(row).performClick();
                // Options are looked up by their string tags 0 to 13, and hidden ones are skipped
                // so that only options the row shows get tapped.
                for (int i = 0; i < 14; i++) {
                    View option = options.findViewWithTag(String.valueOf(i));
                    if (option.getVisibility() == View.VISIBLE) {
                        option.performClick();
                    }
                }
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (!running.contains(thread)) {
                        thread.join(2000); // each tap's camera call runs on its own thread, done before the next row as under a finger
                    }
                }
                MainScreen.idle();
            }
            // Comparing against an empty list fails on any collected throwable and prints what was
            // thrown.
            assertEquals(List.of(), thrown);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void inspireJpegAndRawIsStoredAsRawAndJpegAndTheTimelapseKeepsItAtTenSeconds() throws Exception {
        open(1);
        // Slot 2 puts the RAW and JPEG format on the camera property.
        pick(R.id.camera_setting_photoformat_ly, 2);
        assertEquals(CameraPhotoFormatType.Camera_Photo_RAWAndJPEG, DJIDrone.getDjiCamera().getDjiCameraProperty().photoFormat);
        openTimelapse();
        // With RAW and JPEG on, a slider progress of 1 shows 10 and sends an interval of 10.
        drag(R.id.camera_setting_timelapse_value_sb, 1);
        assertEquals("10", ((TextView) panel.findViewById(R.id.camera_setting_timelapse_value_tv)).getText().toString());
        panel.findViewById(R.id.timelapse_ok_btn).performClick();
        MainScreen.await(() -> checked(3));
        assertEquals(10, CameraCommands.getContinuousPhotoParam().interval);
    }
}
