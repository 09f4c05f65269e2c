// Stand-in of the drone SDK: the pushed home data.
package dji.midware.data.model.P3;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;

public class DataOsdGetPushHome {
    private static final DataOsdGetPushHome instance = new DataOsdGetPushHome();

    public static DataOsdGetPushHome getInstance() {
        return instance;
    }

    /** Go-home height in meters. */
    public int getGoHomeHeight() {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        return aircraft == null ? 0 : Math.round(aircraft.goHomeAltitude);
    }
}
