// Stand-in of the drone SDK: the image-transmission channel.
package dji.sdk.api.ImageTransmitter;

public class DJIImageTransmitterChannelInfo {
    public int channel;
    public boolean isAuto;
}
