package com.alnetra.visionplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.visionplus2.manager.AltitudeManager;
import com.alnetra.visionplus2.manager.CameraShutter;
import com.alnetra.visionplus2.manager.ConfigFlags;
import com.alnetra.visionplus2.manager.FlightLogWriter;
import com.alnetra.visionplus2.manager.GimbalSpeedController;
import com.alnetra.visionplus2.manager.HdTokenManager;
import com.alnetra.visionplus2.manager.LocationService;
import com.alnetra.visionplus2.manager.LocationStreamClient;
import com.alnetra.visionplus2.manager.NetworkChangeReceiver;
import com.alnetra.visionplus2.manager.OrientationManager;
import com.alnetra.visionplus2.manager.OrientationSensorListener;
import com.alnetra.visionplus2.manager.VoiceFeedback;
import com.alnetra.visionplus2.view.CameraSettingsView;
import com.alnetra.visionplus2.view.GimbalPitchView;
import com.alnetra.visionplus2.view.GridLineView;
import com.alnetra.visionplus2.view.ModeSwitchPopup;
import com.alnetra.visionplus2.view.RadarView;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.i;
import com.missioncloud.MissionCloud;

import de.greenrobot.event.EventBus;

import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.data.model.P3.bg;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraActionWhenBreak;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraVideoStorageFormat;
import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.api.GroundStation.DJIGroundStationTask;
import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;
import dji.sdk.api.GroundStation.DJIHotPointInitializationInfo;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start: creates the settings, the main screen's parts and the aircraft connection,
 * joins them and hosts the mission dialogs.
 */
public class VisionPlusActivity extends Activity {
    public static SettingsStore settings;
    public static AircraftType aircraftType = AircraftType.VISION;
    public static AircraftType droneModel = AircraftType.VISION;
    public static int screenWidth, screenHeight, screenLongSide, screenShortSide;
    public static int shootMode, shootSubMode, colorTemp = 55, maxWaypointSpeed = 10;
    public static RunState focusState = RunState.READY;
    public static FlightMode missionType = FlightMode.FPV;
    public static InitState followMeState = InitState.READY;
    public static TaskState panoState = TaskState.READY;
    public static ConnectionState connectionState = ConnectionState.DISCONNECTED;
    public static boolean drawingPath, mapTouched, dialogOpen, compact;
    public static int whiteBalance, videoRate, contrast, videoResolution, saturation, sharpness, digitalFilter;
    public static String tempFormat, voltageFormat, speedFormat, altitudeFormat, satellitesFormat;
    public static boolean restoreAfterResetPrimary, restoreAfterResetSecondary, restoreAfterResetTertiary;
    public static double gimbalPitch = 250, gimbalTilt = 750;
    private static final List<String> cloudDeletes = new ArrayList<>();

    public int relayState;
    public double altitude, subjectDistance, heading;
    public boolean followingActive;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FlightMode mode = FlightMode.FPV;
    private ConfigFlags configFlags;
    private GimbalSpeedController gimbalSpeed;
    private float dragX, dragY;
    private GridLineView gridLines;
    private RadarView radar;
    private GimbalPitchView gimbalPitchView;
    private CameraSettingsView cameraSettings;
    private TextView statusText;
    private View cameraButton;
    private ModeSwitchPopup modePopup;
    private HdTokenManager hdTokenManager;
    private NetworkChangeReceiver networkReceiver;
    private LocationService locationService;
    private OrientationSensorListener orientationSensor;
    private OrientationManager orientationManager;
    private AltitudeManager altitudeManager;
    private FollowDebugPanel followDebugPanel;
    private LocationStreamClient streamClient;
    private VoiceFeedback voice;
    private CameraShutter shutter;
    private final FlightLogWriter flightLog = new FlightLogWriter();
    private DJIAircraft state;
    private Location phoneLocation, followSubject;
    private float followYaw, followCourse;
    private boolean followGimbalMoving;
    private float phoneHeading;
    private double routeDistance;
    private boolean flying, aircraftYaw;

    private MapViewFragment mapFragment;
    private c map;
    private i aircraftMarker, homeMarker, poiMarker;
    private Polyline route;
    private Circle circle;
    private final LinkedHashMap<i, WaypointMarker> waypoints = new LinkedHashMap<>();
    private final LinkedHashMap<i, MapTarget> points = new LinkedHashMap<>();
    private FocusDialogFragment focusDialog;
    private FollowDialog followDialog;
    private PanoDialog panoDialog;
    private PoiSettingsDialog poiDialog;
    private MarkerInfoDialog markerDialog;
    private Thread panoTask;
    private int panoProgress;
    /** The relay's last latency (ms, -1 none), and the stored location source while a paired tracker stands in for it (0 none). */
    private int latency = -1, storedSource;

