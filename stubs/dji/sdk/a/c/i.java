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

    /** Three (enable, direction, flag, speed) groups: roll, pitch, yaw. */
    private static void b(boolean e1, boolean d1, boolean f1, int a1, boolean e2, boolean d2, boolean f2, int a2, boolean e3, boolean d3, boolean f3, int a3) {
        DJIGimbal gimbal = DJIDrone.getDjiGimbal();
        if (gimbal != null) {
            gimbal.updateGimbalAttitude(new DJIGimbalRotation(e2, d2, f2, a2), new DJIGimbalRotation(e1, d1, f1, a1), new DJIGimbalRotation(e3, d3, f3, a3));
        }
    }
}
