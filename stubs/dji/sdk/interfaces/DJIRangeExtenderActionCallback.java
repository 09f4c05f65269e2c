// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;

public interface DJIRangeExtenderActionCallback {
    void onResult(RangeExtenderActionResult result);
}
