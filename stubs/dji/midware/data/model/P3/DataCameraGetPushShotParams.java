// Stand-in of the drone SDK: the camera's pushed shot parameters.
package dji.midware.data.model.P3;

public class DataCameraGetPushShotParams {
    private static final DataCameraGetPushShotParams instance = new DataCameraGetPushShotParams();
    private volatile int videoStandard;
    private volatile DataCameraGetImageSize.RatioType imageRatio = DataCameraGetImageSize.RatioType.R_4_3;
    /** White balance mode (6 custom), colour temperature / 100, video resolution and frame rate codes, picture style. */
    private volatile int whiteBalance, colorTemp = 55, videoResolution, videoRate, saturation, sharpness, contrast, digitalFilter;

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

    public int getWhiteBalance() { return whiteBalance; }
    public int getColorTemp() { return colorTemp; }
    public int getVideoResolution() { return videoResolution; }
    public int getVideoRate() { return videoRate; }
    public int getSaturation() { return saturation; }
    public int getSharpness() { return sharpness; }
    public int getContrast() { return contrast; }
    public int getDigitalFilter() { return digitalFilter; }

    public void setWhiteBalance(int mode, int temperature) {
        whiteBalance = mode;
        colorTemp = temperature;
    }

    public void setVideoFormat(int resolution, int rate) {
        videoResolution = resolution;
        videoRate = rate;
    }

    /** index 0 saturation, 1 sharpness, 2 contrast */
    public void setStyle(int index, int value) {
        if (index == 0) saturation = value;
        else if (index == 1) sharpness = value;
        else if (index == 2) contrast = value;
    }

    public void setDigitalFilter(int filter) {
        digitalFilter = filter;
    }
}
