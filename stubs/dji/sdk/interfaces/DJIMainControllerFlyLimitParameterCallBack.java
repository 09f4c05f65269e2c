// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;
import dji.sdk.api.MainController.DJIFlyLimitParameter;

public interface DJIMainControllerFlyLimitParameterCallBack {
    void onResult(DJIFlyLimitParameter parameter, DJIError error);
}
