/*
 * Keeps the app's user settings as public fields. loadSettings reads them all from SharedPrefs,
 * and each setter updates one field, then writes it back under the same key that loadSettings
 * reads. Some setters also call onChanged on one registered listener, and a few send values to the
 * aircraft through the DJI SDK: return-to-home altitude, height limit, image transmitter channel
 * and double output. loadSettings goes through setAircraftType, setCamBroken and
 * setCameraControls, which can call their listeners, so those three listeners must be registered
 * before it runs. Other code reads the public fields directly once loading is done.
 */
package com.alnetra.visionplus2;

import android.content.Context;
import android.util.Log;

import com.alnetra.visionplus2.manager.SharedPrefs;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitter;
import dji.sdk.api.MainController.DJIFlyLimitParameter;
import dji.sdk.api.MainController.DJIMainController;
import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.interfaces.DJIExecuteResultCallback;

public class SettingsStore {
	/**
	 * Passed to every SharedPrefs read and write. It is set once in the constructor and never
	 * replaced.
	 */
	private Context context;

	/**
	 * Read from "autosync-retry" and "h-l-v2". Only autosyncRetry has a setter here; homeLockTime
	 * changes only when loadSettings runs.
	 */
	public long autosyncRetry,homeLockTime;
    /**
     * Loaded with a default of 13 when "boost-db" has no stored value.
     */
    public int boostDb;
	/**
	 * Holds the last channel stored under "img-chan". setImgChan treats 0x20 as auto select, and
	 * 0x20 is also the load default.
	 */
	public int imgChan;

    // for orbit
	public int focusSubject;
	public boolean focusAcYaw;

	/**
	 * All three load as 0 when absent. In this class they get other values only through resetPoiB,
	 * resetFocusB and resetVrB.
	 */
	public int poiB, focusB, vrB;
	/**
	 * Loads as -1 when nothing is stored.
	 */
	public int lastSeenAnnounce;


    /**
     * Stays -1 until the aircraft accepts a value in setGohomeAltitude. It is never persisted, so
     * every new instance starts again at -1.
     */
    public double gohomeAltitude = -1;
    /**
     * Uses the same -1 sentinel. setFlyLimitHeight changes it only on success and stores the
     * short-truncated value.
     */
    public double flyLimitHeight = -1;


    /**
     * Stores the context only. Every setting keeps its Java default (0, false or null) until
     * loadSettings is called.
     */
    public SettingsStore (Context c) {
		context = c;
	}
	
