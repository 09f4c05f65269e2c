// Stand-in of the drone SDK: a hot-point (orbit) mission.
package dji.sdk.api.GroundStation;

public class DJIHotPointInitializationInfo {
    /** The fastest the aircraft may fly along the circle, in meters a second. */
    private static final double MAX_SPEED = 15.0;
    private static final double MAX_ANGULAR_VELOCITY = 30.0;

    public double latitude;
    public double longitude;
    /** Meters above home. */
    public float altitude;
    /** Meters. */
    public float radius;
    /** Degrees a second. */
    public float angularVelocity;
    public boolean clockwise = true;
    /** Where the aircraft faces: 0 toward the hot point, 1 along the circle, 2 away from it. */
    public int heading;
    /** How the aircraft enters the orbit: 0 circling from where it is, 1 at the nearest point on the circle, 2 out from the centre. */
    public int navigationMode;
    /** Climbs to the orbit's altitude before flying out. */
    public boolean ascentFirst;

    /** Degrees a second; falls as the radius grows. */
    public static double maxAngularVelocityForRadius(double radius) {
        return radius <= 0 ? MAX_ANGULAR_VELOCITY : Math.min(MAX_ANGULAR_VELOCITY, Math.toDegrees(MAX_SPEED / radius));
    }
}
