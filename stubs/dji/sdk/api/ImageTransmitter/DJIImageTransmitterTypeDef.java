// Stand-in of the drone SDK: image-transmission bandwidths.
package dji.sdk.api.ImageTransmitter;

public class DJIImageTransmitterTypeDef {
    public enum DJIImageTransmitterBandwidth {
        Bandwidth_4MHz, Bandwidth_8MHz, Bandwidth_10MHz
    }
}