    private final Runnable telemetry = new Runnable() {
        @Override
        public void run() {
            readTelemetry();
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(this);
        settings.setAircraftTypeListener(() -> {
            aircraftType = droneModel = settings.aircraftType == 1 ? AircraftType.INSPIRE : AircraftType.VISION;
            maxWaypointSpeed = aircraftType == AircraftType.INSPIRE ? 15 : 10;
            if (configFlags != null && connectionState == ConnectionState.CONNECTED) configFlags.start();
        });
        settings.setCamBrokenListener(this::applyCamBroken);
        settings.setCameraControlsListener(this::applyCameraControls);
        settings.setGridLineListener(this::applyGrid);
        settings.setMapTypeListener(() -> {
            if (map != null) MapViewFragment.configureMap(map);
        });
        settings.setStreamTypeListener(() -> {
            if (configFlags != null) configFlags.applyStreamSettings();
        });
        settings.setShowGpsListener(this::updateStatus);
        settings.setBatteryVoltageListener(this::updateStatus);
        settings.setPathModeListener(() -> redrawWaypoints(false));
        settings.setMaxAltListener(this::updateRouteStats);
        settings.setMinAltListener(this::updateRouteStats);
        settings.setSafeAreaListener(this::updateRouteStats);
        // These settings go to the aircraft, which keeps them; the settings dialog reads them back from it.
        settings.setAutoGoHomeListener(() -> DJIDrone.getDjiMC().setSmartBatteryGohomeFlag(settings.autoGoHome, ok -> Log.d("VisionPlus", "smart battery go home: " + ok)));
        settings.setFpvModeListener(() -> DJIDrone.getDjiGimbal().setGimbalFpvMode(settings.fpvMode));
        settings.setVideoFormatListener(() -> {
            DJICamera camera = DJIDrone.getDjiCamera();
            if (camera != null) camera.setCameraVideoStorageFormat(CameraVideoStorageFormat.values()[settings.videoFormat], error -> Log.d("VisionPlus", "video format: " + error.errorCode));
        });
        settings.loadSettings();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenLongSide = Math.max(screenWidth, screenHeight);
        screenShortSide = Math.min(screenWidth, screenHeight);
        compact = screenShortSide / dm.density < 400;
        tempFormat = getString(R.string.vr_temp_format);
        voltageFormat = getString(R.string.vr_voltage_format);
        speedFormat = getString(R.string.vr_speed_format);
        altitudeFormat = getString(R.string.vr_altitude_format);
        satellitesFormat = getString(R.string.vr_satellites_format);

        setContentView(R.layout.main);
        gridLines = (GridLineView) findViewById(R.id.grid_lines);
        gridLines.setParent((RelativeLayout) findViewById(R.id.main_root));
        applyGrid();
        radar = (RadarView) findViewById(R.id.radar);
        gimbalPitchView = (GimbalPitchView) findViewById(R.id.gimbal_pitch);
        cameraSettings = (CameraSettingsView) findViewById(R.id.camera_settings);
        statusText = (TextView) findViewById(R.id.status_text);
        cameraButton = findViewById(R.id.btn_camera);
        applyCameraControls();
        cameraButton.setOnClickListener(v -> cameraSettings.toggleVisibility());
        findViewById(R.id.btn_mode).setOnClickListener(v -> {
            // One popup for the activity's life, so that it shows the chosen mode when it opens again.
            if (modePopup == null) modePopup = new ModeSwitchPopup(this, v);
            modePopup.setAccountLabel(true, getString(R.string.login));
            modePopup.showAtAnchor();
        });
        findViewById(R.id.btn_mission).setOnClickListener(v -> openModeDialog());
        // A long press on Mission in the waypoint mode edits all waypoints at once.
        findViewById(R.id.btn_mission).setOnLongClickListener(v -> {
            if (mode == FlightMode.GS && !waypoints.isEmpty()) showBatchDialog();
            return true;
        });
        findViewById(R.id.btn_load).setOnClickListener(v -> showDialog(new LoadDialogFragment()));
        findViewById(R.id.btn_vr).setOnClickListener(v -> {
            if (connectionState == ConnectionState.CONNECTED) configFlags.setUseGlCapture(!configFlags.getUseGlCapture());
        });
        findViewById(R.id.btn_settings).setOnClickListener(v -> {
            SettingsDialogFragment dialog = new SettingsDialogFragment();
            // Units have no listener of their own: the status line takes them up on closing.
            dialog.setDismissListener(d -> updateStatus());
            showDialog(dialog);
        });
        getFragmentManager().addOnBackStackChangedListener(() -> dialogOpen = getFragmentManager().getBackStackEntryCount() > 0);
        // Back (any cancel) closes a dialog through its own dismiss(), which pops its back-stack entry too;
        // DialogFragment keeps the cancel listener to itself, so the cancel message is set instead.
        getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (dialog != null) dialog.setCancelMessage(Message.obtain(handler, ((DialogFragment) f)::dismiss));
            }
        }, false);
        mapFragment = MapViewFragment.newInstance();
        getFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();

        altitudeManager = new AltitudeManager();
        altitudeManager.attach(this);
        followDebugPanel = new FollowDebugPanel(this, (ScrollView) findViewById(R.id.follow_debug_panel), altitudeManager);
        configFlags = new ConfigFlags(this, (RelativeLayout) findViewById(R.id.video_root));
        gimbalSpeed = new GimbalSpeedController();
        findViewById(R.id.video_root).setOnTouchListener(this::dragGimbal);
        hdTokenManager = new HdTokenManager(this);
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        locationService = new LocationService(this);
        orientationSensor = new OrientationSensorListener(this);
        orientationManager = new OrientationManager(this);
        voice = new VoiceFeedback(this);
        shutter = new CameraShutter(this, flightLog);
        // The remote's C1 and C2 buttons run the actions chosen in the settings' keys tab.
        DJIDrone.getDjiRemoteController().setCustomButtonCallBack((button, longPress) -> runOnUiThread(() -> onCustomKey(button, longPress)));
        EventBus.getDefault().register(this);

        // The SDK's app-key check against its licence server sets the SDK level the camera calls need.
        DJIDrone.checkAppKey(this, error -> Log.d("VisionPlus", "SDK app key: " + error.errorDescription));
        if (DJIDrone.connect()) {
            // The connected aircraft sets the stored type that the screens read.
            settings.setAircraftType(DJIDrone.getAircraft().type);
            connectionState = ConnectionState.CONNECTED;
            applyCamBroken();
            configFlags.start();
        }
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        configFlags.resume();
        radar.show();
        gimbalPitchView.show();
        cameraSettings.registerEventBus();
        orientationSensor.start();
        altitudeManager.startListening();
        startModeServices();
        handler.post(telemetry);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(telemetry);
        locationService.stopUpdates();
        orientationManager.unregister();
        orientationSensor.stop();
        altitudeManager.stopListening();
        cameraSettings.unregisterEventBus();
        gimbalPitchView.hide();
        radar.hide();
        configFlags.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(followTask);
        DJIDrone.getDjiRemoteController().setCustomButtonCallBack(null);
        shutter.stop();
        flightLog.stop();
        voice.shutdown();
        stopLocationTracking();
        configFlags.stop(true);
        locationService.unregister();
        hdTokenManager.stop();
        unregisterReceiver(networkReceiver);
        altitudeManager.release();
        DJIDrone.disconnect();
        connectionState = ConnectionState.DISCONNECTED;
        super.onDestroy();
    }

    // ---------------------------------------------------------------- static members

    /**
     * The debug/log build flag: on in runs started with -Dvisionplus.log=true.
     */
    public static boolean isLogEnabled() {
        return Boolean.getBoolean("visionplus.log");
    }

    public static boolean isDebugEnabled() {
        return isLogEnabled();
    }

    public static boolean isDebug() {
        return isLogEnabled();
    }

    /**
     * Hands the mission deletions waiting since the last sync to the mission cloud.
     */
    public static void syncMissions() {
        synchronized (cloudDeletes) {
            for (String name : cloudDeletes) MissionCloud.delete(name);
            cloudDeletes.clear();
        }
    }

    public static String getMissionDirectory(boolean unused) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VisionPlus2/missions";
    }

    public static void flagMissionForCloudDelete(String fileName) {
        synchronized (cloudDeletes) {
            cloudDeletes.add(fileName);
        }
    }

    // ---------------------------------------------------------------- main screen

    private void applyGrid() {
        if (gridLines == null) return;
        gridLines.setVisibility(settings.gridLine != 0 ? View.VISIBLE : View.GONE);
        gridLines.invalidate();
    }

    private void applyCameraControls() {
        if (cameraButton != null) cameraButton.setVisibility(settings.cameraControls ? View.VISIBLE : View.GONE);
    }

    /**
     * With gimbal gestures on, a drag on the video moves the gimbal like a joystick: the finger's
     * offset from where it came down is the speed, and lifting it stops the gimbal.
     */
    private boolean dragGimbal(View video, MotionEvent event) {
        if (!settings.gimbalGesture) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragX = event.getX();
                dragY = event.getY();
                gimbalSpeed.start();
                break;
            case MotionEvent.ACTION_MOVE:
                gimbalSpeed.setSpeed(event.getX() - dragX, event.getY() - dragY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gimbalSpeed.stop();
                break;
        }
        return true;
    }

    private void applyCamBroken() {
        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera != null && settings.camBroken < CameraActionWhenBreak.values().length) {
            camera.setCameraActionWhenConnectionBroken(CameraActionWhenBreak.values()[settings.camBroken], new DJIExecuteResultCallback() {
                @Override
                public void onResult(DJIError error) {
                    Log.d("VisionPlus", "camera action when broken: " + error.errorCode);
                }
            });
        }
    }

    private void readTelemetry() {
        if (connectionState != ConnectionState.CONNECTED) return;
        state = DJIDrone.getAircraft();
        altitude = state.altitude;
        heading = state.heading;
        LatLng ac = getAircraftLatLng(), home = getHomeLatLng(), phone = getGpsLatLng(-1);
        updateFeedback(ac, home, phone);
        subjectDistance = ac != null && phone != null ? distance(ac, phone) : 0;
        if (ac != null && (state.latitude != settings.lastLat || state.longitude != settings.lastLong)) {
            settings.setLastLat(state.latitude);
            settings.setLastLong(state.longitude);
        }
        // Raw gimbal pitch is in tenths of a degree (-900 down, 0 level). The non-Inspire scale
        // puts level at 250 and straight down at 1000; the Inspire's runs 0..750 from down to level.
        // GimbalSpeedController.rotateToAngle reads the non-Inspire pitch as 0 level to 1000 down.
        int pitch = DataGimbalGetPushParams.getInstance().getPitch();
        gimbalPitch = 250 - pitch / 1.2;
        gimbalTilt = aircraftType == AircraftType.INSPIRE ? (pitch + 900) / 1.2 : -pitch / 0.9;
        EventBus.getDefault().post(new DoubleHolder(aircraftType == AircraftType.INSPIRE ? gimbalTilt : gimbalPitch));
        radar.updatePosition(state.satelliteCount, state.latitude, state.longitude, state.heading,
                phoneLocation != null ? phoneLocation.getLatitude() : 0, phoneLocation != null ? phoneLocation.getLongitude() : 0,
                state.homeLatitude, state.homeLongitude);
        if (map != null && ac != null) {
            if (aircraftMarker == null) {
                aircraftMarker = marker(ac, "Aircraft");
                if (settings.mapZoom) map.moveCamera(ac, 17);
            }
            aircraftMarker.setPosition(ac);
            aircraftMarker.setRotation((float) heading);
            if (home != null && homeMarker == null) homeMarker = marker(home, "Home");
            if (home != null) homeMarker.setPosition(home);
        }
        if (!flying && altitude > 0) flightLog.start();
        flightLog.write(state);
        // Landing after a flight closes its log and starts the flight-log auto sync.
        if (flying && altitude <= 0) {
            flightLog.stop();
            EventBus.getDefault().post(new PendingResult(true));
        }
        if (flying != altitude > 0) shutter.flyingChanged(altitude > 0);
        flying = altitude > 0;
        LatLng subject = focusSubject();
        if (ac != null && subject != null && focusState == RunState.RUNNING) {
            trackSubject(ac, subject, settings.focusPoiAlt);
        } else if (ac != null && poiMarker != null && settings.poiGimbalCtrl && state.mission == DJIAircraft.MISSION_HOT_POINT) {
            trackSubject(ac, poiMarker.getPosition(), settings.poiSubjAltitude);
        }
        if (configFlags.getUseGlCapture() && settings.vrEnableUi) configFlags.updateOverlay(state.batteryTemperature, state.batteryVoltage, state.speed, state.altitude, state.satelliteCount);
        updateStatus();
    }

    /**
     * Points the gimbal at the subject and, with aircraft yaw on, turns the aircraft towards it at
     * up to 30 deg/s.
     */
    private void trackSubject(LatLng ac, LatLng subject, float subjectAltitude) {
        float toSubject = bearing(ac.latitude, ac.longitude, subject.latitude, subject.longitude);
        gimbalSpeed.rotateToAngle((float) Math.max(distance(ac, subject), 0.1), (float) altitude, subjectAltitude, true, toSubject, 1);
        if (aircraftYaw) {
            yawRate(clamp(turn(toSubject, heading), 30f));
        }
    }

    /**
     * A virtual-stick command that only turns the aircraft, at the given deg/s.
     */
    private static void yawRate(float degreesPerSecond) {
        virtualStick((byte) 0x48, degreesPerSecond, 0f, 0f, 0f);
    }

    /**
     * A virtual-stick command, its axes as FollowDebugPanel sends them: yaw rate (deg/s), forward
     * and rightward speed (m/s), climb (m/s).
     */
    private static void virtualStick(byte ctrlMode, float yaw, float forward, float right, float climb) {
        bg.getInstance().a(ctrlMode);
        bg.getInstance().c(yaw);
        bg.getInstance().a(forward);
        bg.getInstance().b(right);
        bg.getInstance().d(climb).start();
    }

    private void updateStatus() {
        if (statusText == null) return;
        StringBuilder sb = new StringBuilder(connectionState.name()).append("  ").append(mode.name());
        if (state != null) {
            sb.append("  ").append(getString(R.string.altitude_fmt, Tools.formatDistanceMetersWhole(state.altitude)))
                    .append("  ").append(String.format(satellitesFormat, state.satelliteCount))
                    .append("  ").append((int) state.battery).append('%');
            if (settings.batteryVoltage) sb.append("  ").append(String.format(voltageFormat, Tools.formatDecimal(state.batteryVoltage)));
            if (settings.showGps) sb.append(String.format("  %.6f, %.6f", state.latitude, state.longitude));
        }
        if (mode == FlightMode.GS) sb.append("  ").append(waypoints.size()).append(" wp ").append(Tools.formatDistanceMetersWhole(routeDistance));
        if (mode == FlightMode.FOLLOW_ME || mode == FlightMode.FOCUS) sb.append("  ").append(Math.floorMod((int) phoneHeading, 360)).append('\u00B0');
        statusText.setText(sb);
    }

    /**
     * One back-stack entry a dialog, which the dialog's own dismiss() pops; show(ft) would tie the
     * entry to the dialog as well, and a close would then pop the dialog under it too.
     */
    private void showDialog(DialogFragment dialog) {
        getFragmentManager().beginTransaction().add(dialog, dialog.getClass().getSimpleName()).addToBackStack(null).commit();
    }

    private void startModeServices() {
        locationService.start(mode);
        orientationManager.unregister();
        if (mode == FlightMode.FOLLOW_ME || mode == FlightMode.FOCUS) orientationManager.register(h -> phoneHeading = h);
    }

    private void openModeDialog() {
        switch (mode) {
            case GS:
                showMissionDialog(waypoints.isEmpty() ? 0 : 1);
                break;
            case POI:
                poiDialog = new PoiSettingsDialog();
                showDialog(poiDialog);
                break;
            case FOCUS:
                focusDialog = new FocusDialogFragment();
                showDialog(focusDialog);
                // It shows the relay's pairing and latency at once.
                getFragmentManager().executePendingTransactions();
                focusDialog.updateConnectionState();
                focusDialog.updateLatency(latency);
                break;
            case FOLLOW_ME:
                followDialog = new FollowDialog();
                followDialog.setAltitudeManager(altitudeManager);
                followDialog.setDismissListener(d -> followDialog = null);
                showDialog(followDialog);
                followDialog.notifyStateChanged();
                if (isLogEnabled()) {
                    findViewById(R.id.follow_debug_panel).setVisibility(View.VISIBLE);
                    followDebugPanel.refreshUi();
                }
                break;
            case PANO:
                panoDialog = new PanoDialog();
                showDialog(panoDialog);
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(FlightMode flightMode) {
        mode = missionType = flightMode;
        // On a wide Inspire screen the popup closes before it marks Focus itself.
        if (flightMode == FlightMode.FOCUS && modePopup != null) modePopup.selectFocus();
        // Waypoint mode draws its path with a finger on the map.
        drawingPath = flightMode == FlightMode.GS;
        startModeServices();
        openModeDialog();
        updateStatus();
    }

    public void onEventMainThread(AccountClickedEvent event) {
        // Sign-in stand-in: there is no account service, so the user stays signed out.
        Toast.makeText(this, R.string.account_signed_out, Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(Location location) {
        phoneLocation = location;
    }

    public void onEventMainThread(CountHolder holder) {
        relayState = holder.value;
        // While the relay reports a paired tracker, its positions are the subject (location source 3).
        if (holder.value == 2 && storedSource == 0) {
            storedSource = settings.gpsProvider;
            settings.gpsProvider = 3;
            locationService.start(mode);
        } else if (holder.value == 0 && storedSource != 0) {
            settings.gpsProvider = storedSource;
            storedSource = 0;
            phoneLocation = null; // a new pairing starts from this device's own fix
            locationService.start(mode);
        }
        if (focusDialog != null && focusDialog.isAdded()) focusDialog.updateConnectionState();
        if (followDialog != null && followDialog.isAdded()) followDialog.updateConnectionStatus();
        if (holder.value == 3 && streamClient != null) showMessageText(getString(R.string.relay_pin_fmt, streamClient.getPin()), Toast.LENGTH_LONG, -1);
    }

    public void onEventMainThread(IntHolder holder) {
        latency = holder.value;
        if (focusDialog != null && focusDialog.isAdded()) focusDialog.updateLatency(holder.value);
        if (followDialog != null && followDialog.isAdded()) followDialog.showLatency(holder.value);
    }

    /**
     * A finger drawing on the map lays waypoints along its path, at least gsMinDist apart.
     */
    public void onEventMainThread(PointListHolder holder) {
        if (map == null) return;
        for (Point p : holder.points) {
            LatLng ll = fromScreen(p);
            DJIGroundStationWaypoint last = waypoints.isEmpty() ? null : waypointEntry(waypoints.size()).getValue().waypoint;
            if (last == null || Tools.distanceMeters(ll.latitude, ll.longitude, last.latitude, last.longitude) >= Math.max(1, settings.gsMinDist)) {
                addWaypoint(waypoints.size(), ll);
            }
        }
        redrawWaypoints(false);
    }

    /**
     * Lifting the finger ends the drawing; taps then add and pick waypoints, and the mission
     * report opens.
     */
    public void onEventMainThread(TouchUpHolder holder) {
        drawingPath = false;
        updateRouteStats();
        if (!waypoints.isEmpty()) showMissionDialog(1);
    }

    public void onEventMainThread(VrSettingsChangedEvent event) {
        EventBus.getDefault().post(new DepthOffsetChangedEvent());
        EventBus.getDefault().post(new ZoomChangedEvent());
        configFlags.refreshVrView();
    }

    public void onEventMainThread(ExitVrEvent event) {
        configFlags.setUseGlCapture(false);
    }

    // ---------------------------------------------------------------- messages

    public void showMessage(int resId, int duration, int color) {
        showMessageText(getString(resId), duration, color);
    }

    public void showMessage(String text, int duration, int color) {
        showMessageText(text, duration, color);
    }

    public void showMessageResource(int resId, int duration, int color) {
        showMessageText(getString(resId), duration, color);
    }

    public void showMessageText(final String text, final int duration, int color) {
        if (text == null) return;
        runOnUiThread(() -> Toast.makeText(this, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show());
    }

    // ---------------------------------------------------------------- map and positions

    public void initMap(c map) {
        this.map = map;
        MapViewFragment.configureMap(map);
        aircraftMarker = homeMarker = null;
        map.setOnMapClickListener(ll -> {
            if (mode == FlightMode.GS) {
                addWaypoint(waypoints.size(), ll);
                refreshRoute();
            } else if (mode == FlightMode.POI || mode == FlightMode.FOCUS) {
                setPoiCenter(ll);
            }
        });
        map.setOnMapLongClickListener(this::addPoint);
        map.setOnMarkerClickListener(m -> {
            List<i> keys = new ArrayList<>(waypoints.keySet());
            if (keys.contains(m)) showWaypointDialog(keys.indexOf(m) + 1, waypoints.get(m));
            else if (points.containsKey(m)) showPoiDialog(new ArrayList<>(points.keySet()).indexOf(m));
            return keys.contains(m) || points.containsKey(m);
        });
        map.setOnMarkerDragListener(new c.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(i m) { }

            @Override
            public void onMarkerDrag(i m) { }

            @Override
            public void onMarkerDragEnd(i m) {
                WaypointMarker wp = waypoints.get(m);
                if (wp == null) return;
                wp.waypoint.latitude = m.getPosition().latitude;
                wp.waypoint.longitude = m.getPosition().longitude;
                refreshRoute();
            }
        });
        redrawWaypoints(false);
    }

    private i marker(LatLng ll, String title) {
        i m = map.addMarker(ll);
        m.setTitle(title);
        return m;
    }

    /**
     * The map's projection: the camera target sits at the view's centre, and 256 pixels span the
     * world at zoom 0.
     */
    private LatLng fromScreen(Point p) {
        View view = mapFragment.getView();
        LatLng target = map.getCameraTarget();
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, map.getCameraZoom()));
        return new LatLng(target.latitude - (p.y - view.getHeight() / 2.0) * degreesPerPixel * Math.max(0.01, Math.cos(Math.toRadians(target.latitude))),
                target.longitude + (p.x - view.getWidth() / 2.0) * degreesPerPixel);
    }

    public LatLng getAircraftLatLng() {
        return state != null && (state.latitude != 0 || state.longitude != 0) ? new LatLng(state.latitude, state.longitude) : null;
    }

    public LatLng getHomeLatLng() {
        return state != null && (state.homeLatitude != 0 || state.homeLongitude != 0) ? new LatLng(state.homeLatitude, state.homeLongitude) : null;
    }

    /**
     * The phone's position, which is the subject's position in follow and focus.
     */
    public LatLng getGpsLatLng(int unused) {
        return phoneLocation != null ? new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude()) : null;
    }

    private static double distance(LatLng a, LatLng b) {
        return Tools.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    private static float bearing(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[2];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[1];
    }

    // ---------------------------------------------------------------- location streaming

    public void startLocationTracking() {
        stopLocationTracking();
        if (phoneLocation == null) return;
        streamClient = new LocationStreamClient(phoneLocation);
        streamClient.start();
    }

    public void stopLocationTracking() {
        if (streamClient != null) {
            streamClient.shutdown();
            streamClient = null;
        }
    }

    // ---------------------------------------------------------------- pano

    public boolean canStartPano() {
        return checkConnected();
    }

    /**
     * Whether the aircraft is connected; if not, says so.
     */
    private boolean checkConnected() {
        if (connectionState == ConnectionState.CONNECTED) return true;
        showMessageResource(R.string.aircraft_not_connected, Toast.LENGTH_SHORT, Color.WHITE);
        return false;
    }

    public int getGimbalPitchLimit() {
        return -90;
    }

    private List<Integer> panoRows() {
        List<Integer> rows = new ArrayList<>();
        if (settings.panoType == 3) {
            for (int row : new int[] {settings.panoR1, settings.panoR2, settings.panoR3}) {
                if (row != getGimbalPitchLimit()) rows.add(row);
            }
        } else {
            // Types 0 to 2 are one to three rows, from level down in 30 degree steps.
            for (int n = 0; n <= settings.panoType; n++) rows.add(-30 * n);
        }
        return rows;
    }

    public int getShotCount() {
        return settings.numPic * panoRows().size();
    }

    /**
     * For each row, tilts the gimbal to the row's pitch, then takes numPic photos around the full
     * circle, waiting the configured delays before and after each photo.
     */
    public void startTask() {
        final List<Integer> rows = panoRows();
        final int total = getShotCount();
        panoState = TaskState.RUNNING;
        panoProgress = 0;
        panoTask = new Thread(() -> {
            try {
                for (int row : rows) {
                    tiltGimbal(row);
                    for (int shot = 0; shot < settings.numPic; shot++) {
                        Thread.sleep(settings.panoTimerBefore);
                        DJIDrone.getDjiCamera().startTakePhoto(new DJIExecuteResultCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                Log.d("VisionPlus", "pano photo at " + row + ": " + error.errorCode);
                            }
                        });
                        panoProgress++;
                        updatePanoProgress();
                        Thread.sleep(1000L + settings.panoTimerAdd);
                        yaw(360f / settings.numPic);
                    }
                }
            } catch (InterruptedException e) {
                Log.d("VisionPlus", "pano stopped at " + panoProgress + "/" + total);
            }
            gimbalSpeed.applyHoldAttitude();
            panoState = TaskState.READY;
            runOnUiThread(() -> {
                if (panoDialog != null && panoDialog.isAdded()) panoDialog.updateButtonText();
            });
        });
        panoTask.start();
    }

    /**
     * Tilts the gimbal to the pitch (degrees, 0 level) at 10 deg/s, then holds it.
     */
    private void tiltGimbal(int pitch) throws InterruptedException {
        for (int n = 0; n < 250 && !gimbalSpeed.isAtPitch(pitch); n++) {
            DJIDrone.getDjiGimbal().updateGimbalAttitude(new DJIGimbalRotation(true, pitch > gimbalSpeed.getPitchDegrees(), false, 100), null, null);
            Thread.sleep(40);
        }
        gimbalSpeed.applyHoldAttitude();
    }

    /**
     * Turns by the given degrees at 30 deg/s: the gimbal on an Inspire 1 in gimbal pano mode, the
     * aircraft otherwise.
     */
    private void yaw(float degrees) throws InterruptedException {
        boolean byGimbal = settings.aircraftType == 1 && settings.panoMode != 0;
        for (long end = System.currentTimeMillis() + (long) (degrees / 30 * 1000); System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (byGimbal) gimbalSpeed.rotateYaw(300, true);
            else yawRate(30f);
        }
        if (byGimbal) gimbalSpeed.applyHoldAttitude();
        else yawRate(0f);
    }

    public void stopTask(boolean userStop) {
        if (panoTask != null) panoTask.interrupt();
        panoState = TaskState.READY;
        if (panoDialog != null && panoDialog.isAdded()) panoDialog.updateButtonText();
    }

    public void updatePanoProgress() {
        int total = Math.max(1, getShotCount());
        if (panoDialog != null && panoDialog.isAdded()) panoDialog.updateProgress(panoProgress * 100 / total);
    }

    // ---------------------------------------------------------------- focus and follow

    public boolean canStartFocus() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public boolean canStartTracking() {
        if (!checkConnected()) return false;
        if (focusState != RunState.RUNNING && focusSubject() == null) {
            showMessageResource(R.string.gps_not_ready, 0, 1);
            return false;
        }
        return true;
    }

    public void startFocusTracking() {
        focusState = RunState.RUNNING;
        aircraftYaw = true;
    }

    public void stopFocusTracking(boolean userStop) {
        focusState = RunState.READY;
        aircraftYaw = false;
        DJIDrone.getDjiMC().setCourseLock(false);
        gimbalSpeed.applyHoldAttitude();
        if (focusDialog != null && focusDialog.isAdded()) focusDialog.updateButtonText();
    }

    public void selectFocusMode(int courseLock) {
        settings.setFocusCl2(courseLock);
        // The flight controller locks the course while focus runs.
        DJIDrone.getDjiMC().setCourseLock(focusState == RunState.RUNNING && courseLock == 1);
    }

    /**
     * The fixed subject starts at the map's centre; a tap on the map moves it.
     */
    public void prepareFocusSubject() {
        if (map != null && poiMarker == null) setPoiCenter(map.getCameraTarget());
    }

    /**
     * The focus subject: the fixed point on the map (subject 1) once one is set, else this device.
     */
    private LatLng focusSubject() {
        return settings.focusSubject == 1 && poiMarker != null ? poiMarker.getPosition() : getGpsLatLng(-1);
    }

    public void startFollowMe() {
        if (!checkConnected()) return;
        followingActive = true;
        followSubject = null;
        setFollowState(InitState.WAITING);
        handler.removeCallbacks(followTask);
        handler.post(followTask);
    }

    /**
     * Follow-me, every followTaskFreq ms while following: waits for a subject fix no less accurate
     * than followLocAcc metres, then flies followDist from the subject on the follow heading (a
     * bearing from north or, in course mode, from behind the subject's direction of travel) and
     * followAlt above the ground or, with the barometer reference, above this device's height when
     * following started, facing the subject.
     */
    private final Runnable followTask = new Runnable() {
        @Override
        public void run() {
            if (followMeState == InitState.READY) return;
            follow();
            handler.postDelayed(this, settings.followTaskFreq);
        }
    };

    private void follow() {
        if (phoneLocation != null && phoneLocation.getAccuracy() <= settings.followLocAcc) followSubject = phoneLocation;
        if (followSubject == null || connectionState != ConnectionState.CONNECTED) return;
        if (followMeState == InitState.WAITING) {
            if (settings.followAltitudeRef == 1) altitudeManager.calibrate();
            setFollowState(InitState.INITIALIZING);
            return;
        }
        if (followMeState == InitState.INITIALIZING) setFollowState(InitState.RUNNING);
        DJIAircraft ac = DJIDrone.getAircraft();
        LatLng subject = new LatLng(followSubject.getLatitude(), followSubject.getLongitude());
        double dist = distance(new LatLng(ac.latitude, ac.longitude), subject);
        float toSubject = bearing(ac.latitude, ac.longitude, subject.latitude, subject.longitude);
        boolean course = settings.followHeadingModeV2 == 1 && settings.followHeadingMode == 0;
        // A fix without a bearing (a subject standing still) keeps the last direction of travel.
        if (followSubject.hasBearing()) followCourse = followSubject.getBearing();
        double side = Math.toRadians(settings.followHeading + (course ? followCourse + 180 : 0));
        double north = dist * Math.cos(Math.toRadians(toSubject)) + settings.followDist * Math.cos(side);
        double east = dist * Math.sin(Math.toRadians(toSubject)) + settings.followDist * Math.sin(side);
        // The tuning values are in the virtual stick's units, as FollowDebugPanel sends them: 1000 is
        // 30 m/s forward or sideways and 150 deg/s of yaw. The sensitivity raises the gains up to twice.
        float gain = 1 + settings.followSensi / 50, forward = 0, right = 0, yaw = 0, climb = 0;
        if (settings.followEnableHorizontal) {
            double h = Math.toRadians(ac.heading);
            forward = clamp((float) (north * Math.cos(h) + east * Math.sin(h)) * settings.followPitchSpeedMult * gain, settings.followMaxPitchSpeed) * 0.03f;
            right = clamp((float) (east * Math.cos(h) - north * Math.sin(h)) * settings.followPitchSpeedMult * gain, settings.followRollSpeed) * 0.03f;
            // At most followHorizonSpeedMult m/s, or followVeloMaxSpeedMult times the subject's speed
            // once it moves faster than followVelThreshold m/s.
            float speed = followSubject.getSpeed(), max = speed > settings.followVelThreshold
                    ? Math.max(settings.followHorizonSpeedMult, settings.followVeloMaxSpeedMult * speed) : settings.followHorizonSpeedMult;
            float scale = (float) Math.min(1, max / Math.max(0.01, Math.hypot(forward, right)));
            forward *= scale;
            right *= scale;
        }
        float ground = settings.followAltitudeRef == 1 ? altitudeManager.getRelativeAltitude() : 0;
        // With the RC sticks on, the pilot keeps the yaw and the height.
        if (!settings.followRcSticks) {
            yaw = clamp(turn(toSubject, ac.heading) * settings.followYawSpeedMultV3 * gain, settings.followYawSpeedMult * 100);
            // The yaw acceleration is the most the yaw changes from one round to the next (0: no limit).
            if (settings.followYawAcc > 0) yaw = followYaw + clamp(yaw - followYaw, settings.followYawAcc);
            followYaw = yaw;
            climb = clamp(ground + settings.followAlt - ac.altitude, 3);
        }
        virtualStick(followDebugPanel.validCtrlMode(), yaw * 0.15f, forward, right, climb);
        if (settings.followAutoGimbal) {
            gimbalSpeed.rotateToAngle((float) Math.max(dist, 0.1), ac.altitude, ground + settings.followSubjHeight, true,
                    toSubject + settings.followFocusOffset, settings.followGimbalPitchSpeedDiv);
            followGimbalMoving = true;
        } else if (followGimbalMoving) {
            // Switched to manual while following: the gimbal stops where it is.
            followGimbalMoving = false;
            gimbalSpeed.applyHoldAttitude();
        }
    }

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * The shorter turn, -180 to 180 degrees, from a heading to a bearing.
     */
    private static float turn(float bearing, double heading) {
        return (float) (((bearing - heading) % 360 + 540) % 360 - 180);
    }

    public void stopGroundStation() {
        followingActive = false;
        gimbalSpeed.applyHoldAttitude();
        setFollowState(InitState.READY);
        DJIDrone.getDjiGroundStation().stopMission(missionResult(null, null));
    }

    private void setFollowState(InitState newState) {
        followMeState = newState;
        if (followDialog != null && followDialog.isAdded()) followDialog.notifyStateChanged();
    }

    // ---------------------------------------------------------------- POI

    /**
     * Starts the orbit; while the aircraft orbits, the same button stops it.
     */
    public void startPoiMission() {
        if (!checkConnected()) return;
        if (DJIDrone.getAircraft().mission == DJIAircraft.MISSION_HOT_POINT) {
            gimbalSpeed.applyHoldAttitude();
            DJIDrone.getDjiGroundStation().stopMission(missionResult(null, null));
            return;
        }
        // The orbit's centre: the point set on the map, else the first point of interest, else the phone, else the aircraft.
        LatLng center = poiMarker != null ? poiMarker.getPosition() : points.isEmpty() ? getGpsLatLng(-1) : points.keySet().iterator().next().getPosition();
        if (center == null) center = getAircraftLatLng();
        if (center == null) return;
        DJIHotPointInitializationInfo info = new DJIHotPointInitializationInfo();
        info.latitude = center.latitude;
        info.longitude = center.longitude;
        info.altitude = settings.poiAlt;
        info.radius = settings.poiRadius;
        // The Inspire's speed is in degrees a second, the others' in metres a second along the circle.
        info.angularVelocity = aircraftType == AircraftType.INSPIRE ? settings.poiSpeed : (float) Math.toDegrees(settings.poiSpeed / Math.max(1, settings.poiRadius));
        info.clockwise = settings.poiSurrDir == 0;
        info.heading = settings.poiIntDir;
        // The Phantom's dialog offers only the first two ways in.
        info.navigationMode = aircraftType == AircraftType.INSPIRE ? settings.poiNavMode : Math.min(settings.poiNavMode, 1);
        info.ascentFirst = settings.poiAscentFirst;
        if (poiMarker == null && map != null) poiMarker = marker(center, "POI");
        if (poiMarker != null) poiMarker.setPosition(center);
        if (circle != null) circle.remove();
        circle = null;
        updateCircle(settings.poiRadius);
        DJIDrone.getDjiGroundStation().startHotPointMission(info, missionResult(null, null));
    }

    public void updateCircle(double radius) {
        if (map == null || poiMarker == null) return;
        if (circle == null) circle = map.addCircle(poiMarker.getPosition(), radius, Color.YELLOW);
        circle.setCenter(poiMarker.getPosition());
        circle.setRadius(radius);
    }

    /**
     * Puts the orbit's centre (or the fixed focus subject) at a map point. In POI mode the orbit
     * then starts from where the aircraft is: its distance is the radius and its height the altitude.
     */
    private void setPoiCenter(LatLng ll) {
        if (poiMarker == null) poiMarker = marker(ll, "POI");
        poiMarker.setPosition(ll);
        if (mode != FlightMode.POI) return;
        if (poiDialog == null || !poiDialog.isAdded()) {
            openModeDialog();
            getFragmentManager().executePendingTransactions();
        }
        LatLng ac = getAircraftLatLng();
        if (ac != null) poiDialog.setRadiusAndAltitude((float) distance(ac, ll), (float) altitude);
        else updateCircle(settings.poiRadius);
    }

    /**
     * Reports a mission command's failure, and runs the given step on the UI thread after it.
     */
    private DJIExecuteResultCallback missionResult(final Runnable ok, final Runnable failed) {
        return new DJIExecuteResultCallback() {
            @Override
            public void onResult(DJIError error) {
                runOnUiThread(() -> {
                    if (error.errorCode != 0) showMessageText(DJIError.getErrorDescriptionByErrcode(error.errorCode), 1, -1);
                    Runnable next = error.errorCode == 0 ? ok : failed;
                    if (next != null) next.run();
                });
            }
        };
    }

    public LinkedHashMap<i, MapTarget> getPoints() {
        return points;
    }

    public void removePoint(i marker) {
        points.remove(marker);
        marker.remove();
    }

    public void selectPoint(int delta) {
        GsPoiDialog dialog = (GsPoiDialog) getFragmentManager().findFragmentByTag("GsPoiDialog");
        if (dialog == null || points.isEmpty()) return;
        dialog.dismiss();
        showPoiDialog(Math.floorMod(dialog.index + delta, points.size()));
    }

    private void showPoiDialog(int index) {
        i marker = new ArrayList<>(points.keySet()).get(index);
        GsPoiDialog dialog = new GsPoiDialog();
        dialog.setup(marker, points.get(marker), index, points.size());
        showDialog(dialog);
    }

    public void importPoiFile(String path) {
        if (map == null) return;
        for (double[] row : readRows(path)) addPoint(new LatLng(row[0], row[1])).altitude = row.length > 2 ? (float) row[2] : 0;
    }

    private MapTarget addPoint(LatLng ll) {
        MapTarget target = new MapTarget(ll.latitude, ll.longitude);
        points.put(marker(ll, "POI " + (points.size() + 1)), target);
        return target;
    }

    // ---------------------------------------------------------------- waypoints

    public void importMissionFile(String path) {
        if (map == null) return;
        for (i marker : waypoints.keySet()) marker.remove();
        waypoints.clear();
        for (double[] row : readRows(path)) {
            WaypointMarker wp = addWaypoint(waypoints.size(), new LatLng(row[0], row[1]));
            if (row.length > 2) wp.waypoint.altitude = (float) row[2];
        }
        redrawWaypoints(false);
        GroundStationReportDialog dialog = new GroundStationReportDialog();
        dialog.setWaypoints(waypoints);
        dialog.setFilePath(path);
        dialog.setPageMode(0);
        showDialog(dialog);
    }

    /**
     * The mission and point-of-interest file format: one point a line, comma-separated latitude,
     * longitude and, optionally, altitude in metres.
     */
    private static List<double[]> readRows(String path) {
        List<double[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] parts = line.trim().split("\\s*,\\s*");
                if (parts.length < 2) continue;
                double[] row = new double[parts.length];
                for (int n = 0; n < parts.length; n++) row[n] = Double.parseDouble(parts[n]);
                rows.add(row);
            }
        } catch (IOException | NumberFormatException e) {
            Log.w("VisionPlus", "cannot read " + path, e);
        }
        return rows;
    }

    private WaypointMarker addWaypoint(int index, LatLng ll) {
        WaypointMarker wp = new WaypointMarker(ll.latitude, ll.longitude);
        wp.waypoint.altitude = Math.max(settings.gsMinAlt, 30);
        wp.waypoint.speed = settings.gsHorizontalSpeed;
        List<Map.Entry<i, WaypointMarker>> entries = new ArrayList<>(waypoints.entrySet());
        waypoints.clear();
        for (int n = 0; n <= entries.size(); n++) {
            if (n == index) {
                i m = marker(ll, String.valueOf(index + 1));
                m.setDraggable(true);
                waypoints.put(m, wp);
            }
            if (n < entries.size()) waypoints.put(entries.get(n).getKey(), entries.get(n).getValue());
        }
        return wp;
    }

    private Map.Entry<i, WaypointMarker> waypointEntry(int index1Based) {
        int n = 1;
        for (Map.Entry<i, WaypointMarker> entry : waypoints.entrySet()) {
            if (n++ == index1Based) return entry;
        }
        return null;
    }

    public void showMissionDialog(int pageMode) {
        GroundStationReportDialog dialog = new GroundStationReportDialog();
        dialog.setWaypoints(waypoints);
        dialog.setPageMode(pageMode);
        if (state != null) dialog.setVehicleStatus((int) state.battery, state.satelliteCount);
        showDialog(dialog);
    }

    /**
     * Sends the waypoints, each with its gimbal pitch, and the mission settings to the aircraft,
     * which then flies them in order; without auto take-off the aircraft must be in the air.
     */
    public void startGroundStation() {
        if (!checkConnected()) return;
        drawingPath = false;
        if (!settings.gsAutoTakeoff && DJIDrone.getAircraft().altitude <= 0) {
            showMessageResource(R.string.gs_takeoff_onground, Toast.LENGTH_SHORT, Color.WHITE);
            return;
        }
        DJIGroundStationTask task = new DJIGroundStationTask();
        task.finishAction = settings.gsFinishAction;
        task.repeatNum = settings.gsRepeatNum;
        task.headingMode = settings.gsHeadingMode;
        // The speed the report times the route with: the Inspire's mission speed, else each waypoint's own.
        task.speed = aircraftType == AircraftType.INSPIRE ? Math.max(1, Math.min(15, settings.gsHorizontalSpeed)) : 0;
        task.rcSpeed = settings.gsRcSpeed;
        task.goHomeAltitude = settings.gsSafeArea;
        task.autoGimbal = settings.gsAutoGimbal;
        List<DJIGroundStationWaypoint> mission = new ArrayList<>();
        for (WaypointMarker wp : waypoints.values()) {
            // The gimbal there: the waypoint's own mode, else the mission's default; 1 toward its target, 2 its own pitch.
            int gimbal = wp.gimbalMode != 0 ? wp.gimbalMode : settings.gsDefGimbalCtrl;
            if (gimbal == 1) computeGimbalPitch(wp);
            wp.waypoint.gimbalPitch = gimbal == 2 || gimbal == 1 && wp.target != null ? wp.gimbalPitch : Float.NaN;
            mission.add(wp.waypoint);
        }
        DJIDrone.getDjiGroundStation().startWaypointMission(mission, task, missionResult(null, null));
    }

    public void showWaypointDialog(int index1Based, WaypointMarker waypoint) {
        if (markerDialog != null && markerDialog.isAdded()) markerDialog.dismiss();
        markerDialog = new MarkerInfoDialog();
        markerDialog.setMarker(waypoint);
        markerDialog.setWaypointIndex(index1Based, waypoints.size());
        showDialog(markerDialog);
    }

    /**
     * Batch mode: the dialog edits a copy of waypoint 1, and its OK gives those values to every
     * waypoint.
     */
    private void showBatchDialog() {
        final WaypointMarker all = new WaypointMarker(0, 0);
        copyWaypoint(waypoints.values().iterator().next(), all);
        final MarkerInfoDialog dialog = new MarkerInfoDialog();
        dialog.setMarker(all);
        dialog.setWaypointIndex(-1, waypoints.size());
        dialog.setDismissListener(d -> {
            if (!dialog.confirmed) return;
            for (WaypointMarker wp : waypoints.values()) {
                copyWaypoint(all, wp);
                if (wp.gimbalMode == 1) computeGimbalPitch(wp);
            }
            refreshRoute();
        });
        showDialog(dialog);
    }

    private static void copyWaypoint(WaypointMarker from, WaypointMarker to) {
        DJIGroundStationWaypoint f = from.waypoint, t = to.waypoint;
        t.altitude = f.altitude;
        t.speed = f.speed;
        t.stayTime = f.stayTime;
        t.heading = f.heading;
        t.turnMode = f.turnMode;
        t.removeAllAction();
        for (int n = 0; n < f.action.actionList.size(); n++) t.addAction(f.action.actionList.get(n), f.action.paramList.get(n));
        t.action.actionRepeat = f.action.actionRepeat;
        to.gimbalMode = from.gimbalMode;
        to.gimbalPitch = from.gimbalPitch;
    }

    public void selectMarker(int delta) {
        int index = markerDialog != null ? markerDialog.waypointIndex + delta : 1;
        Map.Entry<i, WaypointMarker> entry = waypointEntry(index);
        if (entry != null) showWaypointDialog(index, entry.getValue());
    }

    /**
     * Redraws the route and recomputes its length.
     */
    public void refreshRoute() {
        redrawWaypoints(false);
        updateRouteStats();
    }

    public void updateRouteStats() {
        double total = 0;
        WaypointMarker prev = null;
        for (WaypointMarker wp : waypoints.values()) {
            if (prev != null) total += Tools.distanceMeters(prev.waypoint.latitude, prev.waypoint.longitude, wp.waypoint.latitude, wp.waypoint.longitude);
            prev = wp;
        }
        routeDistance = total;
        if (markerDialog != null && markerDialog.isAdded()) markerDialog.updateDampingMax();
        updateStatus();
    }

    public void redrawWaypoints(boolean fit) {
        if (map == null) return;
        List<LatLng> path = new ArrayList<>();
        int n = 1, size = (int) (20 * getResources().getDisplayMetrics().density);
        for (Map.Entry<i, WaypointMarker> entry : waypoints.entrySet()) {
            LatLng ll = new LatLng(entry.getValue().waypoint.latitude, entry.getValue().waypoint.longitude);
            entry.getKey().setPosition(ll);
            // Waypoints show their number on the waypoint marker, as in the mission report.
            if (entry.getKey().getIcon() == null || !String.valueOf(n).equals(entry.getKey().getTitle()))
                entry.getKey().setIcon(Bitmap.createScaledBitmap(Tools.drawLabelOnBitmap(R.drawable.waypoint_marker, String.valueOf(n), this), size, size, true));
            entry.getKey().setTitle(String.valueOf(n));
            path.addAll(corner(n++, ll));
        }
        if (route == null) route = map.addPolyline(path, Color.CYAN, 4);
        route.setPoints(path);
    }

    public void removeWaypoint(int index1Based) {
        Map.Entry<i, WaypointMarker> entry = waypointEntry(index1Based);
        if (entry == null) return;
        entry.getKey().remove();
        waypoints.remove(entry.getKey());
        refreshRoute();
    }

    /**
     * Inserts a new waypoint halfway between this one and the next, or 20 m beyond the last.
     */
    public void insertWaypointAfter(int index, WaypointMarker marker) {
        Map.Entry<i, WaypointMarker> next = waypointEntry(index + 1);
        double lat = marker.waypoint.latitude, lng = marker.waypoint.longitude;
        LatLng ll = next != null ? new LatLng((lat + next.getValue().waypoint.latitude) / 2, (lng + next.getValue().waypoint.longitude) / 2)
                : new LatLng(lat + 20 / 111320.0, lng);
        addWaypoint(index, ll).waypoint.altitude = marker.waypoint.altitude;
        refreshRoute();
    }

    public void moveWaypoint(int index, WaypointMarker marker) {
        Map.Entry<i, WaypointMarker> entry = waypointEntry(index);
        if (entry != null) entry.getKey().setPosition(new LatLng(marker.waypoint.latitude, marker.waypoint.longitude));
        redrawWaypoints(false);
    }

    public void setMarkerHeading(int index0Based, short heading) {
        Map.Entry<i, WaypointMarker> entry = waypointEntry(index0Based + 1);
        if (entry != null) entry.getKey().setRotation(heading);
    }

    public short computeHeading(WaypointMarker marker, MapTarget target) {
        if (target == null) return marker.waypoint.heading;
        return (short) Math.round(bearing(marker.waypoint.latitude, marker.waypoint.longitude, target.latitude, target.longitude));
    }

    /**
     * Points the camera from the waypoint's altitude down at the target's altitude.
     */
    public void computeGimbalPitch(WaypointMarker marker) {
        if (marker.target == null) return;
        double dist = Tools.distanceMeters(marker.waypoint.latitude, marker.waypoint.longitude, marker.target.latitude, marker.target.longitude);
        double pitch = -Math.toDegrees(Math.atan2(marker.waypoint.altitude - marker.target.altitude, Math.max(dist, 0.1)));
        marker.gimbalPitch = (int) Math.round(Math.max(getGimbalPitchLimit(), Math.min(0, pitch)));
    }

    /**
     * Half the shorter of the two legs meeting at this waypoint, in whole metres.
     */
    public int getSegmentLimit(int index1Based) {
        Map.Entry<i, WaypointMarker> prev = waypointEntry(index1Based - 1), cur = waypointEntry(index1Based), next = waypointEntry(index1Based + 1);
        if (cur == null || prev == null || next == null) return 0;
        DJIGroundStationWaypoint p = prev.getValue().waypoint, c = cur.getValue().waypoint, n = next.getValue().waypoint;
        float legA = Tools.distanceMeters(p.latitude, p.longitude, c.latitude, c.longitude);
        float legB = Tools.distanceMeters(c.latitude, c.longitude, n.latitude, n.longitude);
        return (int) (Math.min(legA, legB) / 2);
    }

    /**
     * In the curved path mode, an interior waypoint's corner is cut by its damping distance (by
     * default the curve size's share of the shorter half leg) and drawn as a curve.
     */
    private List<LatLng> corner(int index1Based, LatLng c) {
        Map.Entry<i, WaypointMarker> prev = waypointEntry(index1Based - 1), next = waypointEntry(index1Based + 1);
        int limit = getSegmentLimit(index1Based);
        List<LatLng> points = new ArrayList<>();
        if (settings.gsPathMode != 1 || limit == 0) {
            points.add(c);
            return points;
        }
        DJIGroundStationWaypoint w = waypointEntry(index1Based).getValue().waypoint, p = prev.getValue().waypoint, nx = next.getValue().waypoint;
        float d = Math.min(limit, w.dampingDistance > 0.2f ? w.dampingDistance : limit * settings.gsDefaultCurveSize / 100);
        double fa = d / distance(c, new LatLng(p.latitude, p.longitude)), fb = d / distance(c, new LatLng(nx.latitude, nx.longitude));
        LatLng a = new LatLng(c.latitude + (p.latitude - c.latitude) * fa, c.longitude + (p.longitude - c.longitude) * fa);
        LatLng b = new LatLng(c.latitude + (nx.latitude - c.latitude) * fb, c.longitude + (nx.longitude - c.longitude) * fb);
        for (int k = 0; k <= 8; k++) {
            double t = k / 8.0, u = 1 - t;
            points.add(new LatLng(u * u * a.latitude + 2 * u * t * c.latitude + t * t * b.latitude, u * u * a.longitude + 2 * u * t * c.longitude + t * t * b.longitude));
        }
        return points;
    }

    public void maybeDrawCurve(int index1Based) {
        redrawWaypoints(false);
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    // ---------------------------------------------------------------- camera

    public void formatSdCard() {
        new AlertDialog.Builder(this).setMessage(R.string.format_sdcard_confirm)
                .setPositiveButton(R.string.btn_dlg_ok, (dialog, which) -> DJIDrone.getDjiCamera().formatSDCard(this::showResult))
                .setNegativeButton(R.string.btn_dlg_cancel, null).show();
    }

    /** The Inspire camera's push: the camera panels read these settings from the static fields. */
    public void onEventMainThread(DataCameraGetPushShotParams shot) {
        whiteBalance = shot.getWhiteBalance();
        colorTemp = shot.getColorTemp();
        videoResolution = shot.getVideoResolution();
        videoRate = shot.getVideoRate();
        saturation = shot.getSaturation();
        sharpness = shot.getSharpness();
        contrast = shot.getContrast();
        digitalFilter = shot.getDigitalFilter();
    }

    public void resetCameraSettings() {
        DJIDrone.getDjiCamera().restoreCameraDefaultSettings(this::showResult);
    }

    private void showResult(DJIError error) {
        showMessageText(DJIError.getErrorDescriptionByErrcode(error.errorCode), 0, -1);
    }

    // ---------------------------------------------------------------- voice, warnings and custom keys

    /**
     * Each telemetry reading: voice and warnings, and the dynamic home point, which keeps the
     * aircraft's home at this device while following.
     */
    private void updateFeedback(LatLng ac, LatLng home, LatLng phone) {
        voice.update(state, ac != null && home != null ? distance(ac, home) : 0);
        if (settings.dynHp && followMeState == InitState.RUNNING && phone != null && !phone.equals(home)) {
            DJIDrone.getDjiMC().setHomePoint(phone.latitude, phone.longitude, missionResult(null, null));
        }
    }

    /**
     * C1 (1) or C2 (2) on the remote: a press runs the action chosen for the mode, a long press the
     * long-press one.
     */
    private void onCustomKey(int button, boolean longPress) {
        SettingsStore s = settings;
        // One row a mode, in FlightMode's order.
        int[][] keys = {{s.keyC1Fpv, s.keyC2Fpv}, {s.keyC1Gs, s.keyC2Gs}, {s.keyC1Follow, s.keyC2Follow},
                {s.keyC1Orbit, s.keyC2Orbit}, {s.keyC1Focus, s.keyC2Focus}, {s.keyC1Pano, s.keyC2Pano}};
        runKeyAction(longPress ? (button == 1 ? s.keyC1Lp2 : s.keyC2Lp2) : keys[mode.ordinal()][button - 1]);
    }

    /**
     * Runs the custom_keys entry at this position.
     */
    private void runKeyAction(int action) {
        switch (action) {
            case 0: // a waypoint where the aircraft is
                LatLng ac = getAircraftLatLng();
                if (ac != null && map != null) {
                    addWaypoint(waypoints.size(), ac);
                    refreshRoute();
                }
                break;
            case 1:
                shutter.takePhoto();
                break;
            case 2:
                removeWaypoint(waypoints.size());
                break;
            case 3:
                shutter.toggleRecord();
                break;
            case 4: // the gimbal level, or 15 degrees up (7) or down (8)
            case 7:
            case 8:
                final int pitch = action == 4 ? 0 : Math.max(getGimbalPitchLimit(), Math.min(0, gimbalSpeed.getPitchDegrees() + (action == 7 ? 15 : -15)));
                new Thread(() -> {
                    try {
                        tiltGimbal(pitch);
                    } catch (InterruptedException e) {
                        gimbalSpeed.applyHoldAttitude();
                    }
                }).start();
                break;
            case 5: // faster (5) or slower (6) by one, in the mode's speed setting and its dialog's range
            case 6:
                int step = action == 5 ? 1 : -1;
                if (mode == FlightMode.GS) settings.setGsHorizontalSpeed(Math.max(-15, Math.min(15, settings.gsHorizontalSpeed + step)));
                if (mode == FlightMode.FOCUS) settings.setFocusJoySpeed((int) Math.max(0, Math.min(100, settings.focusJoySpeed + step)));
                if (mode == FlightMode.POI) {
                    float max = aircraftType == AircraftType.INSPIRE ? (float) DJIHotPointInitializationInfo.maxAngularVelocityForRadius(settings.poiRadius) : 16;
                    settings.setPoiSpeed(Math.max(aircraftType == AircraftType.INSPIRE ? 0 : 1, Math.min(max, settings.poiSpeed + step)));
                    restartOrbit();
                }
                break;
            case 9:
                swapMapAndVideo();
                break;
            case 10:
                settings.setPoiSurrDir(settings.poiSurrDir == 0 ? 1 : 0);
                restartOrbit();
                break;
            case 11: // pause following, or follow again
                if (followMeState == InitState.RUNNING) stopGroundStation();
                else if (mode == FlightMode.FOLLOW_ME) startFollowMe();
                break;
            case 12:
                if (mode == FlightMode.FOCUS) stopFocusTracking(true);
                else if (mode == FlightMode.PANO) stopTask(true);
                else stopGroundStation();
                break;
            case 13:
                cameraSettings.toggleVisibility();
                break;
            case 14:
                findViewById(R.id.btn_vr).performClick();
                break;
            case 15: // follow closer (15) or farther (16) by a metre, within the follow dialog's 0..100 m
            case 16:
                settings.setFollowDist(Math.max(0, Math.min(100, settings.followDist + (action == 15 ? -1 : 1))));
                break;
            default:
                break;
        }
    }

    /**
     * A running orbit stops and starts again with the orbit settings as they are now.
     */
    private void restartOrbit() {
        if (state == null || state.mission != DJIAircraft.MISSION_HOT_POINT) return;
        startPoiMission();
        startPoiMission();
    }

    /**
     * The map takes the full screen and the video the map's corner, drawn above the rest, or back.
     */
    private void swapMapAndVideo() {
        View mapView = findViewById(R.id.map_container), video = findViewById(R.id.video_root);
        ViewGroup.LayoutParams corner = mapView.getLayoutParams();
        mapView.setLayoutParams(video.getLayoutParams());
        video.setLayoutParams(corner);
        video.setTranslationZ(video.getTranslationZ() == 0 ? 1 : 0);
    }

    // ---------------------------------------------------------------- nested types

    public enum AircraftType { VISION, INSPIRE, GOPRO }

    public static final class DroneModel {
        public static final AircraftType INSPIRE = AircraftType.INSPIRE;
    }

    public enum FlightMode { FPV, GS, FOLLOW_ME, POI, FOCUS, PANO }

    public enum InitState { READY, WAITING, INITIALIZING, RUNNING }

    public enum RunState { READY, RUNNING }

    public enum TaskState { READY, RUNNING }

    public enum ConnectionState { DISCONNECTED, CONNECTED }

    public static class MapTarget {
        public final double latitude, longitude;
        public float altitude;

        public MapTarget(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static class CountHolder {
        public final int value;

        public CountHolder(int value) {
            this.value = value;
        }
    }

    public static class IntHolder {
        public final int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    public static class DoubleHolder {
        public final double value;

        public DoubleHolder(double value) {
            this.value = value;
        }
    }

    public static class PointListHolder {
        public final ArrayList<Point> points;

        public PointListHolder(ArrayList<Point> points) {
            this.points = points;
        }
    }

    public static class TouchUpHolder { }

    public static class AccountClickedEvent { }

    public static class ModePopupDismissedEvent { }

    public static class CallbackHolder {
        public Callback callback;

        public interface Callback {
            void onResult(int result);
        }
    }

    public static class TokenTestEvent extends CallbackHolder {
        public interface Callback extends CallbackHolder.Callback { }

        public TokenTestEvent(Callback callback) {
            this.callback = callback;
        }
    }

    public static class PendingResult {
        public final boolean cancelable;
        public final Callback callback;

        public interface Callback {
            void onResult(int result, String detail);
        }

        public PendingResult(boolean cancelable) {
            this(cancelable, null);
        }

        public PendingResult(boolean cancelable, Callback callback) {
            this.cancelable = cancelable;
            this.callback = callback;
        }
    }

    public static class ManualSyncEvent extends PendingResult {
        public interface Callback extends PendingResult.Callback { }

        public ManualSyncEvent(boolean cancelable, Callback callback) {
            super(cancelable, callback);
        }
    }

    public static class ScreenshotEvent {
        public final String prefix, label;
        public final long timestamp;

        public ScreenshotEvent(String prefix, String label, long timestamp) {
            this.prefix = prefix;
            this.label = label;
            this.timestamp = timestamp;
        }
    }

    public static class ZoomChangedEvent { }

    public static class DepthOffsetChangedEvent { }

    public static class VideoStartedEvent { }

    public static class VrSettingsChangedEvent { }

    public static class ExitVrEvent { }
}
