// Stand-in of the drone SDK: the aircraft's missions: waypoints and hot point.
package dji.sdk.api.GroundStation;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.util.ArrayList;
import java.util.List;

public class DJIGroundStation {
    private static int check(boolean valid) {
        return !DJIDrone.isConnected() ? DJIError.ERR_NOT_CONNECTED : valid ? DJIError.RESULT_OK : DJIError.ERR_PARAM;
    }

    /** Flies the waypoints in order as the task says, then carries out its finish action. */
    public void startWaypointMission(List<DJIGroundStationWaypoint> waypoints, DJIGroundStationTask task, DJIExecuteResultCallback callback) {
        int code = check(waypoints != null && !waypoints.isEmpty());
        if (code == DJIError.RESULT_OK) {
            DJIDrone.getAircraft().flyWaypoints(new ArrayList<>(waypoints), task);
        }
        callback.onResult(new DJIError(code));
    }

    /** Flies to the circle round the hot point and orbits it; the radius must be 5 to 500 m and the speed within the radius's limit. */
    public void startHotPointMission(DJIHotPointInitializationInfo info, DJIExecuteResultCallback callback) {
        int code = check(info != null && info.radius >= 5 && info.radius <= 500 && info.angularVelocity > 0
                && info.angularVelocity <= DJIHotPointInitializationInfo.maxAngularVelocityForRadius(info.radius));
        if (code == DJIError.RESULT_OK) {
            DJIDrone.getAircraft().orbit(info);
        }
        callback.onResult(new DJIError(code));
    }

    /** Ends any mission; the aircraft hovers where it is. */
    public void stopMission(DJIExecuteResultCallback callback) {
        int code = check(true);
        if (code == DJIError.RESULT_OK) {
            DJIDrone.getAircraft().hover();
        }
        callback.onResult(new DJIError(code));
    }
}
