// Stand-in of the drone SDK: the aircraft's image transmission.
package dji.sdk.api.ImageTransmitter;

import dji.sdk.api.DJIAircraft;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.api.ImageTransmitter.DJIImageTransmitterTypeDef.DJIImageTransmitterBandwidth;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.interfaces.DJIImageTransmitterChannelInfoCallback;
import dji.sdk.interfaces.DJIImageTransmitterDoubleOutputStateCallback;

public class DJIImageTransmitter {
    public static final int CHANNEL_COUNT = 32;

    private static DJIError result() {
        return new DJIError(DJIDrone.isConnected() ? DJIError.RESULT_OK : DJIError.ERR_NOT_CONNECTED);
    }

    public void setImageTransmitterBandWidth(DJIImageTransmitterBandwidth bandwidth, DJIExecuteResultCallback callback) {
        if (DJIDrone.isConnected()) {
            DJIDrone.getAircraft().bandwidth = bandwidth.ordinal();
        }
        callback.onResult(result());
    }

    public void setImageTransmitterChannelAutoSelect(DJIExecuteResultCallback callback) {
        if (DJIDrone.isConnected()) {
            DJIDrone.getAircraft().imageChannelAuto = true;
        }
        callback.onResult(result());
    }

    public void setImageTransmitterChannel(int channel, DJIExecuteResultCallback callback) {
        if (channel < 0 || channel >= CHANNEL_COUNT) {
            callback.onResult(new DJIError(DJIError.ERR_PARAM));
            return;
        }
        if (DJIDrone.isConnected()) {
            DJIDrone.getAircraft().imageChannel = channel;
            DJIDrone.getAircraft().imageChannelAuto = false;
        }
        callback.onResult(result());
    }

    public void setImageTransmitterDoubleOutput(boolean on, DJIExecuteResultCallback callback) {
        if (DJIDrone.isConnected()) {
            DJIDrone.getAircraft().doubleOutput = on;
        }
        callback.onResult(result());
    }

    public void getImageTransmitterChannel(DJIImageTransmitterChannelInfoCallback callback) {
        DJIImageTransmitterChannelInfo info = new DJIImageTransmitterChannelInfo();
        DJIAircraft aircraft = DJIDrone.getAircraft();
        if (DJIDrone.isConnected()) {
            info.channel = aircraft.imageChannel;
            info.isAuto = aircraft.imageChannelAuto;
        }
        callback.onResult(info, result());
    }

    public void getImageTransmitterDoubleOutput(DJIImageTransmitterDoubleOutputStateCallback callback) {
        callback.onResult(DJIDrone.isConnected() && DJIDrone.getAircraft().doubleOutput, result());
    }
}
