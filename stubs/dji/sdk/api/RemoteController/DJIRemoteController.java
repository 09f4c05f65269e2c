// Stand-in of the drone SDK: the remote controller.
package dji.sdk.api.RemoteController;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.RemoteController.DJIRemoteControllerTypeDef.DJIRemoteControllerControlMode;
import dji.sdk.interfaces.DJIRemoteControllerCustomButtonCallBack;
import dji.sdk.interfaces.DJIRemoteControllerModeCallBack;

import java.util.ArrayList;

public class DJIRemoteController {
    private volatile DJIRemoteControllerCustomButtonCallBack customButtonCallBack;

    public void getMasterControlMode(DJIRemoteControllerModeCallBack callback) {
        DJIAircraft aircraft = DJIDrone.getAircraft();
        int mode = aircraft == null ? 2 : aircraft.rcMode;
        callback.onResult(DJIRemoteControllerControlMode.values()[mode - 1], new ArrayList<DJIRemoteControllerCustomerPreference>());
    }

    public void setCustomButtonCallBack(DJIRemoteControllerCustomButtonCallBack callback) {
        customButtonCallBack = callback;
    }

    /** A finger on the C1 (1) or C2 (2) button, pressed briefly or held: reported to the callback set. */
    public void pressCustomButton(int button, boolean longPress) {
        DJIRemoteControllerCustomButtonCallBack callback = customButtonCallBack;
        if (callback != null) {
            callback.onResult(button, longPress);
        }
    }
}