	/**
	 * Each setting is read with its own default when the key is missing. Every key string here
	 * must match its setter exactly; if it does not, the saved value is never read back and the
	 * default is used each time.
	 */
	public void loadSettings () {
		unit = SharedPrefs.getInt2(context, "unit", 1);
		batteryVoltage = SharedPrefs.getBoolean2(context, "battery-voltage", false);
		// Forcing -1 first makes prev in setAircraftType differ from any stored type except -1, so
		// the listener fires during loading. For example, a stored 0 gives prev -1 and t 0, so
		// aircraftTypeListener.onChanged runs. The setter also writes the value back to
		// "aircraft-v7".
		aircraftType = -1;
		setAircraftType (SharedPrefs.getInt2(context, "aircraft-v7", 0));
		streamType = SharedPrefs.getInt2(context, "stream-type", 2);
		streamTypeP3 = SharedPrefs.getInt2(context, "stream-typep3-v2", 1);
		videoFormat = SharedPrefs.getInt2(context, "video-format", 0);
		// Going through setCamBroken, and setCameraControls a few lines below, rewrites the stored
		// value and calls camBrokenListener and cameraControlsListener. Both listeners must
		// already be set.
		setCamBroken (SharedPrefs.getInt2(context, "cam-broken", 0));
		autoRecord = SharedPrefs.getBoolean2(context, "auto-record", false);
		autoBoost = SharedPrefs.getBoolean2(context, "auto-boost", false);
        boostDb = SharedPrefs.getInt2(context, "boost-db", 13);
		setCameraControls (SharedPrefs.getBoolean2(context, "camera-controls", true));
		gimbalGesture = SharedPrefs.getBoolean2(context, "gimbal-gesture", true);
		flightLogs = SharedPrefs.getBoolean2(context, "flight-logs", true);
		mapType = SharedPrefs.getInt2(context, "map-type", 4);
		autoGoHome = SharedPrefs.getBoolean2(context, "auto-gohome", false);
		fpvMode = SharedPrefs.getBoolean2(context, "fpvmode", false);
		// The altitude limits for this mode default to 500 for the maximum and 5 for the minimum.
		gsMaxAlt = SharedPrefs.getFloat2(context, "gs-maxalt-v2", 500);
		gsMinAlt = SharedPrefs.getFloat2(context, "gs-minalt", 5);
		gsAutoGimbal = SharedPrefs.getBoolean2(context, "gs-autogimbal", false);

		gridLine = SharedPrefs.getInt2(context, "gridline-v2", 0);
		healthyDronesHash = SharedPrefs.getString2(context, "healthydrones-hash", "");
		hdAutoSync = SharedPrefs.getBoolean2(context, "hd-autosync", false);
		hdPhotoSync = SharedPrefs.getInt2(context, "hd-photosync", 1);
		autosyncRetry = SharedPrefs.getLong2(context, "autosync-retry", 0);
		aircraftSwitcherSeen = SharedPrefs.getBoolean2(context, "aircraft-switcher-seen-v2", false);

		// These are plain float and boolean reads with no listener involved, so they are safe to
		// reorder.
		vrDepthOffset = SharedPrefs.getFloat2(context, "vr-depthoffset", 0.016f);
		vrGimbalSpeed = SharedPrefs.getFloat2(context, "vr-gimbalspeed", 3);
		vrEnableUi = SharedPrefs.getBoolean2(context, "vr-enableui", true);
		vrHeadTracking = SharedPrefs.getBoolean2(context, "vr-headtracking", true);

		// Each C1/C2 pair is read from its own key. Several keys carry a -v2 suffix, which the
		// matching setters below use as well.
		keyC1Pano = SharedPrefs.getInt2(context, "key-c1pano", 3);
		keyC2Pano = SharedPrefs.getInt2(context, "key-c2pano", 1);
		keyC1Focus = SharedPrefs.getInt2(context, "key-c1focus", 3);
		keyC2Focus = SharedPrefs.getInt2(context, "key-c2focus", 1);
		keyC1Fpv = SharedPrefs.getInt2(context, "key-c1fpv-v2", 3);
		keyC2Fpv = SharedPrefs.getInt2(context, "key-c2fpv-v2", 1);
		keyC1Gs = SharedPrefs.getInt2(context, "key-c1gs-v2", 0);
		keyC2Gs = SharedPrefs.getInt2(context, "key-c2gs-v2", 6);
		keyC1Orbit = SharedPrefs.getInt2(context, "key-c1orbit-v2", 5);
		keyC2Orbit = SharedPrefs.getInt2(context, "key-c2orbit-v2", 10);
		keyC1Follow = SharedPrefs.getInt2(context, "key-c1follow-v2", 3);
		keyC2Follow = SharedPrefs.getInt2(context, "key-c2follow-v2", 1);
		keyC1Lp2 = SharedPrefs.getInt2(context, "key-c1-lp2-v2", 13);
		keyC2Lp2 = SharedPrefs.getInt2(context, "key-c2-lp2-v2", 14);

		// Uses getDouble rather than the *2 readers, matching the putDouble calls in setLastLat
		// and setLastLong. The default is 0d for both.
		lastLat = SharedPrefs.getDouble(context, "last-lat", 0d);
		lastLong = SharedPrefs.getDouble(context, "last-long", 0d);

		mapZoom = SharedPrefs.getBoolean2(context, "map-zoom", true);
		mapLock = SharedPrefs.getBoolean2(context, "map-lock", true);
		showGps = SharedPrefs.getBoolean2(context, "showgps", false);
		cammodeTimer = SharedPrefs.getInt2(context, "cammode-timer", 1000);
		dblOutput = SharedPrefs.getBoolean2(context, "dbl-output", false);
		// With no stored value, the channel starts at 0x20, the auto-select value in setImgChan.
		imgChan = SharedPrefs.getInt2(context, "img-chan", 0x20);
		decodingMode = SharedPrefs.getInt2(context, "decoding-mode-v2", 1);
		vrZoomPercent = SharedPrefs.getFloat2(context, "vr-zoompercent-v2", 55f);
		vrAspect = SharedPrefs.getInt2(context, "vr-aspect", 0);

		panoMode = SharedPrefs.getInt2(context, "pano-mode-v2", 0);
		panoTimerAdd = SharedPrefs.getInt2(context, "pano-timeradd", 0);
		panoTimerBefore = SharedPrefs.getInt2(context, "pano-timerbefore", 0);
		panoType = SharedPrefs.getInt2(context, "pano-type-v2", 1);
		numPic = SharedPrefs.getInt2(context, "num-pic", 8);
		panoR1 = SharedPrefs.getInt2(context, "pano-r1", 0);
		// The three pano rows default to 0, -45 and -90.
		panoR2 = SharedPrefs.getInt2(context, "pano-r2", -45);
		panoR3 = SharedPrefs.getInt2(context, "pano-r3", -90);

		ccAltPa = SharedPrefs.getFloat2(context, "cc-altpa", 20);
		ccAltPb = SharedPrefs.getFloat2(context, "cc-altpb", 40);
		ccAltPoi = SharedPrefs.getFloat2(context, "cc-altpoi", 20);
		ccSpeed = SharedPrefs.getFloat2(context, "cc-speed", 8);
		// The two multipliers default to 8 and 200 and use separate keys, each ending in -v2.
		ccHorizontalSpeedMult = SharedPrefs.getFloat2(context, "cc-horizontalspeedmult-v2", 8);
		ccHorizontalSpeedMultP2 = SharedPrefs.getFloat2(context, "cc-horizontalspeedmultP2-v2", 200);

		poiGimbalCtrl = SharedPrefs.getBoolean2(context, "poi-gimbalctrl", true);
		poiSubjAltitude = SharedPrefs.getFloat2(context, "poi-subjaltitude", 1);
		focusPoiAlt = SharedPrefs.getFloat2(context, "focus-poialt", 1);
		focusCl2 = SharedPrefs.getInt2(context, "focus-cl2", 0);
		focusRcMode = SharedPrefs.getInt2(context, "focus-rcmode", 1);
		focusAcYaw = SharedPrefs.getBoolean2(context, "focus-acyaw", false);
		focusJoySpeed = SharedPrefs.getFloat2(context, "focus-joyspeed", 100);
		focusSubject = SharedPrefs.getInt2(context, "focus-subject", 0);

		poiAlt = SharedPrefs.getFloat2(context, "poi-alt", 30);
		poiRadius = SharedPrefs.getFloat2(context, "poi-radius", 5);
		poiSpeed = SharedPrefs.getFloat2(context, "poi-speed", 2);
		poiMinYaw = SharedPrefs.getFloat2(context, "poi-minyaw-v3", 100);
		poiMode = SharedPrefs.getBoolean2(context, "poi-mode-v3", true);
		poiRate = SharedPrefs.getFloat2(context, "poi-rate-v2", 10);
		poiLeashDist = SharedPrefs.getFloat2(context, "poi-leash-dist-v2", 3);
		poiPitchSpeedMult = SharedPrefs.getFloat2(context, "poi-pitchspeedmult-v4", 100);
		poiYawSpeedMult = SharedPrefs.getFloat2(context, "poi-yawspeedmult-v4", 110);
		poiIntDir = SharedPrefs.getInt2(context, "poi-intdir", 0);
		poiNavMode = SharedPrefs.getInt2(context, "poi-navmode", 0);
		poiSurrDir = SharedPrefs.getInt2(context, "poi-surrdir", 0);
		poiB = SharedPrefs.getInt2(context, "poi-b", 0);
		focusB = SharedPrefs.getInt2(context, "focus-b", 0);
		vrB = SharedPrefs.getInt2(context, "vr-b", 0);

		// The key "h-l-v2" fills homeLockTime. No method in this class writes that key.
		homeLockTime = SharedPrefs.getLong2(context, "h-l-v2", 0);
		// -1 is returned when no announcement index has been stored yet.
		lastSeenAnnounce = SharedPrefs.getInt2(context, "lastseen-announce", -1);

		poiAscentFirst = SharedPrefs.getBoolean2(context, "poi-ascentfirst", true);
		// The default is an empty string. setLocale stores the language with an optional
		// "_COUNTRY" suffix.
		locale = SharedPrefs.getString2(context, "locale-v3", "");


		gsMinDist = SharedPrefs.getFloat2(context, "gs-mindist-v2", 0);
		gsSafeArea = SharedPrefs.getFloat2(context, "gs-safearea", 500);
		gsAutoTakeoff = SharedPrefs.getBoolean2(context, "gs-autotakeoff", true);

		batteryWarningThreshold = SharedPrefs.getInt2(context, "battery-warning-threshold", 25);
		gpsWarningThreshold = SharedPrefs.getInt2(context, "gps-warning-threshold",6);
		gsHeadingMode = SharedPrefs.getInt2(context, "gs-headingmode",0);
		gsSpeedControl = SharedPrefs.getInt2(context, "gs-speedcontrol",0);
		gsPathMode = SharedPrefs.getInt2(context, "gs-pathmode-v2", 1);
		gsDefGimbalCtrl = SharedPrefs.getInt2(context, "gs-defgimbalctrl",0);
		gsDefRotaDir = SharedPrefs.getInt2(context, "gs-defrotadir",0);
		gsFinishAction = SharedPrefs.getInt2(context, "gs-finishaction",0);
		gsHorizontalSpeed = SharedPrefs.getFloat2(context, "gs-horizontalspeed-v3", 8);
		gsDefaultCurveSize = SharedPrefs.getFloat2(context, "gs-defaultcurvesize", 75);
		gsAngleSpeed = SharedPrefs.getFloat2(context, "gs-anglespeed", 100);
		gsRcSpeed = SharedPrefs.getFloat2(context, "gs-rcspeed-v3", 10);
		gsRepeatNum = SharedPrefs.getInt2(context, "gs-repeatnum", 0);
		p2TakePhotoWhileRecord = SharedPrefs.getInt2(context, "p2-takephotowhilerecord", 0);

		followHeading = SharedPrefs.getFloat2(context, "follow-heading", 0);
		followHeadingModeV2 = SharedPrefs.getInt2(context, "follow-headingmodev2", 0);
		followAltitudeRef = SharedPrefs.getInt2(context, "follow-altituderef", 0);
		followRcSticks = SharedPrefs.getBoolean2(context, "follow-rcsticks", false);
		followLocAcc = SharedPrefs.getFloat2(context, "follow-locacc-v4", 15);
		followVelThreshold = SharedPrefs.getFloat2(context, "follow-velthreshold", 5);
		followDist = SharedPrefs.getFloat2(context, "follow-dist-v2", 6);
		followSubjHeight = SharedPrefs.getFloat2(context, "follow-subj-height", 0.5f);
		followAutoGimbal = SharedPrefs.getBoolean2(context, "follow-autogimbal", true);
		followSensi = SharedPrefs.getFloat2(context, "follow-sensi", 0);
		followHeadingMode = SharedPrefs.getInt2(context, "follow-headingmode", 0);
		followAlt = SharedPrefs.getFloat2(context, "follow-alt-v2", 8);
		followYawAcc = SharedPrefs.getFloat2(context, "follow-yawacc-v3", 0);
		followRollSpeed = SharedPrefs.getFloat2(context, "follow-rollspeed-v3", 250);
		followGimbalPitchSpeedDiv = SharedPrefs.getFloat2(context, "follow-gimbalpitchspeeddiv-v3", 3);
		followPitchSpeedMult = SharedPrefs.getFloat2(context, "follow-pitchspeedmult-v4", 60);
		followHorizonSpeedMult = SharedPrefs.getFloat2(context, "follow-horizon-speedmult", 16);
		followVeloMaxSpeedMult = SharedPrefs.getFloat2(context, "follow-velomaxspeedmult", 3);
		// The key spelling "follow-yawpseedmult-v2x2" is used as-is and must stay identical in
		// setFollowYawSpeedMult.
		followYawSpeedMult = SharedPrefs.getFloat2(context, "follow-yawpseedmult-v2x2", 5);
		followFocusOffset = SharedPrefs.getFloat2(context, "follow-focus-offset", 0);
		followYawSpeedMultV3 = SharedPrefs.getFloat2(context, "follow-yawspeedmult-v3", 5);
		followTaskFreq = SharedPrefs.getInt2(context, "follow-taskfreq-v4", 100);
		followMaxPitchSpeed = SharedPrefs.getFloat2(context, "follow-maxpitchspeed-v3", 1000);
		followEnableHorizontal = SharedPrefs.getBoolean2(context, "follow-enable-horizontal", true);

		voiceEnable = SharedPrefs.getBoolean2(context, "voice-enable", true);
		voiceFreq = SharedPrefs.getInt2(context, "voice-freq", 60);
		voiceFeedbackFreq = SharedPrefs.getInt2(context, "voice-feedback-freq", 20);
		altitudeFeedback = SharedPrefs.getBoolean2(context, "altitude-feedback", false);
		distFeedback = SharedPrefs.getBoolean2(context, "dist-feedback", false);
		speedFeedback = SharedPrefs.getBoolean2(context, "speed-feedback", false);
		batteryFeedback = SharedPrefs.getBoolean2(context, "battery-feedback", false);
		dynHp = SharedPrefs.getBoolean2(context, "dyn-hp", false);
		s1Warning = SharedPrefs.getBoolean2(context, "s1-warning", false);
		rcSwitchWarning = SharedPrefs.getBoolean2(context, "rcswitch-warning", false);
		panoPreset = SharedPrefs.getBoolean2(context, "pano-preset", false);

		// gpsProvider is loaded here, but no method in this class writes it.
		gpsProvider = SharedPrefs.getInt2(context, "gps-provider-v3", 2);
	}
	
