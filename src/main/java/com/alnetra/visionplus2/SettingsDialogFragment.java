/*
 * Runs a tabbed settings dialog that copies the shared static VisionPlusActivity.settings object
 * into its widgets and writes each user change straight back through that object's setters.
 * onCreateView inflates the layout and binds every widget once. onStart then calls loadSettings to
 * fill the widgets and to query the connected aircraft through the SDK, and only afterwards calls
 * initListeners, so on the first start the initial fill does not echo back as changes. Aircraft
 * values that arrive later in SDK callbacks are stored in settings, and they reach the views only
 * while the fragment is still added. Decoding, language and full-reset changes end in restartApp,
 * which schedules a relaunch and kills the process.
 */
package com.alnetra.visionplus2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alnetra.visionplus2.touch.StringSpinnerAdapter;
import com.alnetra.visionplus2.touch.LocaleAdapter;
import com.alnetra.visionplus2.manager.HdTokenManager;
import com.alnetra.visionplus2.manager.SupportedLocales;

import de.greenrobot.event.EventBus;

import dji.midware.data.model.P3.DataOsdGetPushHome;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraProperty;
import dji.midware.DJIAoaActivity;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitter;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitterChannelInfo;
import dji.sdk.api.MainController.DJIFlyLimitParameter;
import dji.sdk.api.MainController.DJIMainController;
import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.interfaces.DJIExecuteFloatResultCallback;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIImageTransmitterChannelInfoCallback;
import dji.sdk.interfaces.DJIImageTransmitterDoubleOutputStateCallback;
import dji.sdk.interfaces.DJIMainControllerFlyLimitParameterCallBack;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment keeps almost no state of its own: every persisted value lives in
 * VisionPlusActivity.settings. Its fields hold widget references bound in initViews, two adapters
 * and one string reused across methods, and the dismiss callback. Recreating the fragment
 * therefore loses nothing that the settings object does not already keep, and loadSettings
 * rebuilds the screen from it on each start.
 */
public class SettingsDialogFragment extends DialogFragment {

    /**
     * One ScrollView per tab. selectTab gives exactly one of the five VISIBLE and sets the others
     * to GONE, so the hidden panels take no space in the dialog.
     */
    private ScrollView generalPanel, cameraPanel, mcPanel, voicePanel, keysPanel;

    /**
     * Tab headers, paired by index with the panels above. The header whose panel is visible gets
     * the selected state, which lets the layout style the active tab.
     */
    private TextView generalTabButton, cameraTabButton, mcTabButton, voiceTabButton, keysTabButton;

    /**
     * Close icon in the title bar. Its click goes through the overridden dismiss, so the dismiss
     * listener is notified as well.
     */
    private ImageView closeImage = null;
    /**
     * Metric or imperial choice. Its listener maps the metric button to unit 1 and the imperial
     * button to unit 2, the two values that every unit check in this class tests against.
     */
    private RadioGroup paramUnitGroup = null;
    private Spinner previewQualSpinner = null;

    /**
     * Selection spinners. Except for decoding and language, which ask for a restart first, each
     * listener passes its position straight to one settings setter. Each adapter's item order must
     * therefore match the numbering that setter and loadSettings use.
     */
    private Spinner camWhenBrokenSpinner, decodingSpinner, mapTypeSpinner, gridlineSpinner, languageSpinner,
            hdPhotoSyncSpinner, takePhotoRecordingSpinner, imageChannelSpinner, videoFormatSpinner,
            keyC1FpvSpinner, keyC2FpvSpinner, keyC1GsSpinner, keyC2GsSpinner,
            keyC1OrbitSpinner, keyC2OrbitSpinner, keyC1FollowSpinner, keyC2FollowSpinner,
            keyC1FocusSpinner, keyC2FocusSpinner, keyC1PanoSpinner, keyC2PanoSpinner,
            keyC1LongPressSpinner, keyC2LongPressSpinner;

    /**
     * Preview quality has two item lists. updatePreviewQuality puts the P3 list on the spinner for
     * AircraftType.INSPIRE and the other list for every other type. Both are built in loadSettings
     * and are null until it has run.
     */
    private ArrayAdapter<CharSequence> previewQualAdapter, previewQualP3Adapter;

    /**
     * Each switch's listener forwards isChecked to one settings setter, and loadSettings sets each
     * switch's starting state from the matching settings field.
     */
    private Switch autoRecordSwitch, autoBoostSwitch, showControlsSwitch, gimbalEnableControlsSwitch,
            dynamicHomePointSwitch, flightLogsSwitch, autoGoHomeSwitch, fpvModeSwitch, batteryVoltageSwitch,
            gpsCoordsSwitch, gsAutoTakeoffSwitch, mapAutoZoomSwitch, hdAutoSyncSwitch, enableSpeechSwitch,
            altitudeFeedbackSwitch, distanceFeedbackSwitch, speedFeedbackSwitch, batteryFeedbackSwitch,
            doubleOutputSwitch;

    /**
     * Clickable text items that start an action, such as formatting, resetting, help, calibration,
     * sync or the token test, rather than holding a value.
     */
    private TextView findMyAircraftText, formatSdCardText, resetCameraText, resetAllText, helpText, calibrateText,
            hdTokenTestButton, hdManualSyncText, mcTitleText;

    /**
     * Unit labels and range hints. The update methods rewrite them whenever the unit changes, so
     * the label beside each number always matches the unit that number is shown in.
     */
    private TextView heightUnitText, fsHeightRangeText, maxAltUnitText, fsMaxAltRangeText, maxGsAltUnitText,
            maxGsAltRangeText, gssarUnitText, minGsAltUnitText, minGsAltRangeText, locAccUnitText;

    /**
     * Entry fields. Each one commits only on the keyboard's done action. A value that is out of
     * range is refused and the field is refilled from settings.
     */
    private EditText fsHeightEdit, fsMaxAltEdit, maxGsAltEdit, gssarEdit, minGsAltEdit, hdTokenEdit,
            voiceFreqEdit, feedbackFreqEdit, boostDbEdit, locAccEdit, minYawEdit, rollSpeedEdit, yawAccEdit,
            gimbalPitchSpeedDivEdit, pitchSpeedMultEdit, yawSpeedMultEdit, taskFreqEdit,
            warnBatteryEdit, warnGpsEdit;

    /**
     * Rows that updateAircraftViews shows or hides by aircraft type, each together with the
     * divider of the same name.
     */
    private RelativeLayout autoBoostLayout, boostPowerLayout, mcAutoGoHomeLayout, mcMaxAltLayout,
            hdAutoSyncLayout, hdTokenLayout, logsFlightsLayout, gsAutoTakeoffLayout, doubleOutputLayout;

    /**
     * More per-aircraft rows, toggled in the same switch in updateAircraftViews as the relative
     * layouts above.
     */
    private LinearLayout videoFormatLayout, camWhenBrokenLayout, decodingLayout, imageChannelLayout,
            hdPhotoSyncLayout, takePhotoRecordingLayout;

    /**
     * Separator images that go with the rows of the same name. updateAircraftViews gives each the
     * same visibility as its row, so no divider is left behind a hidden row.
     */
    private ImageView resetCameraDivider, autoBoostDivider, boostPowerDivider, camWhenBrokenDivider,
            decodingDivider, mcAutoGoHomeDivider, mcMaxAltDivider, hdAutoSyncDivider, hdTokenDivider,
            hdManualSyncDivider, hdPhotoSyncDivider, takePhotoRecordingDivider, gsAutoTakeoffDivider,
            imageChannelDivider, doubleOutputDivider, videoFormatDivider;

    /**
     * Optional. It stays null unless setDismissListener is called, in which case dismiss notifies
     * no one.
     */
    private DismissListener dismissListener;
    /**
     * Hint shown in the go-home and max altitude fields while their stored value is negative,
     * meaning it has not been read from the aircraft. It is read from resources in initViews.
     */
    private String notApplicableText;

    /**
     * Callback that dismiss fires before the dialog is actually removed, with this fragment as its
     * argument.
     */
    public interface DismissListener {
        void onDismissed(DialogFragment dialog);
    }

