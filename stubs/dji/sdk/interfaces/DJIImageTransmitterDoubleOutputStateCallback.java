// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;

public interface DJIImageTransmitterDoubleOutputStateCallback {
    void onResult(boolean isDoubleOutput, DJIError error);
}