	/**
	 * Loaded from "healthydrones-hash" with an empty default and written by setHealthyDronesHash.
	 */
	public String healthyDronesHash;
	/**
	 * Each listener field is null until its register method runs. Setters that notify call
	 * onChanged with no null check, so registration has to come before those setters are used.
	 */
	private BatteryVoltageListener batteryVoltageListener;
	private CameraControlsListener cameraControlsListener;
	private AutoGoHomeListener autoGoHomeListener;
	private FpvModeListener fpvModeListener;
	private MaxAltListener maxAltListener;
	private MinAltListener minAltListener;
	private SafeAreaListener safeAreaListener;
	private GridLineListener gridLineListener;
	private PathModeListener pathModeListener;
	private StreamTypeListener streamTypeListener;
	private CamBrokenListener camBrokenListener;
	private VideoFormatListener videoFormatListener;

	// VR & Pano
	public int vrAspect;
	public float vrZoomPercent;
	public float vrDepthOffset;
	public float vrGimbalSpeed;
	public boolean vrEnableUi;
	public boolean vrHeadTracking;

	// for panorama
	public int panoMode;
	/**
	 * Both timers load as 0 when absent and are written by setPanoTimerAdd and setPanoTimerBefore.
	 */
	public int panoTimerAdd,panoTimerBefore;
	/**
	 * numPic defaults to 8. panoR1 to panoR3 hold the rows loaded as 0, -45 and -90.
	 */
	public int panoType,numPic,panoR1,panoR2,panoR3;
	
	// for CcMode
	public float ccAltPa,ccAltPb,ccAltPoi,ccSpeed,ccHorizontalSpeedMult,ccHorizontalSpeedMultP2;

	// for Orbit (POI)
	public boolean poiGimbalCtrl;
	/**
	 * Defaults to 1 and is persisted by setPoiSubjAltitude.
	 */
	public float poiSubjAltitude;

	// POI Focus
	public float focusJoySpeed;
	public float focusPoiAlt;
	public int focusCl2;
	public int focusRcMode;

	// for Orbit
	public float poiAlt;
	public float poiRadius;
	public float poiSpeed;
	public float poiMinYaw;
	public boolean poiMode;
	/**
	 * Defaults to 10 under key "poi-rate-v2".
	 */
	public float poiRate;
	/**
	 * Besides direct calls, this is rewritten whenever setPoiSpeed runs, through
	 * VisionPlusActivity.settings.
	 */
	public float poiLeashDist;
	/**
	 * Also derived in setPoiSpeed as 73.75 + 6.25 × speed. The load default is 100.
	 */
	public float poiPitchSpeedMult;
	public float poiYawSpeedMult;

	// for Orbit (Interest Direction)
	public int poiIntDir;

	// for orbit
	public int poiNavMode;

	public int poiSurrDir;
	/**
	 * Loads as 0 from "gs-mindist-v2".
	 */
	public float gsMinDist;

	// for FollowMe
	public float followHeading;
	/**
	 * Declared as a float but read and written as an int preference. The int widens to float on
	 * assignment.
	 */
	public float followHeadingModeV2;
	public int followAltitudeRef;
	public boolean followRcSticks;
	public float followLocAcc;
	public float followVelThreshold;
	public float followDist;
	public float followSubjHeight;
	public boolean followAutoGimbal;
	public float followSensi;
	public int followHeadingMode;
	public float followAlt;
	public float followYawAcc;
	public float followRollSpeed;
	public float followGimbalPitchSpeedDiv;
	public float followPitchSpeedMult;
	public float followHorizonSpeedMult;
	public float followVeloMaxSpeedMult;
	public float followYawSpeedMult;
	public float followFocusOffset;
	/**
	 * followYawSpeedMult and followYawSpeedMultV3 both default to 5, but they use different keys
	 * and setters.
	 */
	public float followYawSpeedMultV3;
	/**
	 * An int that defaults to 100, stored under "follow-taskfreq-v4".
	 */
	public int followTaskFreq;
	public float followMaxPitchSpeed;
	public boolean followEnableHorizontal;

	// Voice announcement
	public boolean voiceEnable;
	/**
	 * voiceFreq defaults to 60 and voiceFeedbackFreq to 20.
	 */
	public int voiceFreq;
	public int voiceFeedbackFreq;
	public boolean altitudeFeedback;
	public boolean distFeedback;
	public boolean speedFeedback;
	public boolean batteryFeedback;
	public boolean dynHp;

	public String locale;

	/**
	 * Narrows m to float and sends it to the main controller. gohomeAltitude is updated only on
	 * success, and the callback gets ok in both cases. If DJIDrone.getDjiMC() returns null,
	 * nothing is sent and the callback is never invoked, so callers must not wait on it.
	 */
	public void setGohomeAltitude (final double m, final GohomeAltitudeCallback callback) {
		DJIMainController djiMC = DJIDrone.getDjiMC();
		if (djiMC != null) {
			djiMC.setGohomeAltitude((float)m, new DJIExecuteBooleanResultCallback() {
				@Override
				public void onResult(boolean ok) {
					if (ok) {
						// Set only when the aircraft accepts the value, so the field keeps the
						// last accepted altitude, or -1.
						gohomeAltitude = m;
					}

					callback.onResult(ok);
				}
			});
		}
	}

