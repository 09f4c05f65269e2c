// Stand-in of the drone SDK: the aircraft's gimbal.
package dji.sdk.api.Gimbal;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;

public class DJIGimbal {
    private static float rate(DJIGimbalRotation rotation) {
        if (rotation == null || !rotation.enable) {
            return 0;
        }
        return rotation.direction ? rotation.angle : -rotation.angle;
    }

    /** Sets the pitch and yaw speeds; a null or disabled axis stops. The roll axis is fixed. */
    public boolean updateGimbalAttitude(DJIGimbalRotation pitch, DJIGimbalRotation roll, DJIGimbalRotation yaw) {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        if (!DJIDrone.isConnected()) {
            return false;
        }
        aircraft.gimbalPitchRate = rate(pitch);
        aircraft.gimbalYawRate = rate(yaw);
        return true;
    }

    /** Tenths of a degree. */
    public float getYawAngle() {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        return aircraft == null ? 0 : aircraft.gimbalYaw;
    }

    /** In FPV mode the camera's roll follows the aircraft's. */
    public volatile boolean fpvMode;

    /** Kept while connected. */
    public boolean setGimbalFpvMode(boolean fpvMode) {
        if (!DJIDrone.isConnected()) {
            return false;
        }
        this.fpvMode = fpvMode;
        return true;
    }
}
