// Stand-in of the drone SDK: camera work modes.
package dji.midware.data.model.P3;

public class DataCameraGetMode {
    public enum MODE {
        TAKEPHOTO, RECORD;

        public static MODE find(int value) {
            return value >= 0 && value < values().length ? values()[value] : TAKEPHOTO;
        }
    }
}