	/**
	 * Wraps an AppSettings.GoHomeAltitudeCallback as a local GohomeAltitudeCallback and delegates.
	 * It has the same null-controller behaviour, so the callback may never run.
	 */
	public void setGoHomeAltitude (double m, final AppSettings.GoHomeAltitudeCallback callback) {
		setGohomeAltitude(m, new GohomeAltitudeCallback() {
			@Override
			public void onResult(boolean ok) {
				callback.onResult(ok);
			}
		});
	}

	/**
	 * Acts only when a main controller exists and VisionPlusActivity.aircraftType equals
	 * DroneModel.INSPIRE. That is the activity's static value, not this class's int field.
	 * Otherwise it returns without calling the callback.
	 */
	public void setFlyLimitHeight (final double m, final HeightLimitCallback callback) {
		DJIMainController djiMC = DJIDrone.getDjiMC();

		if (null != djiMC && VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE) {
			DJIFlyLimitParameter param = new DJIFlyLimitParameter();
			param.isHeightLimited = true;
			// The cast to short drops the fraction, so 120.7 becomes 120.
			param.heightLimit = (short)m;
			djiMC.setFlyLimitParameter(param, new DJIExecuteBooleanResultCallback() {
				@Override
				public void onResult(boolean ok) {
					if(ok) {
						// Stores the same truncated value that was sent, so an input of 120.7
						// leaves flyLimitHeight at 120.0.
						flyLimitHeight = (short) m;
					}

					callback.onResult(ok);
				}
			});
		}
	}

	/**
	 * Adapts AppSettings.MaxAltitudeCallback to HeightLimitCallback. It has effect only under
	 * setFlyLimitHeight's conditions.
	 */
	public void setMaxAltitude (double m, final AppSettings.MaxAltitudeCallback callback) {
		setFlyLimitHeight(m, new HeightLimitCallback() {
			@Override
			public void onResult(boolean ok) {
				callback.onResult(ok);
			}
		});
	}

	/**
	 * The order is field, then preference, then maxAltListener.onChanged, so the listener reads
	 * the new gsMaxAlt.
	 */
	public void setGsMaxAlt(float m) {
		gsMaxAlt = m;
		SharedPrefs.putFloat2(context, "gs-maxalt-v2", m);

		maxAltListener.onChanged();
	}

	/**
	 * Same order as setGsMaxAlt. It needs minAltListener to be registered.
	 */
	public void setGsMinAlt(float m) {
		gsMinAlt = m;
		SharedPrefs.putFloat2(context, "gs-minalt", m);

		minAltListener.onChanged();
	}

	/**
	 * Persists without any listener.
	 */
	public void setHealthyDronesHash(String h) {
		healthyDronesHash = h;
		SharedPrefs.putString2(context, "healthydrones-hash", h);
	}

	public void setHdAutoSync (boolean b) {
		hdAutoSync = b;
		SharedPrefs.putBoolean2(context, "hd-autosync", b);
	}

	public void setAutosyncRetry (long t) {
		autosyncRetry = t;
		SharedPrefs.putLong2(context, "autosync-retry", t);
	}

	public void setHdPhotoSync (int i) {
		hdPhotoSync = i;
		SharedPrefs.putInt2(context, "hd-photosync", i);
	}

	/**
	 * Notifies gridLineListener after storing under "gridline-v2".
	 */
	public void setGridLine (int i) {
		gridLine = i;
		SharedPrefs.putInt2(context, "gridline-v2", i);

		gridLineListener.onChanged();
	}

	/**
	 * Notified only by setGsMinAlt. MaxAltListener below is notified only by setGsMaxAlt.
	 */
	public interface MinAltListener{
		void onChanged();
	}
	public interface MaxAltListener{
		void onChanged();
	}

	/**
	 * Calls batteryVoltageListener, which must be registered before this runs.
	 */
	public void setBatteryVoltage(boolean on) {
		batteryVoltage = on;
		SharedPrefs.putBoolean2(context, "battery-voltage", on);

		batteryVoltageListener.onChanged();
	}

	public void setGsAutoGimbal (boolean on) {
		gsAutoGimbal = on;
		SharedPrefs.putBoolean2(context, "gs-autogimbal", on);
	}

	public void setAircraftSwitcherSeen (boolean on) {
		aircraftSwitcherSeen = on;
		SharedPrefs.putBoolean2(context, "aircraft-switcher-seen-v2", on);
	}

	public void setVrDepthOffset (float f) {
		vrDepthOffset = f;
		SharedPrefs.putFloat2(context, "vr-depthoffset", f);
	}

	public void setVrGimbalSpeed (float f) {
		vrGimbalSpeed = f;
		SharedPrefs.putFloat2(context, "vr-gimbalspeed", f);
	}

	public void setVrEnableUi (boolean b) {
		vrEnableUi = b;
		SharedPrefs.putBoolean2(context, "vr-enableui", b);
	}

	public void setVrHeadTracking (boolean b) {
		vrHeadTracking = b;
		SharedPrefs.putBoolean2(context, "vr-headtracking", b);
	}

	/**
	 * Delegates to SharedPrefs.clearAll with this context. The in-memory fields are not touched,
	 * so they keep their values until loadSettings runs again.
	 */
	public void commitSettings () {
		SharedPrefs.clearAll(context);
	}

	/**
	 * Each key setter persists one C1/C2 field under the same key loadSettings reads. The fpv, gs,
	 * orbit, follow and lp2 keys carry a -v2 suffix.
	 */
	public void setKeyC1Focus (int i) {
		keyC1Focus = i;
		SharedPrefs.putInt2(context, "key-c1focus", i);
	}

	public void setKeyC2Focus (int i) {
		keyC2Focus = i;
		SharedPrefs.putInt2(context, "key-c2focus", i);
	}

	public void setKeyC1Pano (int i) {
		keyC1Pano = i;
		SharedPrefs.putInt2(context, "key-c1pano", i);
	}

	public void setKeyC2Pano (int i) {
		keyC2Pano = i;
		SharedPrefs.putInt2(context, "key-c2pano", i);
	}

	public void setKeyC1Fpv (int i) {
		keyC1Fpv = i;
		SharedPrefs.putInt2(context, "key-c1fpv-v2", i);
	}

	public void setKeyC2Fpv (int i) {
		keyC2Fpv = i;
		SharedPrefs.putInt2(context, "key-c2fpv-v2", i);
	}

	public void setKeyC1Gs (int i) {
		keyC1Gs = i;
		SharedPrefs.putInt2(context, "key-c1gs-v2", i);
	}

	public void setKeyC2Gs (int i) {
		keyC2Gs = i;
		SharedPrefs.putInt2(context, "key-c2gs-v2", i);
	}

	public void setKeyC1Orbit (int i) {
		keyC1Orbit = i;
		SharedPrefs.putInt2(context, "key-c1orbit-v2", i);
	}

	public void setKeyC2Orbit (int i) {
		keyC2Orbit = i;
		SharedPrefs.putInt2(context, "key-c2orbit-v2", i);
	}

	public void setKeyC1Follow (int i) {
		keyC1Follow = i;
		SharedPrefs.putInt2(context, "key-c1follow-v2", i);
	}

	public void setKeyC2Follow (int i) {
		keyC2Follow = i;
		SharedPrefs.putInt2(context, "key-c2follow-v2", i);
	}

