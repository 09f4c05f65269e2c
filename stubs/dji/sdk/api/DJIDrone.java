// Stand-in of the drone SDK: the access point to the simulated aircraft and its parts.
package dji.sdk.api;

import android.app.ActivityThread;
import android.content.Context;

import com.alnetra.visionplus2.R;

import de.greenrobot.event.EventBus;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJIInspireCamera;
import dji.sdk.api.Camera.DJIPhantomCamera;
import dji.sdk.api.Gimbal.DJIGimbal;
import dji.sdk.api.GroundStation.DJIGroundStation;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitter;
import dji.sdk.api.MainController.DJIMainController;
import dji.sdk.api.RangeExtender.DJIPhantomRangeExtender;
import dji.sdk.api.RangeExtender.DJIRangeExtender;
import dji.sdk.api.RemoteController.DJIRemoteController;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class DJIDrone {
    /** The app key's level, as the licence server grants it. */
    private static int level = 0;
    private static volatile DJIAircraft aircraft;
    private static volatile DJICamera camera;
    private static volatile DJIRangeExtender rangeExtender;
    private static final DJIGimbal gimbal = new DJIGimbal();
    private static final DJIMainController mainController = new DJIMainController();
    private static final DJIImageTransmitter imageTransmitter = new DJIImageTransmitter();
    private static final DJIRemoteController remoteController = new DJIRemoteController();
    private static final DJIGroundStation groundStation = new DJIGroundStation();
    private static Timer video;

    public static int getLevel() {
        return level;
    }

    /** Has the licence server check the app key. The stand-in's server refuses every key, so the level stays 0. */
    public static void checkAppKey(Context context, DJIExecuteResultCallback callback) {
        level = 0;
        callback.onResult(new DJIError(DJIError.ERR_APP_KEY_REFUSED));
    }

    /**
     * Connects to the aircraft, standing at its start: type from the system property visionplus.sim.aircraft
     * (0 Phantom 2 Vision, 1 Inspire), start and home position from visionplus.sim.lat and visionplus.sim.lng.
     */
    public static synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        aircraft = new DJIAircraft(Integer.getInteger("visionplus.sim.aircraft", DJIAircraft.PHANTOM2_VISION),
                Double.parseDouble(System.getProperty("visionplus.sim.lat", "47.3977")),
                Double.parseDouble(System.getProperty("visionplus.sim.lng", "8.5456")));
        aircraft.start();
        camera = aircraft.type == DJIAircraft.INSPIRE ? new DJIInspireCamera() : new DJIPhantomCamera();
        rangeExtender = aircraft.type == DJIAircraft.INSPIRE ? null : new DJIPhantomRangeExtender();
        final byte[] frame = keyFrame(aircraft.type == DJIAircraft.INSPIRE ? R.raw.iframe_1280_ins : R.raw.config480p);
        video = new Timer("simulated video", true);
        video.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                DJICamera current = camera;
                if (current instanceof DJIPhantomCamera) {
                    DJIPhantomCamera.onVideoRecv(frame, frame.length);
                } else if (current != null) {
                    current.onVideoData(frame, frame.length);
                }
            }
        }, 0, 33);
        // the camera pushes its state and shot parameters once connected
        EventBus.getDefault().post(DataCameraGetPushStateInfo.getInstance());
        EventBus.getDefault().post(DataCameraGetPushShotParams.getInstance());
        return true;
    }

    public static synchronized void disconnect() {
        if (isConnected()) {
            video.cancel();
            aircraft.stop();
            camera.destroy();
            camera = null;
            rangeExtender = null;
        }
    }

    /**
     * The camera's live picture, 30 frames a second: the app's own key frame for this camera's
     * resolution, each behind an access unit delimiter, as the stream arrives in access units.
     * connect() gets no context, so the frame is read through the running application.
     */
    private static byte[] keyFrame(int rawId) {
        byte[] delimiter = {0, 0, 0, 1, 0x09, 0x10};
        try (InputStream in = ActivityThread.currentApplication().getResources().openRawResource(rawId)) {
            byte[] frame = new byte[delimiter.length + in.available()];
            System.arraycopy(delimiter, 0, frame, 0, delimiter.length);
            in.read(frame, delimiter.length, frame.length - delimiter.length);
            return frame;
        } catch (IOException e) {
            return delimiter;
        }
    }

    public static boolean isConnected() {
        DJIAircraft current = aircraft;
        return current != null && current.connected;
    }

    /** The aircraft last connected to, or null before the first connection. */
    public static DJIAircraft getAircraft() {
        return aircraft;
    }

    public static DJICamera getDjiCamera() {
        return camera;
    }

    public static DJIRangeExtender getDjiRangeExtender() {
        return rangeExtender;
    }

    public static DJIGimbal getDjiGimbal() {
        return gimbal;
    }

    public static DJIMainController getDjiMC() {
        return mainController;
    }

    public static DJIImageTransmitter getDjiImageTransmitter() {
        return imageTransmitter;
    }

    public static DJIRemoteController getDjiRemoteController() {
        return remoteController;
    }

    public static DJIGroundStation getDjiGroundStation() {
        return groundStation;
    }
}
