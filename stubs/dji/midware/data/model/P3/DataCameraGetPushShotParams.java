// Stand-in of the drone SDK: the camera's pushed shot parameters.
package dji.midware.data.model.P3;

public class DataCameraGetPushShotParams {
    private static final DataCameraGetPushShotParams instance = new DataCameraGetPushShotParams();
    private volatile int videoStandard;
    private volatile DataCameraGetImageSize.RatioType imageRatio = DataCameraGetImageSize.RatioType.R_4_3;

    public static DataCameraGetPushShotParams getInstance() {
        return instance;
    }

    /** 1 = NTSC, 0 = PAL. */
    public int getVideoStandard() {
        return videoStandard;
    }

    public DataCameraGetImageSize.RatioType getImageRatio() {
        return imageRatio;
    }

    public void set(int videoStandard, int imageRatio) {
        this.videoStandard = videoStandard;
        this.imageRatio = DataCameraGetImageSize.RatioType.values()[imageRatio];
    }
}