	public void setKeyC1Lp2 (int i) {
		keyC1Lp2 = i;
		SharedPrefs.putInt2(context, "key-c1-lp2-v2", i);
	}

	public void setKeyC2Lp2 (int i) {
		keyC2Lp2 = i;
		SharedPrefs.putInt2(context, "key-c2-lp2-v2", i);
	}

	public void setPoiGimbalCtrl(boolean on) {
		poiGimbalCtrl = on;
		SharedPrefs.putBoolean2(context, "poi-gimbalctrl", on);
	}

	public void setPoiSubjAltitude(float m) {
		poiSubjAltitude = m;
		SharedPrefs.putFloat2(context, "poi-subjaltitude", m);
	}

	/**
	 * Takes an int but stores it as a float both in the field and in the preference, which
	 * loadSettings reads back with getFloat2.
	 */
	public void setFocusJoySpeed(int i) {
		focusJoySpeed = i;
		SharedPrefs.putFloat2(context, "focus-joyspeed", (float)i);
	}

	public void setFocusPoiAlt(float m) {
		focusPoiAlt = m;
		SharedPrefs.putFloat2(context, "focus-poialt", m);
	}

	public void setFocusCl2(int i) {
		focusCl2 = i;
		SharedPrefs.putInt2(context, "focus-cl2", i);
	}

	public void setFocusRcMode(int i) {
		focusRcMode = i;
		SharedPrefs.putInt2(context, "focus-rcmode", i);
	}

	public void setFocusAcYaw(boolean on) {
		focusAcYaw = on;
		SharedPrefs.putBoolean2(context, "focus-acyaw", on);
	}

	public void setFocusSubject(int i) {
		focusSubject = i;
		SharedPrefs.putInt2(context, "focus-subject", i);
	}

	/**
	 * Uses putDouble so the value keeps double precision and matches the getDouble read in
	 * loadSettings.
	 */
	public void setLastLat(double n) {
		lastLat = n;
		SharedPrefs.putDouble(context, "last-lat", n);
	}

	public void setLastLong(double n) {
		lastLong = n;
		SharedPrefs.putDouble(context, "last-long", n);
	}

	public void setVoiceEnable(boolean on) {
		voiceEnable = on;
		SharedPrefs.putBoolean2(context, "voice-enable", on);
	}

	public void setVoiceFreq(int i) {
		voiceFreq = i;
		SharedPrefs.putInt2(context, "voice-freq", i);
	}

	public void setVoiceFeedbackFreq(int i) {
		voiceFeedbackFreq = i;
		SharedPrefs.putInt2(context, "voice-feedback-freq", i);
	}

	public void setAltitudeFeedback(boolean on) {
		altitudeFeedback = on;
		SharedPrefs.putBoolean2(context, "altitude-feedback", on);
	}

	public void setDistFeedback(boolean on) {
		distFeedback = on;
		SharedPrefs.putBoolean2(context, "dist-feedback", on);
	}

	public void setSpeedFeedback(boolean on) {
		speedFeedback = on;
		SharedPrefs.putBoolean2(context, "speed-feedback", on);
	}

	public void setBatteryFeedback(boolean on) {
		batteryFeedback = on;
		SharedPrefs.putBoolean2(context, "battery-feedback", on);
	}

	/**
	 * Writes the field after assigning it, so the stored value equals i.
	 */
	public void setGpsWarningThreshold(int i) {
		gpsWarningThreshold = i;
		SharedPrefs.putInt2(context, "gps-warning-threshold", gpsWarningThreshold);
	}

	public void setBatteryWarningThreshold(int i) {
		batteryWarningThreshold = i;
		SharedPrefs.putInt2(context, "battery-warning-threshold", batteryWarningThreshold);
	}

    public void setBoostDb (int i) {
        boostDb = i;
        SharedPrefs.putInt2(context, "boost-db", i);
    }

	/**
	 * Does nothing when iChan equals the current channel, so a repeat call neither persists nor
	 * contacts the transmitter. On a change it persists first. The transmitter is then updated
	 * only when skipDJI is false and DJIDrone.getDjiImageTransmitter() is not null.
	 */
	public void setImgChan(int iChan,boolean skipDJI) {
		if(imgChan!=iChan) {
			imgChan = iChan;
			SharedPrefs.putInt2(context, "img-chan", iChan);

			DJIImageTransmitter transmitter = DJIDrone.getDjiImageTransmitter();
			if(!skipDJI && transmitter!=null) {
				// The value 0x20 switches the transmitter to automatic channel selection. Any
				// other value is passed through as the channel number.
				if(imgChan == 0x20) {	// auto select
					transmitter.setImageTransmitterChannelAutoSelect(new DJIExecuteResultCallback() {
						@Override
						public void onResult(DJIError result) {
							// The SDK result is only logged as its error code and description. The
							// field and preference are not rolled back on failure.
							Log.d("Settings", String.format("setImageTransmitterChannelAutoSelect: %d / %s", result.errorCode, result.errorDescription));
						}
					});
				} else {
					transmitter.setImageTransmitterChannel(imgChan, new DJIExecuteResultCallback() {
						@Override
						public void onResult(DJIError result) {
							Log.d("Settings", String.format("setImageTransmitterChannel: %d / %s", result.errorCode, result.errorDescription));
						}
					});
				}
			}
		}
	}

	/**
	 * Has the same change guard as setImgChan. Calling it with the current value neither persists
	 * nor sends anything, even when skipDJI is false.
	 */
	public void setDblOutput(boolean on, boolean skipDJI) {
		if(dblOutput!=on) {
			dblOutput = on;
			SharedPrefs.putBoolean2(context, "dbl-output", on);

			DJIImageTransmitter transmitter = DJIDrone.getDjiImageTransmitter();
			if(!skipDJI && transmitter!=null) {
				transmitter.setImageTransmitterDoubleOutput(dblOutput, new DJIExecuteResultCallback() {
					@Override
					public void onResult(DJIError result) {
						Log.d("Settings", String.format("setImageTransmitterDoubleOutput: %d / %s", result.errorCode, result.errorDescription));
					}
				});
			}
		}
	}

	/**
	 * The parameter shadows the field, hence this.vrAspect.
	 */
	public void setVrAspect (int vrAspect) {
		this.vrAspect = vrAspect;
		SharedPrefs.putInt2(context, "vr-aspect", vrAspect);
	}

	public void setPanoTimerBefore (int i) {
		panoTimerBefore = i;
		SharedPrefs.putInt2(context, "pano-timerbefore", i);
	}

	public void setPanoTimerAdd (int i) {
		panoTimerAdd = i;
		SharedPrefs.putInt2(context, "pano-timeradd", i);
	}

	public void setPanoMode(int i) {
		panoMode = i;
		SharedPrefs.putInt2(context, "pano-mode-v2", i);
	}

	public void setPanoType(int i) {
		panoType = i;
		SharedPrefs.putInt2(context, "pano-type-v2", i);
	}

	public void setNumPic(int i) {
		numPic = i;
		SharedPrefs.putInt2(context, "num-pic", i);
	}

	public void setPanoR1(int i) {
		panoR1 = i;
		SharedPrefs.putInt2(context, "pano-r1", i);
	}

	public void setPanoR2(int i) {
		panoR2 = i;
		SharedPrefs.putInt2(context, "pano-r2", i);
	}

	public void setPanoR3(int i) {
		panoR3 = i;
		SharedPrefs.putInt2(context, "pano-r3", i);
	}

	/**
	 * Uses the -v2 key, which loadSettings reads with a default of 1.
	 */
	public void setDecodingMode(int i) {
		decodingMode = i;
		SharedPrefs.putInt2(context, "decoding-mode-v2", i);
	}

