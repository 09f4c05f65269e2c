// Stand-in of the drone SDK: a waypoint with its actions.
package dji.sdk.api.GroundStation;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationOnWayPointAction;

import java.util.ArrayList;
import java.util.List;

public class DJIGroundStationWaypoint {
    public static class Action {
        public List<GroundStationOnWayPointAction> actionList = new ArrayList<>();
        public List<Integer> paramList = new ArrayList<>();
        public int actionNum;
        public int actionRepeat = 1;
    }

    public double latitude;
    public double longitude;
    /** Meters above home. */
    public float altitude;
    public short heading;
    /** Meters a second. */
    public float speed;
    public short stayTime;
    public int turnMode;
    public float dampingDistance;
    /** Degrees the gimbal pitches to on reaching this waypoint; NaN leaves the gimbal as it is. */
    public float gimbalPitch = Float.NaN;
    public Action action = new Action();

    public DJIGroundStationWaypoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean addAction(GroundStationOnWayPointAction type, int param) {
        action.actionList.add(type);
        action.paramList.add(param);
        action.actionNum = action.actionList.size();
        return true;
    }

    public void removeAllAction() {
        action.actionList.clear();
        action.paramList.clear();
        action.actionNum = 0;
    }

    public boolean removeActionAtIndex(int index) {
        if (index < 0 || index >= action.actionList.size()) {
            return false;
        }
        action.actionList.remove(index);
        action.paramList.remove(index);
        action.actionNum = action.actionList.size();
        return true;
    }

    public GroundStationOnWayPointAction getActionAtIndex(int index) {
        return index >= 0 && index < action.actionList.size() ? action.actionList.get(index) : null;
    }

    public boolean adjustActionAtIndex(int index, GroundStationOnWayPointAction type, int param) {
        if (index < 0 || index >= action.actionList.size()) {
            return false;
        }
        action.actionList.set(index, type);
        action.paramList.set(index, param);
        return true;
    }
}
