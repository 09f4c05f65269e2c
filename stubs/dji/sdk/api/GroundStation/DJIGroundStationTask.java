// Stand-in of the drone SDK: a waypoint mission's own settings, sent with its waypoints.
package dji.sdk.api.GroundStation;

public class DJIGroundStationTask {
    /** After the last waypoint: 0 hover, 1 go home at goHomeAltitude and land, 2 land, 3 back to the first waypoint. */
    public int finishAction;
    /** How many times the route is flown; 0 flies it once. */
    public int repeatNum;
    /** Where the aircraft faces: 0 toward the next waypoint, 1 its heading at the start, 2 as the remote turns it, 3 each waypoint's heading. */
    public int headingMode;
    /** Meters a second along the whole route; 0 flies each waypoint's own speed. */
    public float speed;
    /** The most the sticks may fly the aircraft during the mission, in meters a second. */
    public float rcSpeed;
    /** Meters above home. */
    public float goHomeAltitude;
    public boolean autoGimbal;
}