	public void setMapZoom(boolean b) {
		mapZoom = b;
		SharedPrefs.putBoolean2(context, "map-zoom", b);
	}

	public void setCammodeTimer(int i) {
		cammodeTimer = i;
		SharedPrefs.putInt2(context, "cammode-timer", i);
	}

	/**
	 * Notifies showGpsListener, registered through setShowGpsListener.
	 */
	public void setShowGps (boolean on) {
		showGps = on;
		SharedPrefs.putBoolean2(context, "showgps", on);
		showGpsListener.onChanged();
	}

	public void setMapLock(boolean on) {
		mapLock = on;
		SharedPrefs.putBoolean2(context, "map-lock", on);
	}

	public void setPanoPreset(boolean on) {
		panoPreset =on;
		SharedPrefs.putBoolean2(context, "pano-preset", on);
	}

	public void setS1Warning(boolean on) {
		s1Warning =on;
		SharedPrefs.putBoolean2(context, "s1-warning", on);
	}

	public void setRcSwitchWarning(boolean on) {
		rcSwitchWarning =on;
		SharedPrefs.putBoolean2(context, "rcswitch-warning", on);
	}

	public void setDynHp(boolean on) {
		dynHp =on;
		SharedPrefs.putBoolean2(context, "dyn-hp", on);
	}

	/**
	 * Persisted under the -v2 key. No derived values change.
	 */
	public void setCcHorizontalSpeedMult(float f) {
		ccHorizontalSpeedMult = f;
		SharedPrefs.putFloat2(context, "cc-horizontalspeedmult-v2", f);
	}

	public void setCcHorizontalSpeedMultP2(float f) {
		ccHorizontalSpeedMultP2 = f;
		SharedPrefs.putFloat2(context, "cc-horizontalspeedmultP2-v2", f);
	}

	public void setPoiAlt(float poiAlt) {
		this.poiAlt = poiAlt;
		SharedPrefs.putFloat2(context, "poi-alt", poiAlt);
	}

	public void setPoiRadius(float poiRadius) {
		this.poiRadius = poiRadius;
		SharedPrefs.putFloat2(context, "poi-radius", poiRadius);
	}

	public void setPoiLeashDist(float f) {
		poiLeashDist = f;
		SharedPrefs.putFloat2(context, "poi-leash-dist-v2", poiLeashDist);
	}

	public void setPoiYawSpeedMult(float f) {
		poiYawSpeedMult = f;
		SharedPrefs.putFloat2(context, "poi-yawspeedmult-v4", poiYawSpeedMult);
	}

	public void setPoiIntDir(int i) {
		poiIntDir = i;
		SharedPrefs.putInt2(context, "poi-intdir", poiIntDir);
	}

	public void setPoiNavMode(int i) {
		poiNavMode = i;
		SharedPrefs.putInt2(context, "poi-navmode", poiNavMode);
	}

	public void setPoiSurrDir(int i) {
		poiSurrDir = i;
		SharedPrefs.putInt2(context, "poi-surrdir", poiSurrDir);
	}

	/**
	 * Builds the locale string from language plus "_" and the upper-cased country, unless the
	 * country is empty. For example, ("pt", "br") gives "pt_BR" and ("en", "") gives "en".
	 */
	public void setLocale(String language, String country) {
		Log.d("Settings", String.format("setting locale from: %s %s", language, country));

		locale = language + (country.equals("") ? "" : ("_" + country.toUpperCase()));
		SharedPrefs.putString2(context, "locale-v3", locale);
	}

	public void setPoiAscentFirst(boolean on) {
		poiAscentFirst = on;
		SharedPrefs.putBoolean2(context, "poi-ascentfirst", on);
	}

	/**
	 * Notifies safeAreaListener after persisting.
	 */
	public void setGsSafeArea(float area) {
		gsSafeArea = area;
		SharedPrefs.putFloat2(context, "gs-safearea", area);

		safeAreaListener.onChanged();
	}

	public void setGsAutoTakeoff (boolean on) {
		gsAutoTakeoff = on;
		SharedPrefs.putBoolean2(context, "gs-autotakeoff", on);
	}

	public void setGsMinDist(float minDistance) {
		gsMinDist = minDistance;
		SharedPrefs.putFloat2(context, "gs-mindist-v2", minDistance);
	}

	/**
	 * 0.033f × 255 = 8.415, and the int cast truncates it to 8, which is stored under "vr-b".
	 */
	public void resetVrB() {
		vrB=(int)(0.033f*255);
		SharedPrefs.putInt2(context, "vr-b", vrB);
	}

	/**
	 * Sets the fixed value 58 and persists it.
	 */
	public void resetFocusB() {
		focusB=58;
		SharedPrefs.putInt2(context, "focus-b", focusB);
	}

	/**
	 * Sets the fixed value 43 and persists it.
	 */
	public void resetPoiB() {
		poiB=43;
		SharedPrefs.putInt2(context, "poi-b", poiB);
	}

	public void setLastSeenAnnounce(int i) {
		lastSeenAnnounce = i;
		SharedPrefs.putInt2(context, "lastseen-announce", lastSeenAnnounce);
	}

	public void setPoiPitchSpeedMult(float f) {
		poiPitchSpeedMult = f;
		SharedPrefs.putFloat2(context, "poi-pitchspeedmult-v4", poiPitchSpeedMult);
	}

	/**
	 * Persists the speed, then derives two dependent settings. The leash is 4 at 10.66 or above
	 * and 3 otherwise, since the middle branch also picks 3. The pitch multiplier is 73.75 + 6.25
	 * × speed: speed 2 gives 86.25, and speed 10.66 gives 140.375 with leash 4.
	 */
	public void setPoiSpeed(float poiSpeed) {
		this.poiSpeed = poiSpeed;
		SharedPrefs.putFloat2(context, "poi-speed", poiSpeed);

		float leashDist = 3f;

		// leash distance and pitch speed multiplier follow the orbit speed
		if(poiSpeed>5.33 && poiSpeed<10.66) {
			leashDist = 3;
		} else if(poiSpeed>=10.66) {
			leashDist = 4;
		} else {
			leashDist = 3;
		}
		// Writes through the static VisionPlusActivity.settings rather than this, so the derived
		// values land on that instance and its preferences.
		VisionPlusActivity.settings.setPoiLeashDist(leashDist);
		VisionPlusActivity.settings.setPoiPitchSpeedMult(73.75f + 6.25f*poiSpeed);
	}

	public void setPoiRate(float f) {
		poiRate = f;
		SharedPrefs.putFloat2(context, "poi-rate-v2", f);
	}

	public void setP2TakePhotoWhileRecord(int i) {
		this.p2TakePhotoWhileRecord = i;
		SharedPrefs.putInt2(context, "p2-takephotowhilerecord", i);
	}

	public void setGsDefGimbalCtrl(int i) {
		this.gsDefGimbalCtrl = i;
		SharedPrefs.putInt2(context, "gs-defgimbalctrl", i);
	}

	public void setGsDefRotaDir(int i) {
		this.gsDefRotaDir = i;
		SharedPrefs.putInt2(context, "gs-defrotadir", i);
	}

	/**
	 * Notifies pathModeListener after storing under "gs-pathmode-v2".
	 */
	public void setGsPathMode(int i) {
		this.gsPathMode = i;
		SharedPrefs.putInt2(context, "gs-pathmode-v2", i);

		pathModeListener.onChanged();
	}

	public void setGsSpeedControl(int i) {
		this.gsSpeedControl = i;
		SharedPrefs.putInt2(context, "gs-speedcontrol", i);
	}

	public void setGsHeadingMode(int i) {
		this.gsHeadingMode = i;
		SharedPrefs.putInt2(context, "gs-headingmode", i);
	}

