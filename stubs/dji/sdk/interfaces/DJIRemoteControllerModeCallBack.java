// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.RemoteController.DJIRemoteControllerCustomerPreference;
import dji.sdk.api.RemoteController.DJIRemoteControllerTypeDef.DJIRemoteControllerControlMode;

import java.util.ArrayList;

public interface DJIRemoteControllerModeCallBack {
    void onResult(DJIRemoteControllerControlMode mode, ArrayList<DJIRemoteControllerCustomerPreference> preferences);
}
