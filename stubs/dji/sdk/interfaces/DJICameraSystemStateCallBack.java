// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.Camera.DJICameraSystemState;

public interface DJICameraSystemStateCallBack {
    void onResult(DJICameraSystemState state);
}
