// Stand-in of the drone SDK: the gimbal's pushed attitude.
package dji.midware.data.model.P3;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;

public class DataGimbalGetPushParams {
    private static final DataGimbalGetPushParams instance = new DataGimbalGetPushParams();

    public static DataGimbalGetPushParams getInstance() {
        return instance;
    }

    /** Pitch in tenths of a degree: -900 straight down, 0 level. */
    public int getPitch() {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        return aircraft == null ? 0 : Math.round(aircraft.gimbalPitch);
    }
}
