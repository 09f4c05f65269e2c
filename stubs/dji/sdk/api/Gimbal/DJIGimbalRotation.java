// Stand-in of the drone SDK: a gimbal axis command.
package dji.sdk.api.Gimbal;

public class DJIGimbalRotation {
    public boolean enable;
    /** True turns up (pitch) or toward larger angles (yaw). */
    public boolean direction;
    public boolean absolute;
    /** Speed in tenths of a degree a second. */
    public int angle;

    public DJIGimbalRotation(boolean enable, boolean direction, boolean absolute, int angle) {
        this.enable = enable;
        this.direction = direction;
        this.absolute = absolute;
        this.angle = angle;
    }
}