	public void setGsFinishAction(int i) {
		this.gsFinishAction = i;
		SharedPrefs.putInt2(context, "gs-finishaction", i);
	}

	public void setGsDefaultCurveSize(float f) {
		this.gsDefaultCurveSize = f;
		SharedPrefs.putFloat2(context, "gs-defaultcurvesize", f);
	}

	public void setGsHorizontalSpeed(float meter) {
		this.gsHorizontalSpeed = meter;
		SharedPrefs.putFloat2(context, "gs-horizontalspeed-v3", meter);
	}

	public void setGsRcSpeed(float meter) {
		this.gsRcSpeed = meter;
		SharedPrefs.putFloat2(context, "gs-rcspeed-v3", meter);
	}

	public void setGsAngleSpeed(float angleSpeed) {
		this.gsAngleSpeed = angleSpeed;
		SharedPrefs.putFloat2(context, "gs-anglespeed", angleSpeed);
	}

	public void setGsRepeatNum(int i) {
		this.gsRepeatNum = i;
		SharedPrefs.putInt2(context, "gs-repeatnum", i);
	}

	/**
	 * Stores an int into the float field and an int preference, matching getInt2 in loadSettings.
	 */
	public void setFollowHeadingModeV2(int i) {
		followHeadingModeV2 = i;
		SharedPrefs.putInt2(context, "follow-headingmodev2", i);
	}

	public void setFollowRcSticks(boolean on) {
		followRcSticks = on;
		SharedPrefs.putBoolean2(context, "follow-rcsticks", on);
	}

	public void setFollowAltitudeRef(int i) {
		followAltitudeRef = i;
		SharedPrefs.putInt2(context, "follow-altituderef", i);
	}

	public void setFollowHeading(float f) {
		followHeading = f;
		SharedPrefs.putFloat2(context, "follow-heading", f);
	}

	public void setFollowVelThreshold(float f) {
		followVelThreshold = f;
		SharedPrefs.putFloat2(context, "follow-velthreshold", f);
	}

	public void setFollowLocAcc(float locAcc) {
		this.followLocAcc = locAcc;
		SharedPrefs.putFloat2(context, "follow-locacc-v4", locAcc);
	}

	public void setFollowAutoGimbal(boolean on) {
		this.followAutoGimbal = on;
		SharedPrefs.putBoolean2(context, "follow-autogimbal", on);
	}

	public void setFollowSubjHeight(float followSubjHeight) {
		this.followSubjHeight = followSubjHeight;
		SharedPrefs.putFloat2(context, "follow-subj-height", followSubjHeight);
	}

	public void setFollowDist(float followDist) {
		this.followDist = followDist;
		SharedPrefs.putFloat2(context, "follow-dist-v2", followDist);
	}

	public void setFollowHeadingMode(int followHeadingMode) {
		this.followHeadingMode = followHeadingMode;
		SharedPrefs.putInt2(context, "follow-headingmode", followHeadingMode);
	}

	public void setFollowSensi(float followSen) {
		this.followSensi = followSen;
		SharedPrefs.putFloat2(context, "follow-sensi", followSen);
	}

	public void setFollowAlt(float m) {
		this.followAlt = m;
		SharedPrefs.putFloat2(context, "follow-alt-v2", m);
	}

	public void setFollowYawAcc(float yawacc) {
		this.followYawAcc = yawacc;
		SharedPrefs.putFloat2(context, "follow-yawacc-v3", yawacc);
	}

	public void setPoiMinYaw(float minYaw) {
		this.poiMinYaw = minYaw;
		SharedPrefs.putFloat2(context, "poi-minyaw-v3", minYaw);
	}

	/**
	 * The boolean is stored as given under "poi-mode-v3".
	 */
	public void setPoiMode(boolean isHardControl) {
		this.poiMode = isHardControl;
		SharedPrefs.putBoolean2(context, "poi-mode-v3", poiMode);
	}

	public void setFollowRollSpeed(float rollspeed) {
		this.followRollSpeed = rollspeed;
		SharedPrefs.putFloat2(context, "follow-rollspeed-v3", rollspeed);
	}

	public void setFollowGimbalPitchSpeedDiv(float div) {
		this.followGimbalPitchSpeedDiv = div;
		SharedPrefs.putFloat2(context, "follow-gimbalpitchspeeddiv-v3", div);
	}

	public void setFollowVeloMaxSpeedMult(float speedMult) {
		this.followVeloMaxSpeedMult = speedMult;
		SharedPrefs.putFloat2(context, "follow-velomaxspeedmult", speedMult);
	}

	public void setFollowHorizonSpeedMult(float speedMult) {
		this.followHorizonSpeedMult = speedMult;
		SharedPrefs.putFloat2(context, "follow-horizon-speedmult", speedMult);
	}

	public void setFollowPitchSpeedMult(float pitchSpeedMult) {
		this.followPitchSpeedMult = pitchSpeedMult;
		SharedPrefs.putFloat2(context, "follow-pitchspeedmult-v4", pitchSpeedMult);
	}

	public void setFollowYawSpeedMult(float yawSpeedMult) {
		this.followYawSpeedMult = yawSpeedMult;
		// The key keeps the spelling "yawpseedmult" so it matches the read in loadSettings.
		SharedPrefs.putFloat2(context, "follow-yawpseedmult-v2x2", yawSpeedMult);
	}

	public void setFollowFocusOffset(float f) {
		this.followFocusOffset = f;
		SharedPrefs.putFloat2(context, "follow-focus-offset", f);
	}

	public void setFollowYawSpeedMultV3(float f) {
		this.followYawSpeedMultV3 = f;
		SharedPrefs.putFloat2(context, "follow-yawspeedmult-v3", f);
	}

	public void setFollowTaskFreq(int i) {
		this.followTaskFreq = i;
		SharedPrefs.putInt2(context, "follow-taskfreq-v4", i);
	}

	public void setFollowEnableHorizontal (boolean on) {
		this.followEnableHorizontal = on;
		SharedPrefs.putBoolean2(context, "follow-enable-horizontal", on);
	}

	/**
	 * Converts a selection index into the stored map type: 0 becomes 1, 1 becomes 2, 2 becomes 4,
	 * and any other value is stored unchanged, so 4 stays 4. The load default of 4 is the value
	 * index 2 produces. mapTypeListener is then notified.
	 */
	public void setMapType (int i) {

        // translate the selection index into the stored map type
        switch (i) {
            case 0:
                i = 1;
                break;
            case 1:
                i = 2;
                break;
            case 2:
                i = 4;
                break;
            default:
                break;
        }

		mapType = i;
		SharedPrefs.putInt2(context, "map-type", i);

		mapTypeListener.onChanged();
	}

	public void setAutoRecord (boolean b) {
		autoRecord = b;
		SharedPrefs.putBoolean2(context, "auto-record", b);
	}

	public void setAutoBoost (boolean b) {
		autoBoost = b;
		SharedPrefs.putBoolean2(context, "auto-boost", b);
	}

	public void setAutoGoHome (boolean b) {
		autoGoHome = b;
		SharedPrefs.putBoolean2(context, "auto-gohome", b);

		autoGoHomeListener.onChanged();
	}

	public void setFpvMode (boolean b) {
		fpvMode = b;
		SharedPrefs.putBoolean2(context, "fpvmode", b);

		fpvModeListener.onChanged();
	}

	public void setCameraControls (boolean b) {
		cameraControls = b;
		SharedPrefs.putBoolean2(context, "camera-controls", b);

		cameraControlsListener.onChanged();
	}

	public void setGimbalGesture (boolean gimbalGesture) {
		this.gimbalGesture = gimbalGesture;
		SharedPrefs.putBoolean2(context, "gimbal-gesture", gimbalGesture);
	}

