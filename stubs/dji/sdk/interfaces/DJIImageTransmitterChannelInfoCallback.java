// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitterChannelInfo;

public interface DJIImageTransmitterChannelInfoCallback {
    void onResult(DJIImageTransmitterChannelInfo info, DJIError error);
}
