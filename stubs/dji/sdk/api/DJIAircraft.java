// Stand-in of the drone SDK: the one simulated aircraft; the SDK classes read and write it and a timer moves it.
package dji.sdk.api;

import de.greenrobot.event.EventBus;
import dji.midware.data.model.P3.DataGimbalGetPushParams;
import dji.midware.data.model.P3.bg;
import dji.sdk.api.GroundStation.DJIGroundStationTask;
import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;
import dji.sdk.api.GroundStation.DJIHotPointInitializationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DJIAircraft {
    public static final int PHANTOM2_VISION = 0, INSPIRE = 1;
    public static final int MISSION_NONE = 0, MISSION_WAYPOINTS = 1, MISSION_HOT_POINT = 2;
    private static final double EARTH_RADIUS = 6378137.0;
    private static final float TICK = 0.1f, CLIMB_SPEED = 3f, WAYPOINT_SPEED = 5f;

    /** PHANTOM2_VISION or INSPIRE. */
    public final int type;
    public volatile double latitude, longitude, homeLatitude, homeLongitude;
    /** Meters above the home point. */
    public volatile float altitude;
    /** Degrees clockwise from north. */
    public volatile float heading;
    public volatile int satelliteCount = 12;
    /** Percent; drains by one a minute while connected. */
    public volatile float battery = 100;
    /** The battery's volts, 3.5 to 4.2 a cell as it drains (3 cells, 6 on the Inspire), and its degrees Celsius. */
    public volatile float batteryVoltage, batteryTemperature = 25;
    /** Meters a second over the ground in the last tick. */
    public volatile float speed;
    /** Tenths of a degree: pitch -900 (down) to 0 (300 on the Inspire), yaw -1800 to 1800. */
    public volatile float gimbalPitch, gimbalYaw;
    /** Tenths of a degree a second, as last commanded. */
    public volatile float gimbalPitchRate, gimbalYawRate;
    public volatile float goHomeAltitude = 30;
    public volatile boolean smartGoHome = true, heightLimited = true, compassCalibrating;
    public volatile short heightLimit = 120;
    public volatile int imageChannel, bandwidth, rcMode = 2;
    public volatile boolean imageChannelAuto = true, doubleOutput;
    /** The flight controller's course lock. */
    public volatile boolean courseLock;
    public volatile boolean connected;
    public volatile int mission, waypointIndex;
    private List<DJIGroundStationWaypoint> waypoints;
    /** The waypoint mission's settings as last sent. */
    public volatile DJIGroundStationTask task;
    private DJIHotPointInitializationInfo hotPoint;
    private double angle;
    /** The orbit's entry: 0 climbing first, 1 flying to the centre, 2 out to the circle or on it. */
    private int hotPointStage;
    private Timer timer;

    public DJIAircraft(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = homeLatitude = latitude;
        this.longitude = homeLongitude = longitude;
    }

    synchronized void start() {
        connected = true;
        timer = new Timer("simulated aircraft", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, (long) (TICK * 1000));
    }

    synchronized void stop() {
        connected = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** The route, flown repeatNum times (at least once), then the legs of the task's finish action. */
    public synchronized void flyWaypoints(List<DJIGroundStationWaypoint> points, DJIGroundStationTask task) {
        this.task = task;
        waypoints = new ArrayList<>();
        for (int n = 0; n < Math.max(1, task.repeatNum); n++) {
            waypoints.addAll(points);
        }
        DJIGroundStationWaypoint last = points.get(points.size() - 1);
        if (task.finishAction == 1) {
            waypoints.add(leg(last.latitude, last.longitude, task.goHomeAltitude));
            waypoints.add(leg(homeLatitude, homeLongitude, task.goHomeAltitude));
            waypoints.add(leg(homeLatitude, homeLongitude, 0));
        } else if (task.finishAction == 2) {
            waypoints.add(leg(last.latitude, last.longitude, 0));
        } else if (task.finishAction == 3) {
            waypoints.add(points.get(0));
        }
        waypointIndex = 0;
        mission = MISSION_WAYPOINTS;
    }

    public synchronized void orbit(DJIHotPointInitializationInfo info) {
        hotPoint = info;
        angle = Math.atan2(east(info.latitude, info.longitude, longitude), north(info.latitude, latitude));
        hotPointStage = info.ascentFirst ? 0 : info.navigationMode == 2 ? 1 : 2;
        mission = MISSION_HOT_POINT;
    }

    public synchronized void hover() {
        mission = MISSION_NONE;
    }

    private static DJIGroundStationWaypoint leg(double latitude, double longitude, float altitude) {
        DJIGroundStationWaypoint point = new DJIGroundStationWaypoint(latitude, longitude);
        point.altitude = altitude;
        return point;
    }

    private static double north(double fromLatitude, double toLatitude) {
        return Math.toRadians(toLatitude - fromLatitude) * EARTH_RADIUS;
    }

    private static double east(double fromLatitude, double fromLongitude, double toLongitude) {
        return Math.toRadians(toLongitude - fromLongitude) * EARTH_RADIUS * Math.cos(Math.toRadians(fromLatitude));
    }

    /** Moves one tick toward a point; true once there. */
    private boolean moveTo(double toLatitude, double toLongitude, float toAltitude, float speed) {
        double dn = north(latitude, toLatitude), de = east(latitude, longitude, toLongitude);
        double distance = Math.hypot(dn, de), step = Math.min(distance, speed * TICK);
        if (distance > 0.01) {
            latitude += Math.toDegrees(dn / distance * step / EARTH_RADIUS);
            longitude += Math.toDegrees(de / distance * step / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
            heading = (float) ((Math.toDegrees(Math.atan2(de, dn)) + 360) % 360);
        }
        if (heightLimited) {
            toAltitude = Math.min(toAltitude, heightLimit);
        }
        float climb = Math.max(-CLIMB_SPEED * TICK, Math.min(CLIMB_SPEED * TICK, toAltitude - altitude));
        altitude += climb;
        return distance - step < 0.5 && Math.abs(toAltitude - altitude) < 0.1;
    }

    synchronized void tick() {
        double fromLatitude = latitude, fromLongitude = longitude;
        battery = Math.max(0, battery - TICK / 60);
        batteryVoltage = (type == INSPIRE ? 6 : 3) * (3.5f + 0.7f * battery / 100);
        float pitch = gimbalPitch + gimbalPitchRate * TICK;
        pitch = Math.max(-900, Math.min(type == INSPIRE ? 300 : 0, pitch));
        gimbalYaw = (gimbalYaw + gimbalYawRate * TICK + 5400) % 3600 - 1800;
        if (pitch != gimbalPitch) {
            gimbalPitch = pitch;
            EventBus.getDefault().post(DataGimbalGetPushParams.getInstance());
        }
        // The virtual stick flies the aircraft while its commands keep coming, its axes as the follow debug panel
        // sends them: yaw rate (degrees a second), forward and rightward speed (m/s), climb (m/s).
        float[] stick = bg.getInstance().axes;
        if (System.currentTimeMillis() - bg.getInstance().sentAt < 500) {
            heading = ((heading + stick[0] * TICK) % 360 + 360) % 360;
            double h = Math.toRadians(heading);
            latitude += Math.toDegrees((stick[1] * Math.cos(h) - stick[2] * Math.sin(h)) * TICK / EARTH_RADIUS);
            longitude += Math.toDegrees((stick[1] * Math.sin(h) + stick[2] * Math.cos(h)) * TICK / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
            altitude = Math.max(0, altitude + stick[3] * TICK);
        }
        if (mission == MISSION_WAYPOINTS) {
            DJIGroundStationWaypoint point = waypoints.get(waypointIndex);
            float faced = heading;
            boolean there = moveTo(point.latitude, point.longitude, point.altitude,
                    task.speed > 0 ? task.speed : point.speed > 0 ? point.speed : WAYPOINT_SPEED);
            if (task.headingMode == 1 || task.headingMode == 2) {
                heading = faced;
            } else if (task.headingMode == 3) {
                heading = (point.heading + 360) % 360;
            }
            if (there && !Float.isNaN(point.gimbalPitch)) {
                gimbalPitch = Math.max(-900, Math.min(type == INSPIRE ? 300 : 0, point.gimbalPitch * 10));
                EventBus.getDefault().post(DataGimbalGetPushParams.getInstance());
            }
            if (there && ++waypointIndex >= waypoints.size()) {
                mission = MISSION_NONE;
            }
        } else if (mission == MISSION_HOT_POINT) {
            DJIHotPointInitializationInfo info = hotPoint;
            double radius = Math.hypot(north(info.latitude, latitude), east(info.latitude, info.longitude, longitude));
            if (hotPointStage == 0) {
                if (moveTo(latitude, longitude, info.altitude, 0)) {
                    hotPointStage = info.navigationMode == 2 ? 1 : 2;
                }
            } else if (hotPointStage == 1) {
                // out from the centre along the bearing the aircraft started on
                if (moveTo(info.latitude, info.longitude, info.altitude, WAYPOINT_SPEED)) {
                    hotPointStage = 2;
                }
            } else if (Math.abs(radius - info.radius) > 1 && info.navigationMode != 0) {
                moveTo(info.latitude + Math.toDegrees(info.radius * Math.cos(angle) / EARTH_RADIUS),
                        info.longitude + Math.toDegrees(info.radius * Math.sin(angle) / (EARTH_RADIUS * Math.cos(Math.toRadians(info.latitude)))),
                        info.altitude, WAYPOINT_SPEED);
            } else {
                // on the circle, or circling from where it is while it closes in on the radius
                double r = radius + Math.max(-WAYPOINT_SPEED * TICK, Math.min(WAYPOINT_SPEED * TICK, info.radius - radius));
                angle += Math.toRadians(info.angularVelocity * TICK) * (info.clockwise ? 1 : -1);
                latitude = info.latitude + Math.toDegrees(r * Math.cos(angle) / EARTH_RADIUS);
                longitude = info.longitude + Math.toDegrees(r * Math.sin(angle) / (EARTH_RADIUS * Math.cos(Math.toRadians(info.latitude))));
                double face = info.heading == 2 ? 0 : info.heading == 1 ? (info.clockwise ? 90 : -90) : 180;
                heading = (float) (((Math.toDegrees(angle) + face) % 360 + 360) % 360);
                moveTo(latitude, longitude, info.altitude, 0);
            }
        }
        speed = (float) (Math.hypot(north(fromLatitude, latitude), east(fromLatitude, fromLongitude, longitude)) / TICK);
    }
}
