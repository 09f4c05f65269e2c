// Stand-in of the drone SDK: the camera's photo type and the raw gimbal command.
package dji.sdk.a.c;

import dji.sdk.api.Gimbal.DJIGimbal;
import dji.sdk.api.Gimbal.DJIGimbalRotation;
import dji.sdk.api.DJIDrone;
import dji.sdk.core.camera.CameraCommands;

public class i {
    /** 1 when the camera shoots single photos. */
    private static int ad() {
        return CameraCommands.photoType == 1 ? 1 : 0;
    }

    /** Three (enable, direction, absolute, speed) groups: roll, pitch, yaw. */
    private static void b(boolean rollEnable, boolean rollDirection, boolean rollAbsolute, int rollSpeed,
            boolean pitchEnable, boolean pitchDirection, boolean pitchAbsolute, int pitchSpeed,
            boolean yawEnable, boolean yawDirection, boolean yawAbsolute, int yawSpeed) {
        DJIGimbal gimbal = DJIDrone.getDjiGimbal();
        if (gimbal != null) {
            gimbal.updateGimbalAttitude(new DJIGimbalRotation(pitchEnable, pitchDirection, pitchAbsolute, pitchSpeed),
                    new DJIGimbalRotation(rollEnable, rollDirection, rollAbsolute, rollSpeed),
                    new DJIGimbalRotation(yawEnable, yawDirection, yawAbsolute, yawSpeed));
        }
    }
}
