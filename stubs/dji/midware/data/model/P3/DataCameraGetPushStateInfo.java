// Stand-in of the drone SDK: the camera's pushed state.
package dji.midware.data.model.P3;

public class DataCameraGetPushStateInfo {
    private static final DataCameraGetPushStateInfo instance = new DataCameraGetPushStateInfo();
    private volatile DataCameraGetMode.MODE mode = DataCameraGetMode.MODE.TAKEPHOTO;

    public static DataCameraGetPushStateInfo getInstance() {
        return instance;
    }

    public DataCameraGetMode.MODE getMode() {
        return mode;
    }

    public void setMode(DataCameraGetMode.MODE mode) {
        this.mode = mode;
    }
}
