// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.Camera.DJICameraSDCardInfo;

public interface DJICameraSdCardInfoCallBack {
    void onResult(DJICameraSDCardInfo info);
}
