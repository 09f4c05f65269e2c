// Stand-in of the drone SDK: waypoint actions.
package dji.sdk.api.GroundStation;

public class DJIGroundStationTypeDef {
    public enum GroundStationOnWayPointAction {
        Way_Point_Action_Stay, Way_Point_Action_Simple_Shot, Way_Point_Action_Video_Start, Way_Point_Action_Video_Stop,
        Way_Point_Action_Craft_Yaw, Way_Point_Action_Gimbal_Pitch;

        public int value() {
            return ordinal();
        }

        public static GroundStationOnWayPointAction find(int value) {
            return value >= 0 && value < values().length ? values()[value] : Way_Point_Action_Stay;
        }
    }
}
