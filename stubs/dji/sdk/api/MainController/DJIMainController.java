// Stand-in of the drone SDK: the aircraft's flight controller.
package dji.sdk.api.MainController;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteBooleanResultCallback;
import dji.sdk.interfaces.DJIExecuteFloatResultCallback;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIMainControllerFlyLimitParameterCallBack;

public class DJIMainController {
    /** Meters: the go-home altitude and the height limit must lie in this range. */
    public static final float MIN_ALTITUDE = 20, MAX_ALTITUDE = 500;

    /** True when accepted: connected and 20 to 500 m. */
    public void setGohomeAltitude(float altitude, DJIExecuteBooleanResultCallback callback) {
        boolean ok = DJIDrone.isConnected() && altitude >= MIN_ALTITUDE && altitude <= MAX_ALTITUDE;
        if (ok) {
            DJIDrone.getAircraft().goHomeAltitude = altitude;
        }
        callback.onResult(ok);
    }

    public void getGohomeAltitude(DJIExecuteFloatResultCallback callback) {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        callback.onResult(aircraft == null ? 0 : aircraft.goHomeAltitude);
    }

    public void getSmartBatteryGohomeFlag(DJIExecuteBooleanResultCallback callback) {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        callback.onResult(aircraft != null && aircraft.smartGoHome);
    }

    public void setFlyLimitParameter(DJIFlyLimitParameter parameter, DJIExecuteBooleanResultCallback callback) {
        boolean ok = DJIDrone.isConnected() && parameter != null
                && (!parameter.isHeightLimited || parameter.heightLimit >= MIN_ALTITUDE && parameter.heightLimit <= MAX_ALTITUDE);
        if (ok) {
            DJIDrone.getAircraft().heightLimited = parameter.isHeightLimited;
            DJIDrone.getAircraft().heightLimit = parameter.heightLimit;
        }
        callback.onResult(ok);
    }

    public void getFlyLimitParameter(DJIMainControllerFlyLimitParameterCallBack callback) {
        DJIFlyLimitParameter parameter = new DJIFlyLimitParameter();
        boolean connected = DJIDrone.isConnected();
        if (connected) {
            parameter.isHeightLimited = DJIDrone.getAircraft().heightLimited;
            parameter.heightLimit = DJIDrone.getAircraft().heightLimit;
        }
        callback.onResult(parameter, new DJIError(connected ? DJIError.RESULT_OK : DJIError.ERR_NOT_CONNECTED));
    }

    public void startCompassCalibration(DJIExecuteResultCallback callback) {
        boolean connected = DJIDrone.isConnected();
        if (connected) {
            DJIDrone.getAircraft().compassCalibrating = true;
        }
        callback.onResult(new DJIError(connected ? DJIError.RESULT_OK : DJIError.ERR_NOT_CONNECTED));
    }

    public void setStartCompassCalibration(DJIExecuteBooleanResultCallback callback) {
        startCompassCalibration(error -> callback.onResult(error.errorCode == DJIError.RESULT_OK));
    }

    /** Course lock: the sticks fly along the course locked when it is set, whatever the aircraft's heading. The stand-in keeps it. */
    public void setCourseLock(boolean on) {
        if (DJIDrone.isConnected()) {
            DJIDrone.getAircraft().courseLock = on;
        }
    }

    /** True when connected: the aircraft keeps the flag. */
    public void setSmartBatteryGohomeFlag(boolean enabled, DJIExecuteBooleanResultCallback callback) {
        boolean connected = DJIDrone.isConnected();
        if (connected) {
            DJIDrone.getAircraft().smartGoHome = enabled;
        }
        callback.onResult(connected);
    }

    /** Moves the home point, where the aircraft returns to, to the given place. */
    public void setHomePoint(double latitude, double longitude, DJIExecuteResultCallback callback) {
        boolean connected = DJIDrone.isConnected();
        if (connected) {
            DJIDrone.getAircraft().homeLatitude = latitude;
            DJIDrone.getAircraft().homeLongitude = longitude;
        }
        callback.onResult(new DJIError(connected ? DJIError.RESULT_OK : DJIError.ERR_NOT_CONNECTED));
    }
}
