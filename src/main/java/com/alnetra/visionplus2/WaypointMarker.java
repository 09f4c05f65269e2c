package com.alnetra.visionplus2;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

/**
 * A mission waypoint as the map and the dialogs edit it: the aircraft waypoint, the target it
 * faces (null for none), whether that target is locked, and the gimbal mode (0 none, 1 computed,
 * 2 manual) with its pitch in degrees.
 */
public class WaypointMarker {
	public DJIGroundStationWaypoint waypoint;
	public VisionPlusActivity.MapTarget target;
	public boolean targetLocked;
	public int gimbalMode;
	public int gimbalPitch;

	public WaypointMarker(double latitude, double longitude) {
		waypoint = new DJIGroundStationWaypoint(latitude, longitude);
	}
}
