package com.alnetra.visionplus2.manager;

import android.os.Handler;
import android.os.Looper;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;

import de.greenrobot.event.EventBus;

import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

/**
 * The camera's shutter and record button for the custom keys and the flight: in the Timer capture
 * mode (shootMode 97) a photo every cammodeTimer ms until pressed again; on the Phantom 2 no
 * photo while recording unless p2TakePhotoWhileRecord allows it; with auto-record on, recording
 * from take-off to landing. While a flight log is written, each photo and recording start asks for
 * a screenshot named after the log.
 */
public class CameraShutter {
    private final VisionPlusActivity activity;
    private final FlightLogWriter flightLog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean recording, timerRunning;
    private final Runnable timerShot = new Runnable() {
        @Override
        public void run() {
            shoot();
            handler.postDelayed(this, VisionPlusActivity.settings.cammodeTimer);
        }
    };

    public CameraShutter(VisionPlusActivity activity, FlightLogWriter flightLog) {
        this.activity = activity;
        this.flightLog = flightLog;
    }

    public void takePhoto() {
        if (timerRunning) {
            stop();
        } else if (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE && recording
                && VisionPlusActivity.settings.p2TakePhotoWhileRecord == 0) {
            activity.showMessage(R.string.photo_while_recording_disabled, 0, -1);
        } else if (VisionPlusActivity.shootMode == 97) {
            timerRunning = true;
            handler.post(timerShot);
        } else {
            shoot();
        }
    }

    private void shoot() {
        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera == null) return;
        camera.startTakePhoto(result);
        screenshot("photo");
    }

    public void toggleRecord() {
        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera == null) return;
        recording = !recording;
        if (recording) camera.startRecord(result);
        else camera.stopRecord(result);
        if (recording) screenshot("video");
    }

    /** ConfigFlags saves the video's picture for the log being written, which the upload sends with it. */
    private void screenshot(String label) {
        String log = flightLog.getName();
        if (log != null) EventBus.getDefault().post(new VisionPlusActivity.ScreenshotEvent(log, label, System.currentTimeMillis()));
    }

    /** A take-off (true) or a landing: with auto-record on, starts or stops recording. */
    public void flyingChanged(boolean flying) {
        if (VisionPlusActivity.settings.autoRecord && flying != recording) toggleRecord();
    }

    /** Ends the Timer mode's shooting. */
    public void stop() {
        timerRunning = false;
        handler.removeCallbacks(timerShot);
    }

    private final DJIExecuteResultCallback result = new DJIExecuteResultCallback() {
        @Override
        public void onResult(DJIError error) {
            if (error.errorCode != 0) activity.showMessageText(DJIError.getErrorDescriptionByErrcode(error.errorCode), 0, -1);
        }
    };
}
