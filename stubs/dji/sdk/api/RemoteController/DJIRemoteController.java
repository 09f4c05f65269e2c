// Stand-in of the drone SDK: the remote controller.
package dji.sdk.api.RemoteController;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.RemoteController.DJIRemoteControllerTypeDef.DJIRemoteControllerControlMode;
import dji.sdk.interfaces.DJIRemoteControllerModeCallBack;

import java.util.ArrayList;

public class DJIRemoteController {
    public void getMasterControlMode(DJIRemoteControllerModeCallBack callback) {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        int mode = aircraft == null ? 2 : aircraft.rcMode;
        callback.onResult(DJIRemoteControllerControlMode.values()[mode - 1], new ArrayList<DJIRemoteControllerCustomerPreference>());
    }
}