    /**
     * May be called at any time. A later call replaces the earlier listener, and passing null
     * turns notification off.
     */
    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Inflates with attachToRoot false because the DialogFragment places the returned view itself.
     * All widget lookups happen here, once for each view creation, before onStart fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, group, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The title from the layout gets a version suffix through the pattern %s (v%s), so the
        // layout text stays the first part of the shown title.
        TextView titleText = (TextView) view.findViewById(R.id.dlg_titlebar_title_tv);
        titleText.setText(String.format("%s (v%s)", titleText.getText(), "2.7.3"));
        // Every id below must exist in R.layout.settings with the type it is cast to. A missing id
        // leaves the field null and fails later when the field is used, and a wrong type throws
        // ClassCastException right here.
        generalPanel = (ScrollView) view.findViewById(R.id.gensetting_general_ly);
        cameraPanel = (ScrollView) view.findViewById(R.id.gensetting_camera_ly);
        mcPanel = (ScrollView) view.findViewById(R.id.gensetting_mc_ly);
        voicePanel = (ScrollView) view.findViewById(R.id.gensetting_voice_ly);
        keysPanel = (ScrollView) view.findViewById(R.id.gensetting_keys_ly);
        generalTabButton = (TextView) view.findViewById(R.id.gensetting_general_btn);
        cameraTabButton = (TextView) view.findViewById(R.id.gensetting_camera_btn);
        mcTabButton = (TextView) view.findViewById(R.id.gensetting_mc_btn);
        voiceTabButton = (TextView) view.findViewById(R.id.gensetting_voice_btn);
        keysTabButton = (TextView) view.findViewById(R.id.gensetting_keys_btn);
        // Looked up once so that the update methods and editor handlers can set the hint without
        // touching resources each time.
        notApplicableText = getResources().getString(R.string.notapplicable);
        closeImage = (ImageView) view.findViewById(R.id.dlg_titlebar_close_img);
        paramUnitGroup = (RadioGroup) view.findViewById(R.id.gensetting_paramunit_rg);
        previewQualSpinner = (Spinner) view.findViewById(R.id.gensetting_previewqual_sp);
        camWhenBrokenSpinner = (Spinner) view.findViewById(R.id.gensetting_camwhenbroken_sp);
        decodingSpinner = (Spinner) view.findViewById(R.id.gensetting_decoding_sp);
        mapTypeSpinner = (Spinner) view.findViewById(R.id.gensetting_maptype_sp);
        autoRecordSwitch = (Switch) view.findViewById(R.id.gensetting_autorecord_switch);
        autoBoostSwitch = (Switch) view.findViewById(R.id.gensetting_autoboost_switch);
        showControlsSwitch = (Switch) view.findViewById(R.id.gensetting_showcontrols_switch);
        gridlineSpinner = (Spinner) view.findViewById(R.id.gensetting_gridline_sp);
        gimbalEnableControlsSwitch = (Switch) view.findViewById(R.id.gensetting_gimbal_enablecontrols_switch);
        dynamicHomePointSwitch = (Switch) view.findViewById(R.id.gensetting_dynamichomepoint_switch);
        flightLogsSwitch = (Switch) view.findViewById(R.id.gensetting_flightlogs_switch);
        autoGoHomeSwitch = (Switch) view.findViewById(R.id.gensetting_autogohome_switch);
        fpvModeSwitch = (Switch) view.findViewById(R.id.gensetting_fpvmode_switch);
        formatSdCardText = (TextView) view.findViewById(R.id.gensetting_format_sdcard_tv);
        resetCameraText = (TextView) view.findViewById(R.id.gensetting_reset_camera_setting_tv);
        resetAllText = (TextView) view.findViewById(R.id.gensetting_reset_all_settings_tv);
        helpText = (TextView) view.findViewById(R.id.gensetting_help_tv);
        findMyAircraftText = (TextView) view.findViewById(R.id.gensetting_findmyaircraft_tv);
        resetCameraDivider = (ImageView) view.findViewById(R.id.gensetting_reset_camera_setting_divider);
        // The two altitude fields bound here are also enabled and disabled by loadSettings and by
        // their editor handlers around requests to the aircraft.
        fsHeightEdit = (EditText) view.findViewById(R.id.flyc_fs_height);
        fsMaxAltEdit = (EditText) view.findViewById(R.id.flyc_fs_maxalt);
        calibrateText = (TextView) view.findViewById(R.id.gensetting_calibrate_tv);
        heightUnitText = (TextView) view.findViewById(R.id.flyc_height_unit_tv);
        fsHeightRangeText = (TextView) view.findViewById(R.id.flyc_fs_height_range);
        maxAltUnitText = (TextView) view.findViewById(R.id.flyc_maxalt_unit_tv);
        fsMaxAltRangeText = (TextView) view.findViewById(R.id.flyc_fs_maxalt_range);
        maxGsAltEdit = (EditText) view.findViewById(R.id.gensetting_maxgsalt_et);
        maxGsAltUnitText = (TextView) view.findViewById(R.id.gensetting_maxgsalt_unit_tv);
        maxGsAltRangeText = (TextView) view.findViewById(R.id.gensetting_maxgsalt_range);
        gssarUnitText = (TextView) view.findViewById(R.id.gensetting_gssar_unit_tv);
        gssarEdit = (EditText) view.findViewById(R.id.gensetting_gssar_et);
        languageSpinner = (Spinner) view.findViewById(R.id.gensetting_language_sp);
        batteryVoltageSwitch = (Switch) view.findViewById(R.id.gensetting_batvoltage_sw);
        gpsCoordsSwitch = (Switch) view.findViewById(R.id.gensetting_gpscoords_sw);
        gsAutoTakeoffDivider = (ImageView) view.findViewById(R.id.gensetting_gs_autotakeoff_divider);
        gsAutoTakeoffLayout = (RelativeLayout) view.findViewById(R.id.gensetting_gs_autotakeoff_ly);
        gsAutoTakeoffSwitch = (Switch) view.findViewById(R.id.gensetting_gs_autotakeoff_sw);
        mapAutoZoomSwitch = (Switch) view.findViewById(R.id.gensetting_mapautozoom_sw);
        minGsAltEdit = (EditText) view.findViewById(R.id.gensetting_mingsalt_et);
        minGsAltUnitText = (TextView) view.findViewById(R.id.gensetting_mingsalt_unit_tv);
        minGsAltRangeText = (TextView) view.findViewById(R.id.gensetting_mingsalt_range);
        autoBoostDivider = (ImageView) view.findViewById(R.id.gensetting_camera_autoboost_divider);
        autoBoostLayout = (RelativeLayout) view.findViewById(R.id.gensetting_camera_autoboost_ly);
        boostPowerDivider = (ImageView) view.findViewById(R.id.gensetting_camera_boostpower_divider);
        boostPowerLayout = (RelativeLayout) view.findViewById(R.id.gensetting_camera_boostpower_ly);
        camWhenBrokenDivider = (ImageView) view.findViewById(R.id.gensetting_camwhenbroken_divider);
        camWhenBrokenLayout = (LinearLayout) view.findViewById(R.id.gensetting_camwhenbroken_ly);
        decodingDivider = (ImageView) view.findViewById(R.id.gensetting_decoding_divider);
        decodingLayout = (LinearLayout) view.findViewById(R.id.gensetting_decoding_ly);
        mcAutoGoHomeDivider = (ImageView) view.findViewById(R.id.gensetting_mc_autogohome_divider);
        mcAutoGoHomeLayout = (RelativeLayout) view.findViewById(R.id.gensetting_mc_autogohome_ly);
        mcMaxAltDivider = (ImageView) view.findViewById(R.id.gensetting_mc_maxalt_divider);
        mcMaxAltLayout = (RelativeLayout) view.findViewById(R.id.gensetting_mc_maxalt_ly);
        hdAutoSyncDivider = (ImageView) view.findViewById(R.id.gensetting_hd_autosync_div);
        hdAutoSyncLayout = (RelativeLayout) view.findViewById(R.id.gensetting_hd_autosync_ly);
        hdAutoSyncSwitch = (Switch) view.findViewById(R.id.gensetting_hd_autosync_switch);
        hdTokenDivider = (ImageView) view.findViewById(R.id.gensetting_hd_token_div);
        hdTokenLayout = (RelativeLayout) view.findViewById(R.id.gensetting_hd_token_ly);
        hdTokenTestButton = (TextView) view.findViewById(R.id.gensetting_hd_token_test_btn);
        hdTokenEdit = (EditText) view.findViewById(R.id.gensetting_hd_token_et);
        hdManualSyncDivider = (ImageView) view.findViewById(R.id.gensetting_hd_manualsync_div);
        hdManualSyncText = (TextView) view.findViewById(R.id.gensetting_hd_manualsync_tv);
        logsFlightsLayout = (RelativeLayout) view.findViewById(R.id.gensetting_logsflights_ly);
        hdPhotoSyncDivider = (ImageView) view.findViewById(R.id.gensetting_hd_photosync_div);
        hdPhotoSyncLayout = (LinearLayout) view.findViewById(R.id.gensetting_hd_photosync_ly);
        hdPhotoSyncSpinner = (Spinner) view.findViewById(R.id.gensetting_hd_photosync_sp);
        mcTitleText = (TextView) view.findViewById(R.id.gensetting_mc_title_tv);
        takePhotoRecordingLayout = (LinearLayout) view.findViewById(R.id.gensetting_camera_takephotowhilerecordingP2_ly);
        takePhotoRecordingDivider = (ImageView) view.findViewById(R.id.gensetting_camera_takephotowhilerecordingP2_divider);
        takePhotoRecordingSpinner = (Spinner) view.findViewById(R.id.gensetting_camera_takephotowhilerecordingP2_sp);
        enableSpeechSwitch = (Switch) view.findViewById(R.id.gensetting_enablespeech_switch);
        altitudeFeedbackSwitch = (Switch) view.findViewById(R.id.gensetting_altitudefeedback_switch);
        distanceFeedbackSwitch = (Switch) view.findViewById(R.id.gensetting_distancefeedback_switch);
        speedFeedbackSwitch = (Switch) view.findViewById(R.id.gensetting_speedfeedback_switch);
        batteryFeedbackSwitch = (Switch) view.findViewById(R.id.gensetting_batteryfeedback_switch);
        voiceFreqEdit = (EditText) view.findViewById(R.id.gensetting_voicefreq_et);
        feedbackFreqEdit = (EditText) view.findViewById(R.id.gensetting_feedbackfreq_et);
        boostDbEdit = (EditText) view.findViewById(R.id.gensetting_camera_boostdb_et);
        locAccUnitText = (TextView) view.findViewById(R.id.gensetting_locacc_unit_tv);
        locAccEdit = (EditText) view.findViewById(R.id.gensetting_locacc_et);
        minYawEdit = (EditText) view.findViewById(R.id.gensetting_minyaw_et);
        rollSpeedEdit = (EditText) view.findViewById(R.id.gensetting_rollspeed_et);
        yawAccEdit = (EditText) view.findViewById(R.id.gensetting_yawacc_et);
        gimbalPitchSpeedDivEdit = (EditText) view.findViewById(R.id.gensetting_gimbpitchspeeddiv_et);
        pitchSpeedMultEdit = (EditText) view.findViewById(R.id.gensetting_pitchspeedmult_et);
        yawSpeedMultEdit = (EditText) view.findViewById(R.id.gensetting_yawspeedmult_et);
        taskFreqEdit = (EditText) view.findViewById(R.id.gensetting_taskfreq_et);
        warnBatteryEdit = (EditText) view.findViewById(R.id.gensetting_warn_battery_et);
        warnGpsEdit = (EditText) view.findViewById(R.id.gensetting_warn_gps_et);
        // Each mode has a C1 and a C2 spinner. loadSettings later gives both spinners of one mode
        // the same adapter.
        keyC1FpvSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1fpv_sp);
        keyC2FpvSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2fpv_sp);
        keyC1FocusSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1focus_sp);
        keyC2FocusSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2focus_sp);
        keyC1PanoSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1pano_sp);
        keyC2PanoSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2pano_sp);
        keyC1GsSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1gs_sp);
        keyC2GsSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2gs_sp);
        keyC1OrbitSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1orbit_sp);
        keyC2OrbitSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2orbit_sp);
        keyC1FollowSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1follow_sp);
        keyC2FollowSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2follow_sp);
        keyC1LongPressSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc1_longpress_sp);
        keyC2LongPressSpinner = (Spinner) view.findViewById(R.id.gensetting_keyc2_longpress_sp);
        imageChannelDivider = (ImageView) view.findViewById(R.id.gensetting_image_channel_divider);
        doubleOutputDivider = (ImageView) view.findViewById(R.id.gensetting_doubleoutput_divider);
        imageChannelLayout = (LinearLayout) view.findViewById(R.id.gensetting_image_channel_ly);
        doubleOutputLayout = (RelativeLayout) view.findViewById(R.id.gensetting_doubleoutput_ly);
        imageChannelSpinner = (Spinner) view.findViewById(R.id.gensetting_image_channel_sp);
        videoFormatSpinner = (Spinner) view.findViewById(R.id.gensetting_videoformat_sp);
        videoFormatLayout = (LinearLayout) view.findViewById(R.id.gensetting_camera_videoformat_ly);
        videoFormatDivider = (ImageView) view.findViewById(R.id.gensetting_camera_videoformat_divider);
        doubleOutputSwitch = (Switch) view.findViewById(R.id.gensetting_doubleoutput_sw);
    }

    @Override
    public void onStart() {
        // onStart runs on every start, not only the first. loadSettings therefore refreshes all
        // widgets from settings and repeats the aircraft queries each time the dialog comes back
        // to the foreground.
        super.onStart();
        // Filling before initListeners means the setChecked, setSelection and check calls of the
        // first start find no listeners, so they write nothing back to settings.
        loadSettings();
        // Listeners are attached after the fill. On a later start the listeners set by the earlier
        // start are still in place, so that fill passes through them.
        initListeners();
    }

    // Tabs: 0 general, 1 camera, 2 main controller, 3 voice, 4 keys
    private void selectTab(int tab) {
        // fullScroll(View.FOCUS_UP) puts each panel back at its top.
        generalPanel.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        // Each panel is VISIBLE only when its index equals tab and GONE otherwise. An index
        // outside 0 to 4 therefore hides all five panels and selects no header.
        generalPanel.fullScroll(View.FOCUS_UP);
        generalTabButton.setSelected(tab == 0);
        cameraPanel.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        cameraPanel.fullScroll(View.FOCUS_UP);
        cameraTabButton.setSelected(tab == 1);
        mcPanel.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        mcPanel.fullScroll(View.FOCUS_UP);
        mcTabButton.setSelected(tab == 2);
        voicePanel.setVisibility(tab == 3 ? View.VISIBLE : View.GONE);
        voicePanel.fullScroll(View.FOCUS_UP);
        voiceTabButton.setSelected(tab == 3);
        keysPanel.setVisibility(tab == 4 ? View.VISIBLE : View.GONE);
        keysPanel.fullScroll(View.FOCUS_UP);
        keysTabButton.setSelected(tab == 4);
    }

    private void initListeners() {
        // Header clicks only switch panels and never write a setting, so switching tabs cannot
        // change any stored value.
        generalTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        cameraTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        mcTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        voiceTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(3);
            }
        });
        keysTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(4);
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the overridden dismiss further down, which notifies the listener, removes
                // the dialog and pops the back stack.
                dismiss();
            }
        });
        mapAutoZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored immediately, like the other switches. There is no save button, so every
                // toggle is kept as soon as it happens.
                VisionPlusActivity.settings.setMapZoom(isChecked);
            }
        });
        // A unit change stores the unit first and then redraws every field that shows a length,
        // because each update method reads settings.unit to pick its label and to convert metres
        // to feet.
        paramUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.gensetting_paramunit_imperial_rb:
                        VisionPlusActivity.settings.setUnit(2);
                        break;
                    case R.id.gensetting_paramunit_metric_rb:
                        VisionPlusActivity.settings.setUnit(1);
                        break;
                    // Any other id leaves the stored unit unchanged, but the length fields below
                    // are still redrawn.
                    default:
                        break;
                }
                // Length fields hold their number in the display unit. Without this redraw, a
                // metre value would stay on screen under a feet label and would be read back as
                // feet on the next done action.
                updateMaxAltitude();
                updateGoHomeAltitude();
                updateMaxGsAltitude();
                updateMinGsAltitude();
                updateLocationAccuracy();
                updateGsSafeReturnAltitude();
            }
        });
        previewQualSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored in the field that matches the list now on the spinner:
                // streamTypeP3 for INSPIRE and streamType otherwise. This mirrors the choice in
                // updatePreviewQuality, so the two must change together.
                if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                    VisionPlusActivity.settings.setStreamTypeP3(position);
                } else {
                    VisionPlusActivity.settings.setStreamType(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        camWhenBrokenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position goes straight to setCamBroken, so the order of camera_whenbroken_array
                // defines the stored numbers.
                VisionPlusActivity.settings.setCamBroken(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        videoFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position goes straight to setVideoFormat. For INSPIRE, loadSettings also moves
                // this spinner to the format read from the camera, and that move passes through
                // this setter.
                VisionPlusActivity.settings.setVideoFormat(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        decodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The tag holds the decoding position that is in force. A selection equal to it,
                // such as the one a Spinner reports after its first layout, does nothing, so only
                // a real change opens the restart dialog.
                if (((Integer) decodingSpinner.getTag()).intValue() != position) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel assumes two decoding options. Picking 1 and cancelling
                            // reverts to 0, while picking 0 or any other position reverts to 1.
                            // Both tag and selection are restored, so the reported revert matches
                            // the tag and does not reopen the dialog.
                            int previous = 1;
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelled: switch back to the other decoding option
                                    if (position == 1) {
                                        previous = 0;
                                    }
                                    decodingSpinner.setTag(previous);
                                    decodingSpinner.setSelection(previous, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK stores the new mode and restarts at once. The tag is not
                                    // updated because the process ends inside changeDecoding.
                                    changeDecoding(position);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // AlertDialog.THEME_HOLO_DARK is used for all dialogs built here.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                    builder.setTitle(R.string.restart_required)
                            .setMessage(R.string.restart_required_decoding)
                            .setPositiveButton(R.string.btn_dlg_ok, listener)
                            .setNegativeButton(R.string.btn_dlg_cancel, listener);
                    // With cancel and outside touches turned off, one of the two buttons always
                    // runs, so the spinner is never left on a choice that was neither confirmed
                    // nor reverted.
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    // The message view is looked up after the dialog has been shown, since an
                    // AlertDialog builds its views when it is first shown. LinkMovementMethod
                    // makes any links in the message text clickable.
                    Tools.showImmersiveDialog(dialog, getActivity().getWindow());
                    ((TextView) dialog.findViewById(android.R.id.message))
                            .setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes the spinner position to setMapType as it stands.
                VisionPlusActivity.settings.setMapType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Same guard as decoding. The tag holds the index of the running locale, so only a
                // selection that differs from it opens the restart dialog.
                if (((Integer) languageSpinner.getTag()).intValue() != position) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Cancel re-reads the running locale instead of a saved
                                    // previous choice. If no supported entry matches even after
                                    // the fallbacks, the index is -1 and the spinner stays on the
                                    // refused choice.
                                    int current = getCurrentLocaleIndex();
                                    if (current != -1) {
                                        languageSpinner.setTag(current);
                                        languageSpinner.setSelection(current, false);
                                    }
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Positions index SupportedLocales.locales, the same
                                    // list the LocaleAdapter shows, so both rely on one order.
                                    changeLanguage(position);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // Built the same way as the decoding dialog, with cancel and outside touches
                    // turned off so that one of the two buttons must answer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                    builder.setTitle(R.string.restart_required)
                            .setMessage(R.string.restart_required_language)
                            .setPositiveButton(R.string.btn_dlg_ok, listener)
                            .setNegativeButton(R.string.btn_dlg_cancel, listener);
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    Tools.showImmersiveDialog(dialog, getActivity().getWindow());
                    ((TextView) dialog.findViewById(android.R.id.message))
                            .setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1PanoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Key spinners store their raw position. C1 and C2 of one mode share an adapter
                // but go to separate settings fields, so each button keeps its own choice.
                VisionPlusActivity.settings.setKeyC1Pano(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2PanoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Pano(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1FocusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC1Focus(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2FocusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Focus(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1FpvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC1Fpv(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2FpvSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Fpv(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1GsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC1Gs(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2GsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Gs(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1OrbitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC1Orbit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2OrbitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Orbit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1FollowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC1Follow(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2FollowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Follow(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC1LongPressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The long-press pair uses longPressKeysAdapter, built straight from custom_keys
                // with no disabled list, and stores into the Lp2 fields.
                VisionPlusActivity.settings.setKeyC1Lp2(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        keyC2LongPressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VisionPlusActivity.settings.setKeyC2Lp2(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        imageChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 31 are the channel numbers and 32 is the automatic entry,
                // matching how loadSettings builds the list. The false passed here differs from
                // the true passed when the value is read back from the transmitter in
                // loadSettings.
                VisionPlusActivity.settings.setImgChan(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        gridlineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position goes straight to setGridLine, in the order of gridlines_arr.
                VisionPlusActivity.settings.setGridLine(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        hdPhotoSyncSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position goes straight to setHdPhotoSync, in the order of hd_photosync_options.
                VisionPlusActivity.settings.setHdPhotoSync(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The switches below write on every toggle, including setChecked calls from code once the
        // listeners are attached, such as the aircraft callbacks in loadSettings or the
        // confirmation after a token test.
        autoRecordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setAutoRecord(isChecked);
            }
        });
        autoBoostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setAutoBoost(isChecked);
            }
        });
        autoGoHomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // loadSettings also sets this switch from the smart battery flag read from the
                // aircraft. Once this listener exists, that read passes through setAutoGoHome as
                // well.
                VisionPlusActivity.settings.setAutoGoHome(isChecked);
            }
        });
        fpvModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setFpvMode(isChecked);
            }
        });
        showControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setCameraControls(isChecked);
            }
        });
        gimbalEnableControlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setGimbalGesture(isChecked);
            }
        });
        dynamicHomePointSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setDynHp(isChecked);
            }
        });
        flightLogsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The token-test confirmation turns this switch on together with automatic sync,
                // and this listener then stores the change.
                VisionPlusActivity.settings.setFlightLogs(isChecked);
            }
        });
        gsAutoTakeoffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setGsAutoTakeoff(isChecked);
            }
        });
        doubleOutputSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes false as the second argument. loadSettings passes true when it stores the
                // state read back from the transmitter.
                VisionPlusActivity.settings.setDblOutput(isChecked, false);
            }
        });
        formatSdCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VisionPlusActivity) getActivity()).formatSdCard();
            }
        });
        findMyAircraftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a separate activity on top. The dialog stays as it is underneath and is
                // not dismissed.
                Intent intent = new Intent(getActivity(), FindMyAircraftActivity.class);
                startActivity(intent);
            }
        });
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });
        resetAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button acts. Cancel falls through to default and changes
                // nothing.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                resetAllSettings();
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(R.string.restart_required)
                        .setMessage(R.string.restart_required_resetall)
                        .setPositiveButton(R.string.btn_dlg_ok, listener)
                        .setNegativeButton(R.string.btn_dlg_cancel, listener);
                AlertDialog dialog = builder.create();
                // Unlike the decoding and language dialogs, this one keeps the platform defaults,
                // so back or an outside touch closes it with nothing done.
                Tools.showImmersiveDialog(dialog, getActivity().getWindow());
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        resetCameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VisionPlusActivity) getActivity()).resetCameraSettings();
            }
        });
        maxGsAltEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Every edit field below tests for EditorInfo.IME_ACTION_DONE. Other actions, and
                // rejected values, return false so the default
                // handling runs and the keyboard stays up.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Text that does not parse leaves value at 0, below the 50 m floor, so it is
                    // refused. In feet, 500 is divided to about 152.4 m and accepted, while 100 is
                    // divided to about 30.5 m and refused.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    // Unit 2 is the imperial choice, so the entry is in feet. Dividing by 3.2808,
                    // the feet in one metre, turns it into the metres that settings stores.
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808F;
                    }
                    // The bounds are in metres, the unit the setter receives, and the same 50 to
                    // 2000 check applies to every aircraft type.
                    if (value >= 50.0F && value <= 2000.0F) {
                        VisionPlusActivity.settings.setGsMaxAlt(value);
                        hideKeyboard();
                        // Returning true marks the action as handled, so the editor does nothing
                        // more with it.
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    // Refilling from settings replaces the refused text with the last accepted
                    // value, shown in the current unit.
                    updateMaxGsAltitude();
                }
                return false;
            }
        });
        minGsAltEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An unparsable entry leaves value at 0, which lies inside -200 to 5 m, so it
                    // is stored as 0. In feet, -300 becomes about -91.4 m and is kept, while 20
                    // becomes about 6.1 m, above the 5 m ceiling, and is refused.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808F;
                    }
                    if (value >= -200.0F && value <= 5.0F) {
                        VisionPlusActivity.settings.setGsMinAlt(value);
                        hideKeyboard();
                        return true;
                    }
                    // The refusal message names the unit in use, unlike the generic
                    // setting_invalid_value used by most fields.
                    if (VisionPlusActivity.settings.unit == 2) {
                        ((VisionPlusActivity) getActivity())
                                .showMessage(R.string.min_waypoint_altitude_invalid_feet, 0, -1);
                    } else {
                        ((VisionPlusActivity) getActivity())
                                .showMessage(R.string.min_waypoint_altitude_invalid, 0, -1);
                    }
                    updateMinGsAltitude();
                }
                return false;
            }
        });
        gssarEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 0 to 10000 m, so text that does not parse counts as 0 and is
                    // kept. In feet, 1000 becomes about 304.8 m.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808F;
                    }
                    if (value >= 0.0F && value <= 10000.0F) {
                        VisionPlusActivity.settings.setGsSafeArea(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    updateGsSafeReturnAltitude();
                }
                return false;
            }
        });
        fsHeightEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Works in double, with 3.2808001041412354 being the float 3.2808F widened to
                    // double, so feet convert the same way here as in the float fields. In feet,
                    // 100 gives 30.48 m and is accepted, while 60 gives about 18.3 m and is
                    // refused.
                    double value = 0.0;
                    try {
                        value = Double.parseDouble(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808001041412354;
                    }
                    if (value >= 20.0 && value <= 500.0) {
                        // The field is disabled while the aircraft is asked to apply the value, so
                        // no second request can start before the result. The callback enables it
                        // again.
                        fsHeightEdit.setEnabled(false);
                        VisionPlusActivity.settings.setGoHomeAltitude(value, new AppSettings.GoHomeAltitudeCallback() {
                            @Override
                            public void onResult(final boolean success) {
                                // The callback can arrive after the dialog has closed. isAdded
                                // keeps it from touching views or getActivity, which would then be
                                // null, and runOnUiThread moves the view work onto the UI thread.
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fsHeightEdit.setEnabled(true);
                                            if (!success) {
                                                // On failure the field is redrawn from
                                                // settings.gohomeAltitude, replacing the refused
                                                // number, and a message explains that the aircraft
                                                // did not take it.
                                                updateGoHomeAltitude();
                                                ((VisionPlusActivity) getActivity())
                                                        .showMessage(R.string.gohome_altitude_set_fail, 0, -1);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        // The keyboard is hidden and true returned at once, before the aircraft
                        // replies. The result arrives later through the callback.
                        hideKeyboard();
                        return true;
                    }
                    if (VisionPlusActivity.settings.unit == 2) {
                        ((VisionPlusActivity) getActivity())
                                .showMessage(R.string.gohome_altitude_invalid_feet, 0, -1);
                    } else {
                        ((VisionPlusActivity) getActivity())
                                .showMessage(R.string.gohome_altitude_invalid, 0, -1);
                    }
                    updateGoHomeAltitude();
                }
                // Runs for any action and any outcome. While the altitude is still unknown, that
                // is negative, the field is kept blank with the hint even if the user typed into
                // it.
                if (VisionPlusActivity.settings.gohomeAltitude < 0.0) {
                    fsHeightEdit.setHint(notApplicableText);
                    fsHeightEdit.setText("");
                }
                return false;
            }
        });
        fsMaxAltEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Same 20 to 500 m window and feet conversion as the go-home field. The result
                    // comes back through MaxAltitudeCallback, which enables the field again and,
                    // on failure, redraws it from flyLimitHeight.
                    double value = 0.0;
                    try {
                        value = Double.parseDouble(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808001041412354;
                    }
                    if (value >= 20.0 && value <= 500.0) {
                        fsMaxAltEdit.setEnabled(false);
                        VisionPlusActivity.settings.setMaxAltitude(value, new AppSettings.MaxAltitudeCallback() {
                            @Override
                            public void onResult(final boolean success) {
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fsMaxAltEdit.setEnabled(true);
                                            if (!success) {
                                                updateMaxAltitude();
                                                ((VisionPlusActivity) getActivity())
                                                        .showMessage(R.string.max_altitude_set_fail, 0, -1);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    updateMaxAltitude();
                }
                // As with go-home, a negative flyLimitHeight means the limit is not known yet, so
                // any typed text is cleared and the hint is shown.
                if (VisionPlusActivity.settings.flyLimitHeight < 0.0) {
                    fsMaxAltEdit.setHint(notApplicableText);
                    fsMaxAltEdit.setText("");
                }
                return false;
            }
        });
        calibrateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only yes starts calibration. It runs in a CompassCalibrationTask so that the SDK
                // call is made off the UI thread.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // execute receives a Void[] array directly, which the raw
                                // AsyncTask hands on unchanged as params, so the cast in
                                // doInBackground holds.
                                new CompassCalibrationTask().execute(new Void[0]);
                                break;
                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                builder.setMessage(R.string.compass_calib_confirm)
                        .setPositiveButton(R.string.btn_dlg_yes, listener)
                        .setNegativeButton(R.string.btn_dlg_cancel, listener);
                // Left cancelable, so back or an outside touch dismisses it without calibrating.
                Tools.showImmersiveDialog(builder.create(), getActivity().getWindow());
            }
        });
        enableSpeechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Voice switches from here on follow the same pattern: isChecked is forwarded at
                // once to one settings setter.
                VisionPlusActivity.settings.setVoiceEnable(isChecked);
            }
        });
        altitudeFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setAltitudeFeedback(isChecked);
            }
        });
        distanceFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setDistFeedback(isChecked);
            }
        });
        speedFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setSpeedFeedback(isChecked);
            }
        });
        batteryFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setBatteryFeedback(isChecked);
            }
        });
        batteryVoltageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setBatteryVoltage(isChecked);
            }
        });
        gpsCoordsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setShowGps(isChecked);
            }
        });
        feedbackFreqEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Parsed as a float so that 20.5 passes the 15 to 300 check, then truncated to
                    // int, so 20.5 is stored as 20. Unparsable text counts as 0 and is refused. No
                    // unit conversion applies to frequencies.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 15.0F && value <= 300.0F) {
                        VisionPlusActivity.settings.setVoiceFeedbackFreq((int) value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    // Refilled with the stored int, which can differ from what was typed before
                    // the refused entry.
                    feedbackFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.voiceFeedbackFreq));
                }
                return false;
            }
        });
        voiceFreqEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 10 to 300 with the same truncation: 9.9 is refused and 10.9 is
                    // stored as 10.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 10.0F && value <= 300.0F) {
                        VisionPlusActivity.settings.setVoiceFreq((int) value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    voiceFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.voiceFreq));
                }
                return false;
            }
        });
        boostDbEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int value = 0;
                    try {
                        // Integer.parseInt rejects decimals, so 5.5 fails to parse, becomes 0 and
                        // is refused. Whole numbers from 3 to 20 are accepted.
                        value = Integer.parseInt(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 3 && value <= 20) {
                        VisionPlusActivity.settings.setBoostDb(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    boostDbEdit.setText(String.valueOf(VisionPlusActivity.settings.boostDb));
                }
                return false;
            }
        });
        locAccEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 0 to 200 m after the feet conversion. 656 ft is about 199.95 m
                    // and is accepted, while 660 ft is about 201.2 m and is refused. Unparsable
                    // text counts as 0 and is kept.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (VisionPlusActivity.settings.unit == 2) {
                        value /= 3.2808F;
                    }
                    if (value >= 0.0F && value <= 200.0F) {
                        VisionPlusActivity.settings.setFollowLocAcc(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    updateLocationAccuracy();
                }
                return false;
            }
        });
        yawAccEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Accepts 0 to 50 and stores the float as typed, but the refill and
                    // loadSettings show it cast to int, so a stored 12.7 is displayed as 12.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 0.0F && value <= 50.0F) {
                        VisionPlusActivity.settings.setFollowYawAcc(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    yawAccEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followYawAcc));
                }
                return false;
            }
        });
        minYawEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 0 to 500, stored as a float and displayed truncated to int,
                    // like the yaw acceleration field.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 0.0F && value <= 500.0F) {
                        VisionPlusActivity.settings.setPoiMinYaw(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    minYawEdit.setText(String.valueOf((int) VisionPlusActivity.settings.poiMinYaw));
                }
                return false;
            }
        });
        rollSpeedEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 0 to 1000, stored as a float and displayed truncated to int.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 0.0F && value <= 1000.0F) {
                        VisionPlusActivity.settings.setFollowRollSpeed(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    rollSpeedEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followRollSpeed));
                }
                return false;
            }
        });
        gimbalPitchSpeedDivEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The lower bound is 1, so unparsable text, which counts as 0, is refused.
                    // Values up to 10 are stored as floats.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 1.0F && value <= 10.0F) {
                        VisionPlusActivity.settings.setFollowGimbalPitchSpeedDiv(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    gimbalPitchSpeedDivEdit.setText(
                            String.valueOf((int) VisionPlusActivity.settings.followGimbalPitchSpeedDiv));
                }
                return false;
            }
        });
        pitchSpeedMultEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 10 to 500. The stored float is shown truncated, so 12.9 is
                    // displayed as 12 after a reload.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 10.0F && value <= 500.0F) {
                        VisionPlusActivity.settings.setFollowPitchSpeedMult(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    pitchSpeedMultEdit.setText(
                            String.valueOf((int) VisionPlusActivity.settings.followPitchSpeedMult));
                }
                return false;
            }
        });
        yawSpeedMultEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 1 to 50 and the value is stored in the V3 field, which the
                    // refill and loadSettings also read.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 1.0F && value <= 50.0F) {
                        VisionPlusActivity.settings.setFollowYawSpeedMultV3(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    yawSpeedMultEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followYawSpeedMultV3));
                }
                return false;
            }
        });
        takePhotoRecordingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position goes straight to setP2TakePhotoWhileRecord. The row is shown only for
                // VISION and GOPRO.
                VisionPlusActivity.settings.setP2TakePhotoWhileRecord(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        taskFreqEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The window is 25 to 2000, truncated to int: 24.9 is refused and 25.9 is
                    // stored as 25.
                    float value = 0.0F;
                    try {
                        value = Float.parseFloat(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 25.0F && value <= 2000.0F) {
                        VisionPlusActivity.settings.setFollowTaskFreq((int) value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    taskFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.followTaskFreq));
                }
                return false;
            }
        });
        warnBatteryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Whole numbers from 1 to 100 are accepted. Unparsable or decimal text becomes
                    // 0 and is refused.
                    int value = 0;
                    try {
                        value = Integer.parseInt(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 1 && value <= 100) {
                        VisionPlusActivity.settings.setBatteryWarningThreshold(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    warnBatteryEdit.setText(String.valueOf(VisionPlusActivity.settings.batteryWarningThreshold));
                }
                return false;
            }
        });
        warnGpsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Whole numbers from 1 to 40 are accepted, parsed the same way as the battery
                    // threshold.
                    int value = 0;
                    try {
                        value = Integer.parseInt(view.getText().toString());
                    } catch (NumberFormatException e) {}
                    if (value >= 1 && value <= 40) {
                        VisionPlusActivity.settings.setGpsWarningThreshold(value);
                        hideKeyboard();
                        return true;
                    }
                    ((VisionPlusActivity) getActivity()).showMessage(R.string.setting_invalid_value, 0, -1);
                    warnGpsEdit.setText(String.valueOf(VisionPlusActivity.settings.gpsWarningThreshold));
                }
                return false;
            }
        });
        hdTokenEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // No validation is done. The text is stored as typed, including an empty
                    // string, and the watcher below has already stored every keystroke, so done
                    // mostly hides the keyboard.
                    VisionPlusActivity.settings.setHealthyDronesHash(view.getText().toString());
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Stores the field on every edit, so the value is kept even if the user leaves without
        // pressing done.
        hdTokenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    VisionPlusActivity.settings.setHealthyDronesHash(s.toString());
                }
            }
        });
        hdManualSyncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled and relabelled before posting, so a second tap cannot post another
                // ManualSyncEvent while one is pending. Only the result callback or the next
                // loadSettings enables it again.
                hdManualSyncText.setEnabled(false);
                hdManualSyncText.setText(R.string.hd_manualsync_syncing_ellipsis);
                // Posted on the default EventBus. Whoever handles ManualSyncEvent runs the sync
                // and calls back with a result code and a detail string. The leading false is
                // passed as it stands.
                EventBus.getDefault().post(new VisionPlusActivity.ManualSyncEvent(false,
                        new VisionPlusActivity.ManualSyncEvent.Callback() {
                    @Override
                    public void onResult(final int result, String detail) {
                        // parts stays null for every code except 0, where detail is split on
                        // underscores and the first piece goes into the success message. For
                        // example, a detail of 12_3 gives parts [12, 3].
                        String[] parts = null;
                        if (isAdded()) {
                            String text;
                            // Codes -1, 1, 2, 3 and 4 pick fixed messages, 5 and 6 put detail into
                            // the message, and any other code leaves text null.
                            switch (result) {
                                case -1:
                                    text = getActivity().getString(R.string.hd_manualsync_notconnected);
                                    break;
                                case 0:
                                    parts = detail.split("_");
                                    text = getActivity().getString(R.string.hd_manualsync_success_fmt, parts[0]);
                                    break;
                                case 1:
                                    text = getActivity().getString(R.string.hd_manualsync_failed);
                                    break;
                                case 2:
                                    text = getActivity().getString(R.string.hd_manualsync_servererror);
                                    break;
                                case 3:
                                    text = getActivity().getString(R.string.hd_manualsync_empty);
                                    break;
                                case 4:
                                    text = getActivity().getString(R.string.hd_manualsync_nologs);
                                    break;
                                case 5:
                                    text = getActivity().getString(R.string.hd_manualsync_failed_fmt, detail);
                                    break;
                                case 6:
                                    text = getActivity().getString(R.string.hd_manualsync_loginprogress, detail);
                                    break;
                                default:
                                    text = null;
                                    break;
                            }
                            // Copied into final locals so that the Runnable can capture them.
                            final String[] resultParts = parts;
                            final String message = text;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // isAdded is checked again on the UI thread because the
                                    // fragment can be detached between posting the Runnable and
                                    // running it.
                                    if (isAdded()) {
                                        // Keep the button disabled while a successful sync still has work pending
                                        if (result != 0 || resultParts.length <= 1 || resultParts[1].equals("0")) {
                                            hdManualSyncText.setText(R.string.hd_sync_button);
                                            hdManualSyncText.setEnabled(true);
                                        }
                                        ((VisionPlusActivity) getActivity()).showMessageText(message, 0, -1);
                                    }
                                }
                            });
                        }
                    }
                }));
            }
        });
        hdAutoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Also turned on by the token-test confirmation through setChecked, which reaches
                // this listener.
                VisionPlusActivity.settings.setHdAutoSync(isChecked);
            }
        });
        hdTokenTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A static flag in HdTokenManager stops a second test while one is running. It is
                // cleared in the callback whether or not the fragment is still attached.
                if (!HdTokenManager.tokenTestRunning) {
                    // The flag is set before posting, so any tap while the test runs finds it true
                    // and does nothing.
                    HdTokenManager.tokenTestRunning = true;
                    hdTokenTestButton.setText(R.string.hd_token_testing_ellipsis);
                    EventBus.getDefault().post(new VisionPlusActivity.TokenTestEvent(
                            new VisionPlusActivity.TokenTestEvent.Callback() {
                        @Override
                        public void onResult(final int result) {
                            // Codes -1 to 3 pick a message. Any other code leaves messageRes at 0,
                            // so nothing is shown and the label stays on the testing text until
                            // loadSettings resets it on the next start.
                            int messageRes = 0;
                            // Cleared before anything else, even when the fragment is gone, so
                            // that the next test can start.
                            HdTokenManager.tokenTestRunning = false;
                            switch (result) {
                                case -1:
                                    messageRes = R.string.hd_token_notconnected;
                                    break;
                                case 0:
                                    messageRes = R.string.hd_token_valid;
                                    break;
                                case 1:
                                    messageRes = R.string.hd_token_invalid;
                                    break;
                                case 2:
                                    messageRes = R.string.hd_token_servererror;
                                    break;
                                case 3:
                                    messageRes = R.string.hd_token_empty;
                                    break;
                                default:
                                    break;
                            }
                            // With the fragment detached, or for an unknown code, no UI work is
                            // queued. The flag is still cleared above.
                            if (isAdded() && messageRes != 0) {
                                final int message = messageRes;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            hdTokenTestButton.setText(R.string.test);
                                            // A valid token offers to turn on automatic sync
                                            if (result == 0 && !VisionPlusActivity.settings.hdAutoSync) {
                                                // OK checks both switches, and their listeners then
                                                // store flightLogs and hdAutoSync, so automatic sync
                                                // is turned on together with flight logs. In this
                                                // branch the valid-token message is not shown. The
                                                // trailing true is passed to Tools.showConfirmDialog
                                                // as it stands.
                                                Tools.showConfirmDialog(getActivity(),
                                                        R.string.hd_sync_auto,
                                                        R.string.hd_sync_auto_desc,
                                                        R.string.btn_dlg_ok,
                                                        R.string.btn_dlg_cancel,
                                                        new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        flightLogsSwitch.setChecked(true);
                                                        hdAutoSyncSwitch.setChecked(true);
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {}
                                                }, true);
                                            } else {
                                                ((VisionPlusActivity) getActivity()).showMessage(message, 0, -1);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }));
                }
            }
        });
    }

    /**
     * Every step must run before restartApp, which ends the process. commitSettings is called
     * first, then each reset whose static restoreAfterReset flag in VisionPlusActivity is set.
     */
    private void resetAllSettings() {
        VisionPlusActivity.settings.commitSettings();
        if (VisionPlusActivity.restoreAfterResetPrimary) {
            VisionPlusActivity.settings.resetPoiB();
        }
        if (VisionPlusActivity.restoreAfterResetSecondary) {
            VisionPlusActivity.settings.resetFocusB();
        }
        if (VisionPlusActivity.restoreAfterResetTertiary) {
            VisionPlusActivity.settings.resetVrB();
        }
        // Nothing after this runs, so any new step has to go above it.
        restartApp();
    }

    private void changeLanguage(int position) {
        // position must be a valid index into SupportedLocales.locales. The language and country
        // of that Locale are stored, and then the app is relaunched.
        VisionPlusActivity.settings.setLocale(SupportedLocales.locales.get(position).getLanguage(),
                SupportedLocales.locales.get(position).getCountry());
        restartApp();
    }

    private void changeDecoding(int position) {
        // Stores the position the user confirmed, then relaunches so the new mode is picked up at
        // startup.
        VisionPlusActivity.settings.setDecodingMode(position);
        restartApp();
    }

    // Schedules the app to relaunch shortly and kills the current process
    private void restartApp() {
        // With PendingIntent.FLAG_CANCEL_CURRENT an earlier pending relaunch with the
        // same request code is replaced by this one.
        Intent intent = new Intent(getActivity(), DJIAoaActivity.class);
        // The relaunch targets DJIAoaActivity with a fixed request code as a one-shot alarm.
        // getActivity must be non-null here, so this may only run while the fragment is attached,
        // as it is when called from the dialog buttons.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 896745, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pendingIntent);
        // The alarm (AlarmManager.RTC, 100 ms ahead on the wall clock) must be set before
        // this line, since nothing after killProcess runs. Whatever the setters must store has to
        // be done before restartApp is called.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Does nothing when the fragment is detached. The flag is InputMethodManager.HIDE_NOT_ALWAYS,
     * and a null window token is passed when nothing has focus.
     */
    private void hideKeyboard() {
        // Only the focused view's window is asked to hide the keyboard. With HIDE_NOT_ALWAYS the
        // platform may keep it open if the user opened it explicitly.
        InputMethodManager inputManager;
        if (getActivity() != null) {
            inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        } else {
            inputManager = null;
        }
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ? null
                    : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * gsMaxAlt is stored in metres. In feet it is multiplied by 3.2808 and rounded, so 120 m shows
     * as 394 ft. The range hint depends on the aircraft type, with a lower upper bound for
     * INSPIRE.
     */
    private void updateMaxGsAltitude() {
        if (VisionPlusActivity.settings.unit == 2) {
            maxGsAltUnitText.setText(R.string.feet_short);
            maxGsAltEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gsMaxAlt * 3.2808F)));
            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                maxGsAltRangeText.setText(String.format("(%d~%dft)", 165, 1640));
            } else {
                maxGsAltRangeText.setText(String.format("(%d~%dft)", 165, 6561));
            }
        } else {
            maxGsAltUnitText.setText(R.string.meters_short);
            maxGsAltEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gsMaxAlt)));
            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                maxGsAltRangeText.setText(String.format("(%d~%dm)", 50, 500));
            } else {
                maxGsAltRangeText.setText(String.format("(%d~%dm)", 50, 2000));
            }
        }
    }

    /**
     * In feet the converted value is clamped to -656 to 16 before rounding: a stored 5 m gives
     * 16.4, clamped to 16, and -200 m gives -656.16, clamped to -656. Metres are shown rounded,
     * with no clamp.
     */
    private void updateMinGsAltitude() {
        if (VisionPlusActivity.settings.unit == 2) {
            minGsAltUnitText.setText(R.string.feet_short);
            minGsAltRangeText.setText(R.string.min_waypoint_altitude_range_feet);
            minGsAltEdit.setText(String.valueOf(Math.round(Math.max(
                    Math.min(16.0F, VisionPlusActivity.settings.gsMinAlt * 3.2808F), -656.0F))));
        } else {
            minGsAltUnitText.setText(R.string.meters_short);
            minGsAltRangeText.setText(R.string.min_waypoint_altitude_range);
            minGsAltEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gsMinAlt)));
        }
    }

    /**
     * Stored in metres and shown rounded. In feet, 300 m shows as 984.
     */
    private void updateGsSafeReturnAltitude() {
        if (VisionPlusActivity.settings.unit == 2) {
            gssarUnitText.setText(R.string.feet_short);
            gssarEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gsSafeArea * 3.2808F)));
        } else {
            gssarUnitText.setText(R.string.meters_short);
            gssarEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gsSafeArea)));
        }
    }

    /**
     * Stored in metres. In feet, 10 m shows as 33 after rounding 32.808.
     */
    private void updateLocationAccuracy() {
        if (VisionPlusActivity.settings.unit == 2) {
            locAccUnitText.setText(R.string.feet_short);
            locAccEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.followLocAcc * 3.2808F)));
        } else {
            locAccUnitText.setText(R.string.meters_short);
            locAccEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.followLocAcc)));
        }
    }

    /**
     * Sets the label first, then the value. The double factor equals the widened float one, so 30
     * m shows as 98 ft.
     */
    private void updateGoHomeAltitude() {
        if (VisionPlusActivity.settings.unit == 2) {
            heightUnitText.setText(R.string.feet_short);
            fsHeightRangeText.setText(R.string.gohome_altitude_range_feet);
        } else {
            heightUnitText.setText(R.string.meters_short);
            fsHeightRangeText.setText(R.string.gohome_altitude_range);
        }
        // A negative value means the altitude has not been read from the aircraft
        if (VisionPlusActivity.settings.gohomeAltitude < 0.0) {
            fsHeightEdit.setHint(notApplicableText);
            fsHeightEdit.setText("");
        } else {
            if (VisionPlusActivity.settings.unit == 2) {
                fsHeightEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gohomeAltitude * 3.2808001041412354)));
            } else {
                fsHeightEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.gohomeAltitude)));
            }
            // The hint is cleared so that a not-applicable hint left from an earlier draw does not
            // remain once a real value is known.
            fsHeightEdit.setHint("");
        }
    }

    /**
     * Same structure as updateGoHomeAltitude, applied to flyLimitHeight and reusing the go-home
     * range strings. In feet, 500 m shows as 1640.
     */
    private void updateMaxAltitude() {
        if (VisionPlusActivity.settings.unit == 2) {
            maxAltUnitText.setText(R.string.feet_short);
            fsMaxAltRangeText.setText(R.string.gohome_altitude_range_feet);
        } else {
            maxAltUnitText.setText(R.string.meters_short);
            fsMaxAltRangeText.setText(R.string.gohome_altitude_range);
        }
        if (VisionPlusActivity.settings.flyLimitHeight < 0.0) {
            fsMaxAltEdit.setHint(notApplicableText);
            fsMaxAltEdit.setText("");
        } else {
            if (VisionPlusActivity.settings.unit == 2) {
                fsMaxAltEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.flyLimitHeight * 3.2808001041412354)));
            } else {
                fsMaxAltEdit.setText(String.valueOf(Math.round(VisionPlusActivity.settings.flyLimitHeight)));
            }
            fsMaxAltEdit.setHint("");
        }
    }

    /**
     * Order matters here. The preview quality adapters are built before updateAircraftViews uses
     * them, and the aircraft queries run last, once every widget holds its stored value, so their
     * callbacks overwrite only the fields they read.
     */
    private void loadSettings() {
        // Every load goes back to the general tab, scrolled to the top.
        selectTab(0);
        // A stored unit other than 1 or 2 leaves the radio group as it was.
        switch (VisionPlusActivity.settings.unit) {
            case 1:
                paramUnitGroup.check(R.id.gensetting_paramunit_metric_rb);
                break;
            case 2:
                paramUnitGroup.check(R.id.gensetting_paramunit_imperial_rb);
                break;
            default:
                break;
        }
        // Both preview lists are built but not attached here. updatePreviewQuality, reached
        // through updateAircraftViews, picks one of them by aircraft type.
        previewQualAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.camera_previewqual_array,
                R.layout.custom_spinner_item);
        previewQualAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        previewQualP3Adapter = ArrayAdapter.createFromResource(getActivity(), R.array.camera_previewqual_p3_array,
                R.layout.custom_spinner_item);
        previewQualP3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<CharSequence> camWhenBrokenAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.camera_whenbroken_array, R.layout.custom_spinner_item);
        camWhenBrokenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camWhenBrokenSpinner.setAdapter(camWhenBrokenAdapter);
        camWhenBrokenSpinner.setSelection(VisionPlusActivity.settings.camBroken, false);
        ArrayAdapter<CharSequence> decodingAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.decoding_array, R.layout.custom_spinner_item);
        decodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        decodingSpinner.setAdapter(decodingAdapter);
        // The tag is set before the selection, so when the decoding listener is attached it sees
        // matching values and opens no dialog for the initial selection.
        decodingSpinner.setTag(VisionPlusActivity.settings.decodingMode);
        decodingSpinner.setSelection(VisionPlusActivity.settings.decodingMode, false);
        ArrayAdapter<CharSequence> videoFormatAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.camera_videostorage_array, R.layout.custom_spinner_item);
        videoFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoFormatSpinner.setAdapter(videoFormatAdapter);
        videoFormatSpinner.setSelection(VisionPlusActivity.settings.videoFormat, false);
        ArrayAdapter<Locale> languageAdapter = new LocaleAdapter(getActivity(), R.layout.custom_spinner_item,
                SupportedLocales.locales);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        int localeIndex = getCurrentLocaleIndex();
        // When no supported locale matches, neither the tag nor the selection is set.
        if (localeIndex != -1) {
            languageSpinner.setTag(localeIndex);
            languageSpinner.setSelection(localeIndex, false);
        }
        ArrayAdapter<CharSequence> mapTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.map_types, R.layout.custom_spinner_item);
        mapTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(mapTypeAdapter);
        // Stored map types 1, 2 and 4 select positions 0, 1 and 2. Any other stored value keeps
        // the adapter's first position.
        switch (VisionPlusActivity.settings.mapType) {
            case 1:
                mapTypeSpinner.setSelection(0, false);
                break;
            case 2:
                mapTypeSpinner.setSelection(1, false);
                break;
            case 4:
                mapTypeSpinner.setSelection(2, false);
                break;
            default:
                break;
        }
        // One plain adapter is shared by both long-press spinners, with every custom_keys entry
        // offered.
        ArrayAdapter<CharSequence> longPressKeysAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.custom_keys, R.layout.custom_spinner_item);
        longPressKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each StringSpinnerAdapter takes the full custom_keys list plus the indices disabled in
        // that mode, so positions still equal custom_keys indices. One adapter is shared by the C1
        // and C2 spinners of a mode.
        StringSpinnerAdapter fpvKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{0, 2, 5, 6, 10, 11, 12, 15, 16});
        fpvKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1FpvSpinner.setAdapter(fpvKeysAdapter);
        // The stored value is used directly as a position, so it must be a valid index into
        // custom_keys.
        keyC1FpvSpinner.setSelection(VisionPlusActivity.settings.keyC1Fpv, false);
        keyC2FpvSpinner.setAdapter(fpvKeysAdapter);
        keyC2FpvSpinner.setSelection(VisionPlusActivity.settings.keyC2Fpv, false);
        StringSpinnerAdapter gsKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{7, 8, 10, 11, 15, 16});
        gsKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1GsSpinner.setAdapter(gsKeysAdapter);
        keyC1GsSpinner.setSelection(VisionPlusActivity.settings.keyC1Gs, false);
        keyC2GsSpinner.setAdapter(gsKeysAdapter);
        keyC2GsSpinner.setSelection(VisionPlusActivity.settings.keyC2Gs, false);
        StringSpinnerAdapter orbitKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{0, 2, 7, 8, 11, 15, 16});
        orbitKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1OrbitSpinner.setAdapter(orbitKeysAdapter);
        keyC1OrbitSpinner.setSelection(VisionPlusActivity.settings.keyC1Orbit, false);
        keyC2OrbitSpinner.setAdapter(orbitKeysAdapter);
        keyC2OrbitSpinner.setSelection(VisionPlusActivity.settings.keyC2Orbit, false);
        StringSpinnerAdapter followKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{0, 2, 5, 6, 7, 8, 10});
        followKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1FollowSpinner.setAdapter(followKeysAdapter);
        keyC1FollowSpinner.setSelection(VisionPlusActivity.settings.keyC1Follow, false);
        keyC2FollowSpinner.setAdapter(followKeysAdapter);
        keyC2FollowSpinner.setSelection(VisionPlusActivity.settings.keyC2Follow, false);
        StringSpinnerAdapter focusKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{0, 2, 8, 10, 11, 15, 16});
        focusKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1FocusSpinner.setAdapter(focusKeysAdapter);
        keyC1FocusSpinner.setSelection(VisionPlusActivity.settings.keyC1Focus, false);
        keyC2FocusSpinner.setAdapter(focusKeysAdapter);
        keyC2FocusSpinner.setSelection(VisionPlusActivity.settings.keyC2Focus, false);
        StringSpinnerAdapter panoKeysAdapter = new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner_item,
                getResources().getStringArray(R.array.custom_keys), new int[]{0, 2, 5, 6, 7, 8, 10, 11, 15, 16});
        panoKeysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyC1PanoSpinner.setAdapter(panoKeysAdapter);
        keyC1PanoSpinner.setSelection(VisionPlusActivity.settings.keyC1Pano, false);
        keyC2PanoSpinner.setAdapter(panoKeysAdapter);
        keyC2PanoSpinner.setSelection(VisionPlusActivity.settings.keyC2Pano, false);
        keyC1LongPressSpinner.setAdapter(longPressKeysAdapter);
        keyC1LongPressSpinner.setSelection(VisionPlusActivity.settings.keyC1Lp2, false);
        keyC2LongPressSpinner.setAdapter(longPressKeysAdapter);
        keyC2LongPressSpinner.setSelection(VisionPlusActivity.settings.keyC2Lp2, false);
        // Channels 0-31, with the last entry (32) meaning automatic
        ArrayList<String> channels = new ArrayList<>();
        // Builds 33 entries: the numbers 0 to 31, then the automatic label at index 32, so a
        // position and the stored imgChan are the same number.
        for (int channel = 0; channel <= 32; channel++) {
            if (channel == 32) {
                channels.add(getActivity().getResources().getString(R.string.img_chan_auto));
            } else {
                channels.add(String.valueOf(channel));
            }
        }
        ArrayAdapter<String> channelAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_item, channels);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageChannelSpinner.setAdapter(channelAdapter);
        // Uses the stored channel. For INSPIRE the transmitter read below may replace it.
        imageChannelSpinner.setSelection(VisionPlusActivity.settings.imgChan, false);
        ArrayAdapter<CharSequence> takePhotoAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.takephoto_whilerecording_p2_options, R.layout.custom_spinner_item);
        takePhotoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        takePhotoRecordingSpinner.setAdapter(takePhotoAdapter);
        takePhotoRecordingSpinner.setSelection(VisionPlusActivity.settings.p2TakePhotoWhileRecord, false);
        ArrayAdapter<CharSequence> photoSyncAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.hd_photosync_options, R.layout.custom_spinner_item);
        photoSyncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hdPhotoSyncSpinner.setAdapter(photoSyncAdapter);
        hdPhotoSyncSpinner.setSelection(VisionPlusActivity.settings.hdPhotoSync, false);
        ArrayAdapter<CharSequence> gridlineAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.gridlines_arr, R.layout.custom_spinner_item);
        gridlineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gridlineSpinner.setAdapter(gridlineAdapter);
        gridlineSpinner.setSelection(VisionPlusActivity.settings.gridLine, false);
        // Switch states come straight from the settings booleans. On the first start no listener
        // sees these calls.
        autoRecordSwitch.setChecked(VisionPlusActivity.settings.autoRecord);
        autoBoostSwitch.setChecked(VisionPlusActivity.settings.autoBoost);
        showControlsSwitch.setChecked(VisionPlusActivity.settings.cameraControls);
        gimbalEnableControlsSwitch.setChecked(VisionPlusActivity.settings.gimbalGesture);
        dynamicHomePointSwitch.setChecked(VisionPlusActivity.settings.dynHp);
        flightLogsSwitch.setChecked(VisionPlusActivity.settings.flightLogs);
        gsAutoTakeoffSwitch.setChecked(VisionPlusActivity.settings.gsAutoTakeoff);
        autoGoHomeSwitch.setChecked(VisionPlusActivity.settings.autoGoHome);
        fpvModeSwitch.setChecked(VisionPlusActivity.settings.fpvMode);
        mapAutoZoomSwitch.setChecked(VisionPlusActivity.settings.mapZoom);
        hdAutoSyncSwitch.setChecked(VisionPlusActivity.settings.hdAutoSync);
        // Fills the token field. The watcher that stores every change is attached after this on
        // the first start.
        hdTokenEdit.setText(VisionPlusActivity.settings.healthyDronesHash);
        enableSpeechSwitch.setChecked(VisionPlusActivity.settings.voiceEnable);
        batteryVoltageSwitch.setChecked(VisionPlusActivity.settings.batteryVoltage);
        gpsCoordsSwitch.setChecked(VisionPlusActivity.settings.showGps);
        voiceFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.voiceFreq));
        feedbackFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.voiceFeedbackFreq));
        altitudeFeedbackSwitch.setChecked(VisionPlusActivity.settings.altitudeFeedback);
        distanceFeedbackSwitch.setChecked(VisionPlusActivity.settings.distFeedback);
        speedFeedbackSwitch.setChecked(VisionPlusActivity.settings.speedFeedback);
        batteryFeedbackSwitch.setChecked(VisionPlusActivity.settings.batteryFeedback);
        updateMaxGsAltitude();
        updateMinGsAltitude();
        updateGsSafeReturnAltitude();
        boostDbEdit.setText(String.valueOf(VisionPlusActivity.settings.boostDb));
        // Resets both HD buttons to their idle state, which clears a syncing or testing label left
        // by a result that arrived while the fragment was detached.
        hdManualSyncText.setText(R.string.hd_sync_button);
        hdManualSyncText.setEnabled(true);
        hdTokenTestButton.setText(R.string.test);
        hdTokenTestButton.setEnabled(true);
        updateLocationAccuracy();
        yawAccEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followYawAcc));
        rollSpeedEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followRollSpeed));
        minYawEdit.setText(String.valueOf((int) VisionPlusActivity.settings.poiMinYaw));
        gimbalPitchSpeedDivEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followGimbalPitchSpeedDiv));
        pitchSpeedMultEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followPitchSpeedMult));
        yawSpeedMultEdit.setText(String.valueOf((int) VisionPlusActivity.settings.followYawSpeedMultV3));
        taskFreqEdit.setText(String.valueOf(VisionPlusActivity.settings.followTaskFreq));
        warnBatteryEdit.setText(String.valueOf(VisionPlusActivity.settings.batteryWarningThreshold));
        warnGpsEdit.setText(String.valueOf(VisionPlusActivity.settings.gpsWarningThreshold));
        // Called with false, so the preview quality selection is applied without animation. Rows
        // that do not apply to the aircraft type are hidden before the dialog is seen.
        updateAircraftViews(false);
        // Both altitude fields stay disabled until their value arrives from the aircraft. With no
        // main controller, both stay disabled for as long as the dialog is open.
        fsHeightEdit.setEnabled(false);
        fsMaxAltEdit.setEnabled(false);
        final DJIMainController mainController = DJIDrone.getDjiMC();
        if (mainController != null) {
            // Types other than INSPIRE read the go-home altitude and the smart battery go-home
            // flag through callbacks, and enable the field when the altitude arrives.
            if (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE) {
                mainController.getGohomeAltitude(new DJIExecuteFloatResultCallback() {
                    @Override
                    public void onResult(float altitude) {
                        // Stored even when the fragment is gone, so the next load can show it.
                        VisionPlusActivity.settings.gohomeAltitude = altitude;
                        if (isAdded()) {
                            updateGoHomeAltitude();
                            fsHeightEdit.setEnabled(true);
                        }
                    }
                });
                mainController.getSmartBatteryGohomeFlag(new DJIExecuteBooleanResultCallback() {
                    @Override
                    public void onResult(boolean enabled) {
                        // Stored first, then mirrored into the switch only while the fragment is
                        // added.
                        VisionPlusActivity.settings.autoGoHome = enabled;
                        if (isAdded()) {
                            autoGoHomeSwitch.setChecked(enabled);
                        }
                    }
                });
            } else {
                // INSPIRE reads the go-home height synchronously from the DataOsdGetPushHome
                // singleton, so the field can be drawn and enabled at once.
                VisionPlusActivity.settings.gohomeAltitude = DataOsdGetPushHome.getInstance().getGoHomeHeight();
                updateGoHomeAltitude();
                fsHeightEdit.setEnabled(true);
                // getFlyLimitParameter is called on a new thread. Any exception is printed only
                // when VisionPlusActivity.isDebug() is true. On an error code or an exception,
                // flyLimitHeight keeps its old value and fsMaxAltEdit stays disabled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainController.getFlyLimitParameter(new DJIMainControllerFlyLimitParameterCallBack() {
                                @Override
                                public void onResult(DJIFlyLimitParameter parameter, DJIError error) {
                                    // Only errorCode 0 counts as success. Any other code leaves
                                    // the stored limit and the field untouched.
                                    if (error.errorCode == 0) {
                                        VisionPlusActivity.settings.flyLimitHeight = parameter.heightLimit;
                                        if (isAdded()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateMaxAltitude();
                                                    fsMaxAltEdit.setEnabled(true);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            if (VisionPlusActivity.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
        // Channel and double output are read only for INSPIRE with a transmitter present. Other
        // types keep the values set from settings above.
        DJIImageTransmitter djiImageTransmitter = DJIDrone.getDjiImageTransmitter();
        if (djiImageTransmitter != null && VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            djiImageTransmitter.getImageTransmitterChannel(new DJIImageTransmitterChannelInfoCallback() {
                @Override
                public void onResult(DJIImageTransmitterChannelInfo info, DJIError error) {
                    Log.d("GenSettingDialogFrag",
                            String.format("getImageTransmitterChannel, error: %d, %s, chanel: %d, isAuto: %s",
                            error.errorCode, error.errorDescription, info.channel,
                            info.isAuto ? "true" : "false"));
                    if (error.errorCode == 0) {
                        // An automatic channel is stored as 32, the position of the auto entry.
                        // Otherwise the channel number itself is stored, so channel 7 selects
                        // position 7.
                        VisionPlusActivity.settings.setImgChan(info.isAuto ? 32 : info.channel, true);
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageChannelSpinner.setSelection(VisionPlusActivity.settings.imgChan, false);
                                }
                            });
                        }
                    }
                }
            });
            djiImageTransmitter.getImageTransmitterDoubleOutput(new DJIImageTransmitterDoubleOutputStateCallback() {
                @Override
                public void onResult(boolean doubleOutput, DJIError error) {
                    Log.d("GenSettingDialogFrag",
                            String.format("getImageTransmitterDoubleOutput, error: %d, %s, dblOutput: %s",
                            error.errorCode, error.errorDescription,
                            doubleOutput ? "true" : "false"));
                    if (error.errorCode == 0) {
                        // The state is stored before the switch is updated, and the switch is then
                        // set from the stored field rather than from the callback argument.
                        VisionPlusActivity.settings.setDblOutput(doubleOutput, true);
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doubleOutputSwitch.setChecked(VisionPlusActivity.settings.dblOutput);
                                }
                            });
                        }
                    }
                }
            });
        }
        // Only INSPIRE asks the camera for its video storage format. The spinner otherwise keeps
        // the stored videoFormat.
        final DJICamera djiCamera = DJIDrone.getDjiCamera();
        if (djiCamera != null && VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            djiCamera.getCameraVideoStorageFormat(new DJIExecuteResultCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error.errorCode != 0) {
                        Log.d("GenSettingDialogFrag", "Start getCameraVideoStorageFormat errorCode = " + error.errorCode);
                        Log.d("GenSettingDialogFrag",
                                "Start getCameraVideoStorageFormat errorDescription = " + error.errorDescription);
                    } else {
                        final DJICameraProperty djiCameraProperty = djiCamera.getDjiCameraProperty();
                        // The format is shown only when the property and format exist and the
                        // format value is not 255. That value is then used directly as the spinner
                        // position.
                        if (isAdded() && djiCameraProperty != null
                                && djiCameraProperty.mVideoStorageFormat != null
                                && djiCameraProperty.mVideoStorageFormat.value() != 255) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoFormatSpinner.setSelection(djiCameraProperty.mVideoStorageFormat.value());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    // Falls back from the full locale to its language, then to English
    private int getCurrentLocaleIndex() {
        // Example: a running locale pt_BR that is not in the list falls back to pt, and if that is
        // missing too, to en. The result is -1 only when en itself is absent, which callers check
        // for.
        Locale locale = getResources().getConfiguration().locale;
        Log.d("GenSettingDialogFrag", "currLocale = " + locale.toString());
        int index = SupportedLocales.locales.indexOf(locale);
        if (index == -1) {
            index = SupportedLocales.locales.indexOf(new Locale(locale.getLanguage()));
        }
        return index == -1 ? SupportedLocales.locales.indexOf(new Locale("en")) : index;
    }

    private void prepareAircraftViews() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {}
    }

    // Shows only the settings that apply to the connected aircraft type
    private void updateAircraftViews(boolean animate) {
        // Preview quality and max GS altitude are redrawn first because both depend on the
        // aircraft type. animate affects only the preview selection.
        prepareAircraftViews();
        updatePreviewQuality(animate);
        updateMaxGsAltitude();
        // Types other than INSPIRE, VISION and GOPRO keep the visibility they already have.
        switch (VisionPlusActivity.aircraftType) {
            // INSPIRE hides the boost, broken-camera, reset-camera, auto go-home and take-photo
            // rows, and shows the HD sync, video format, max altitude, decoding, image channel,
            // double output and GS auto take-off rows as well as the keys tab.
            case INSPIRE:
                autoBoostDivider.setVisibility(View.GONE);
                autoBoostLayout.setVisibility(View.GONE);
                boostPowerDivider.setVisibility(View.GONE);
                boostPowerLayout.setVisibility(View.GONE);
                camWhenBrokenDivider.setVisibility(View.GONE);
                camWhenBrokenLayout.setVisibility(View.GONE);
                resetCameraDivider.setVisibility(View.GONE);
                resetCameraText.setVisibility(View.GONE);
                mcAutoGoHomeDivider.setVisibility(View.GONE);
                mcAutoGoHomeLayout.setVisibility(View.GONE);
                takePhotoRecordingLayout.setVisibility(View.GONE);
                takePhotoRecordingDivider.setVisibility(View.GONE);
                hdPhotoSyncDivider.setVisibility(View.VISIBLE);
                hdPhotoSyncLayout.setVisibility(View.VISIBLE);
                hdAutoSyncDivider.setVisibility(View.VISIBLE);
                hdAutoSyncLayout.setVisibility(View.VISIBLE);
                hdTokenDivider.setVisibility(View.VISIBLE);
                hdTokenLayout.setVisibility(View.VISIBLE);
                hdManualSyncDivider.setVisibility(View.VISIBLE);
                hdManualSyncText.setVisibility(View.VISIBLE);
                videoFormatDivider.setVisibility(View.VISIBLE);
                videoFormatLayout.setVisibility(View.VISIBLE);
                mcMaxAltDivider.setVisibility(View.VISIBLE);
                mcMaxAltLayout.setVisibility(View.VISIBLE);
                keysTabButton.setVisibility(View.VISIBLE);
                decodingLayout.setVisibility(View.VISIBLE);
                decodingDivider.setVisibility(View.VISIBLE);
                imageChannelLayout.setVisibility(View.VISIBLE);
                imageChannelDivider.setVisibility(View.VISIBLE);
                doubleOutputLayout.setVisibility(View.VISIBLE);
                doubleOutputDivider.setVisibility(View.VISIBLE);
                gsAutoTakeoffLayout.setVisibility(View.VISIBLE);
                gsAutoTakeoffDivider.setVisibility(View.VISIBLE);
                break;
            // VISION and GOPRO are the exact mirror of INSPIRE: every row INSPIRE shows is hidden
            // here, and every row INSPIRE hides is shown.
            case VISION:
            case GOPRO:
                autoBoostDivider.setVisibility(View.VISIBLE);
                autoBoostLayout.setVisibility(View.VISIBLE);
                boostPowerDivider.setVisibility(View.VISIBLE);
                boostPowerLayout.setVisibility(View.VISIBLE);
                camWhenBrokenDivider.setVisibility(View.VISIBLE);
                camWhenBrokenLayout.setVisibility(View.VISIBLE);
                resetCameraDivider.setVisibility(View.VISIBLE);
                resetCameraText.setVisibility(View.VISIBLE);
                mcAutoGoHomeDivider.setVisibility(View.VISIBLE);
                mcAutoGoHomeLayout.setVisibility(View.VISIBLE);
                takePhotoRecordingLayout.setVisibility(View.VISIBLE);
                takePhotoRecordingDivider.setVisibility(View.VISIBLE);
                hdPhotoSyncDivider.setVisibility(View.GONE);
                hdPhotoSyncLayout.setVisibility(View.GONE);
                hdAutoSyncDivider.setVisibility(View.GONE);
                hdAutoSyncLayout.setVisibility(View.GONE);
                hdTokenDivider.setVisibility(View.GONE);
                hdTokenLayout.setVisibility(View.GONE);
                hdManualSyncDivider.setVisibility(View.GONE);
                hdManualSyncText.setVisibility(View.GONE);
                videoFormatDivider.setVisibility(View.GONE);
                videoFormatLayout.setVisibility(View.GONE);
                mcMaxAltDivider.setVisibility(View.GONE);
                mcMaxAltLayout.setVisibility(View.GONE);
                // loadSettings selects the general tab before this runs, so hiding the keys header
                // never leaves the keys panel on screen without its tab.
                keysTabButton.setVisibility(View.GONE);
                decodingLayout.setVisibility(View.GONE);
                decodingDivider.setVisibility(View.GONE);
                imageChannelLayout.setVisibility(View.GONE);
                imageChannelDivider.setVisibility(View.GONE);
                doubleOutputLayout.setVisibility(View.GONE);
                doubleOutputDivider.setVisibility(View.GONE);
                gsAutoTakeoffLayout.setVisibility(View.GONE);
                gsAutoTakeoffDivider.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void updatePreviewQuality(boolean animate) {
        // Swapping the adapter resets the selection, so the stored stream type is applied again
        // right after. The field read here must match the one the preview listener writes.
        previewQualSpinner.setAdapter(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE
                ? previewQualP3Adapter : previewQualAdapter);
        previewQualSpinner.setSelection(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE
                ? VisionPlusActivity.settings.streamTypeP3
                : VisionPlusActivity.settings.streamType, animate);
    }

    @Override
    public void dismiss() {
        // The listener is told before the dialog is removed, while this fragment is still
        // attached.
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws once
        // the host's state is saved. The back stack is then popped as well, with that same
        // exception ignored.
        super.dismissAllowingStateLoss();
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {}
    }

    /**
     * A raw AsyncTask whose background work only starts the calibration. Results come later in SDK
     * callbacks and are only logged, so the user sees no outcome from this task.
     */
    private class CompassCalibrationTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return runCalibration((Void[]) params);
        }

        /**
         * Returns null in every case. With no main controller nothing is started and nothing is
         * logged.
         */
        protected Void runCalibration(Void... params) {
            DJIMainController djiMC = DJIDrone.getDjiMC();
            if (djiMC != null) {
                Log.d("GenSettingDialogFrag", "starting compass calib now");
                // INSPIRE uses startCompassCalibration with an error callback, and other types use
                // setStartCompassCalibration with a boolean callback.
                if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                    djiMC.startCompassCalibration(new DJIExecuteResultCallback() {
                        @Override
                        public void onResult(DJIError error) {
                            Log.d("GenSettingDialogFrag",
                                    String.format("compass calibration started, result is errcode %d: %s",
                                    error.errorCode, error.errorDescription));
                        }
                    });
                } else {
                    djiMC.setStartCompassCalibration(new DJIExecuteBooleanResultCallback() {
                        @Override
                        public void onResult(boolean started) {
                            Log.d("GenSettingDialogFrag",
                                    String.format("compass calibration started, result is %s", started));
                        }
                    });
                }
            }
            return null;
        }
    }
}