	public void setFlightLogs(boolean flightLogs) {
		this.flightLogs = flightLogs;
		SharedPrefs.putBoolean2(context, "flight-logs", flightLogs);
	}

	/**
	 * Persists t on every call, even an unchanged one. Logging and aircraftTypeListener.onChanged
	 * happen only when t differs from the previous value.
	 */
	public void setAircraftType (int t) {
		int prev = aircraftType;
		aircraftType = t;
		SharedPrefs.putInt2(context, "aircraft-v7", t);

		if (t != prev) {
			Log.d("Settings", "setting aircraftype to " + String.valueOf(t));

			aircraftTypeListener.onChanged();
		}
	}

	public void setUnit (int t) {
		unit = t;
		SharedPrefs.putInt2(context, "unit", t);
	}

	/**
	 * Shares streamTypeListener with setStreamType, so the listener is not told which of the two
	 * changed.
	 */
	public void setStreamTypeP3 (int i) {
		streamTypeP3 = i;
		SharedPrefs.putInt2(context, "stream-typep3-v2", i);

		streamTypeListener.onChanged();
	}

	public void setStreamType (int i) {
		streamType = i;
		SharedPrefs.putInt2(context, "stream-type", i);

		streamTypeListener.onChanged();
	}

	public void setStreamTypeListener (StreamTypeListener l) {
		streamTypeListener = l;
	}

	/**
	 * Also runs from loadSettings, so camBrokenListener must be set before loading.
	 */
	public void setCamBroken (int i) {
		camBroken = i;
		SharedPrefs.putInt2(context, "cam-broken", i);

		camBrokenListener.onChanged();
	}

	/**
	 * Notifies videoFormatListener after persisting.
	 */
	public void setVideoFormat (int i) {
		videoFormat = i;
		SharedPrefs.putInt2(context, "video-format", i);

		videoFormatListener.onChanged();
	}

	public void setCamBrokenListener (CamBrokenListener l) {
		camBrokenListener = l;
	}

	public void setVideoFormatListener (VideoFormatListener l) {
		videoFormatListener = l;
	}

	/**
	 * Must be registered before loadSettings, because setAircraftType usually fires it during
	 * loading.
	 */
	private AircraftTypeListener aircraftTypeListener;
	public void setAircraftTypeListener (AircraftTypeListener l) {
		aircraftTypeListener = l;
	}

	private ShowGpsListener showGpsListener;
	public void setShowGpsListener (ShowGpsListener l) { showGpsListener = l; }

	private MapTypeListener mapTypeListener;
	public void setMapTypeListener (MapTypeListener l) { mapTypeListener = l; }

	public void setBatteryVoltageListener (BatteryVoltageListener l) {
		batteryVoltageListener = l;
	}

	public void setCameraControlsListener (CameraControlsListener l) {
		cameraControlsListener = l;
	}

	public void setAutoGoHomeListener (AutoGoHomeListener l) {
		autoGoHomeListener = l;
	}

	public void setFpvModeListener (FpvModeListener l) {
		fpvModeListener = l;
	}

	public void setMaxAltListener (MaxAltListener l) { maxAltListener = l; }

	public void setMinAltListener (MinAltListener l) { minAltListener = l; }

	public void setSafeAreaListener (SafeAreaListener l) { safeAreaListener = l; }

	public void setGridLineListener (GridLineListener l) { gridLineListener = l; }

	/**
	 * The reference is stored by setMarkerListener and not read anywhere in this class.
	 */
	private SettingsMarker settingsMarker;

	public void setMarkerListener (SettingsMarker l) { settingsMarker = l; }

	public void setPathModeListener (PathModeListener l) {
		pathModeListener = l;
	}

	/**
	 * Doubles persisted with putDouble and read with getDouble.
	 */
	public double lastLat,lastLong;

	/**
	 * The fourteen C1/C2 pairs for each mode, all loaded and persisted as ints.
	 */
	public int keyC1Focus,keyC2Focus,keyC1Gs,keyC2Gs,keyC1Fpv,keyC2Fpv,keyC1Pano,keyC2Pano,keyC1Orbit,keyC2Orbit,keyC1Follow,keyC2Follow,keyC1Lp2,keyC2Lp2;
	public boolean mapZoom,mapLock,showGps;
	// Pano
	public boolean panoPreset;
	public int cammodeTimer, decodingMode;
	public boolean dblOutput;
	public boolean batteryVoltage,autoRecord,autoBoost,gsAutoTakeoff,gsAutoGimbal,cameraControls,gimbalGesture,flightLogs,aircraftSwitcherSeen,hdAutoSync,poiAscentFirst,autoGoHome,fpvMode,s1Warning,rcSwitchWarning;
	/**
	 * This aircraftType is the persisted int. setFlyLimitHeight checks
	 * VisionPlusActivity.aircraftType instead.
	 */
	public int unit,videoFormat,gridLine,hdPhotoSync,mapType,aircraftType,streamType,streamTypeP3,camBroken,batteryWarningThreshold,gpsWarningThreshold,gpsProvider;
	public float gsMaxAlt, gsMinAlt, gsHorizontalSpeed, gsSafeArea, gsDefaultCurveSize, gsAngleSpeed, gsRcSpeed;
	public int gsPathMode,gsHeadingMode,gsFinishAction,gsRepeatNum,gsDefRotaDir,gsDefGimbalCtrl,gsSpeedControl, p2TakePhotoWhileRecord;


	// sub-interfaces
	public interface BatteryVoltageListener {
		/**
		 * Called from setBatteryVoltage after the new value is stored.
		 */
		void onChanged();
	}

	public interface CameraControlsListener {
		/**
		 * Called from setCameraControls, including during loadSettings.
		 */
		void onChanged();
	}

	public interface AutoGoHomeListener {
		/**
		 * Called from setAutoGoHome after persisting.
		 */
		void onChanged();
	}

	public interface FpvModeListener {
		/**
		 * Called from setFpvMode after persisting.
		 */
		void onChanged();
	}

	public interface GridLineListener {
		/**
		 * Called from setGridLine.
		 */
		void onChanged();
	}

	public interface PathModeListener {
		/**
		 * Called from setGsPathMode.
		 */
		void onChanged();
	}


	public interface AircraftTypeListener {
		/**
		 * Called from setAircraftType only when the type actually changes.
		 */
		void onChanged();
	}

	public interface ShowGpsListener {
		/**
		 * Called from setShowGps.
		 */
		void onChanged();
	}

	public interface MapTypeListener {
		/**
		 * Called from setMapType after the index has been converted.
		 */
		void onChanged();
	}

	public interface HeightLimitCallback {
		/**
		 * Receives the SDK's boolean result from setFlyLimitHeight. It is not called when that
		 * method's conditions fail.
		 */
		void onResult(boolean ok);
	}

	public interface GohomeAltitudeCallback {
		/**
		 * Receives the SDK's boolean result from setGohomeAltitude after gohomeAltitude has been
		 * updated on success.
		 */
		void onResult(boolean ok);
	}

	/**
	 * Declares no methods. setMarkerListener only keeps the reference.
	 */
	public interface SettingsMarker {

	}

	public interface CamBrokenListener {
		/**
		 * Called from setCamBroken, including once during loadSettings.
		 */
		void onChanged();
	}

	public interface VideoFormatListener {
		/**
		 * Called from setVideoFormat.
		 */
		void onChanged();
	}

	public interface StreamTypeListener {
		/**
		 * Shared by setStreamType and setStreamTypeP3.
		 */
		void onChanged();
	}

    public interface SafeAreaListener {
        /**
         * Called from setGsSafeArea after persisting.
         */
        void onChanged();
    }
}
