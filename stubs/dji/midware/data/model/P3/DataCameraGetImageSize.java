// Stand-in of the drone SDK: photo ratios.
package dji.midware.data.model.P3;

public class DataCameraGetImageSize {
    public enum RatioType {
        R_4_3, R_16_9;

        public int value() {
            return ordinal();
        }
    }
}
