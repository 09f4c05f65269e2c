// Stand-in of the drone SDK: the simulated aircraft's camera; keeps every setting it is sent and gives it back.
package dji.sdk.core.camera;

import de.greenrobot.event.EventBus;
import dji.midware.data.model.P3.DataCameraGetMode;
import dji.midware.data.model.P3.DataCameraGetPushShotParams;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJICameraFileNameInfoCallBack;
import dji.sdk.interfaces.DJIExecuteResultCallback;
import dji.sdk.util.BytesUtil;
import dji.sdk.util.DjiLocationCoordinate2D;

/**
 * Simulates the camera inside the app process rather than talking to an aircraft. Every setting
 * lives in static fields of this class and is read back only while DJIDrone reports a connection.
 * Taking a photo only advances a counter against a fixed card size. The mode and shot parameters
 * reach listeners as EventBus posts of the shared push objects.
 */
public class CameraCommands {
    public static class RecordingParam {
        public int resolution;
        public int fov;
    }

    public static class ContinuousPhotoParam {
        public int count;
        public int interval;
    }

    /** SD card size and the space one photo takes, in megabytes. */
    static final int SD_TOTAL = 16000, PHOTO_SIZE = 5;

    static int actionWhenBreak, antiFlicker, contrast, exposureCompensation, exposureMetering, iso, photoFormat = 2, photoSize;
    static int sharpness, whiteBalance, multiShotCount = 3, resolution, fov, count = 1, interval = 1;
    /** 1 single, 2 multi-shot, 3 continuous. */
    public static volatile int photoType = 1;
    public static volatile int photoRatio, videoStandard, videoStorageFormat;
    /** Photos on the SD card. */
    public static volatile int photos;
    static volatile boolean recording, timeSynced;
    static DjiLocationCoordinate2D gps;
    static String filePrefix = "DJI_";
    static DJICameraFileNameInfoCallBack fileNameCallBack;

    public static boolean isConnected() {
        return DJIDrone.isConnected();
    }

    public static int getSystemState() {
        if (!isConnected()) {
            return -1;
        }
        return 0x800 | (timeSynced ? 0x4 : 0) | (recording ? 0x20 : 0);
    }

    public static byte[] getSdCardInfo() {
        if (!isConnected()) {
            return null;
        }
        int remain = Math.max(0, SD_TOTAL - photos * PHOTO_SIZE);
        byte[] info = new byte[13];
        info[0] = (byte) (0x13 | (remain < PHOTO_SIZE ? 0x04 : 0));
        System.arraycopy(BytesUtil.getBytes(SD_TOTAL), 0, info, 1, 4);
        System.arraycopy(BytesUtil.getBytes(remain), 0, info, 5, 4);
        System.arraycopy(BytesUtil.getBytes(remain / PHOTO_SIZE), 0, info, 9, 4);
        return info;
    }

    /** A setting's value, or the not-connected code. */
    private static int get(int value) {
        return isConnected() ? value : DJIError.ERR_NOT_CONNECTED;
    }

    private static int result() {
        return isConnected() ? DJIError.RESULT_OK : DJIError.ERR_NOT_CONNECTED;
    }

    public static int getActionWhenBreak() { return get(actionWhenBreak); }
    public static int getAntiFlicker() { return get(antiFlicker); }
    public static int getContrast() { return get(contrast); }
    public static int getExposureCompensation() { return get(exposureCompensation); }
    public static int getExposureMetering() { return get(exposureMetering); }
    public static int getIso() { return get(iso); }
    public static int getPhotoFormat() { return get(photoFormat); }
    public static int getPhotoSize() { return get(photoSize); }
    public static int getSharpness() { return get(sharpness); }
    public static int getWhiteBalance() { return get(whiteBalance); }
    public static int getMultiShotCount() { return get(multiShotCount); }

    public static DjiLocationCoordinate2D getGps() {
        return isConnected() && gps != null ? new DjiLocationCoordinate2D(gps.latitude, gps.longitude) : null;
    }

    /**
     * Always this fixed string in this stub, whereas the SDK reports the version of the connected
     * camera.
     */
    public static String getVersion() {
        return "sim-1.0";
    }

    /**
     * Always false here, whatever aircraft is simulated, whereas the SDK's answer depends on the
     * connected aircraft.
     */
    public static boolean isPlusVision() {
        return false;
    }

    public static RecordingParam getRecordingParam() {
        if (!isConnected()) {
            return null;
        }
        RecordingParam param = new RecordingParam();
        param.resolution = resolution;
        param.fov = fov;
        return param;
    }

    public static ContinuousPhotoParam getContinuousPhotoParam() {
        if (!isConnected()) {
            return null;
        }
        ContinuousPhotoParam param = new ContinuousPhotoParam();
        param.count = count;
        param.interval = interval;
        return param;
    }

    public static int formatSdCard() {
        if (isConnected()) {
            photos = 0;
        }
        return result();
    }

    public static int restoreDefaults() {
        if (isConnected()) {
            actionWhenBreak = antiFlicker = contrast = exposureCompensation = exposureMetering = iso = photoSize = 0;
            sharpness = whiteBalance = resolution = fov = 0;
            photoFormat = 2;
            count = interval = photoType = 1;
        }
        return result();
    }

    public static int syncTime() {
        timeSynced = isConnected();
        return result();
    }

    public static int setActionWhenBreak(int v) { if (isConnected()) actionWhenBreak = v; return result(); }
    public static int setAntiFlicker(int v) { if (isConnected()) antiFlicker = v; return result(); }
    public static int setContrast(int v) { if (isConnected()) contrast = v; return result(); }
    public static int setExposureCompensation(int v) { if (isConnected()) exposureCompensation = v; return result(); }
    public static int setExposureMetering(int v) { if (isConnected()) exposureMetering = v; return result(); }
    public static int setIso(int v) { if (isConnected()) iso = v; return result(); }
    public static int setPhotoFormat(int v) { if (isConnected()) photoFormat = v; return result(); }
    public static int setPhotoSize(int v) { if (isConnected()) photoSize = v; return result(); }
    public static int setSharpness(int v) { if (isConnected()) sharpness = v; return result(); }
    public static int setWhiteBalance(int v) { if (isConnected()) whiteBalance = v; return result(); }

    public static int setFilePrefix(String prefix) {
        if (isConnected()) {
            filePrefix = prefix;
        }
        return result();
    }

    public static int setGps(DjiLocationCoordinate2D location) {
        if (location == null) {
            return DJIError.ERR_PARAM;
        }
        if (isConnected()) {
            gps = new DjiLocationCoordinate2D(location.latitude, location.longitude);
        }
        return result();
    }

    /** Mode 0 takes photos, 1 records; the new mode is pushed. */
    public static int setMode(int mode) {
        if (isConnected()) {
            DataCameraGetPushStateInfo.getInstance().setMode(DataCameraGetMode.MODE.find(mode));
            EventBus.getDefault().post(DataCameraGetPushStateInfo.getInstance());
        }
        return result();
    }

    public static int setRecordingParam(int res, int fieldOfView) {
        if (isConnected()) {
            resolution = res;
            fov = fieldOfView;
        }
        return result();
    }

    public static int setContinuousPhoto(int photoCount, int photoInterval) {
        if (isConnected()) {
            count = photoCount;
            interval = photoInterval;
            photoType = photoCount > 1 ? 3 : 1;
        }
        return result();
    }

    public static int setMultiShotCount(int shots) {
        if (isConnected()) {
            multiShotCount = shots;
            photoType = 2;
        }
        return result();
    }

    /** The photo ratio and video standard are pushed as shot parameters. */
    public static int setShotParams(int ratio, int standard) {
        if (isConnected()) {
            photoRatio = ratio;
            videoStandard = standard;
            DataCameraGetPushShotParams.getInstance().set(standard, ratio);
            EventBus.getDefault().post(DataCameraGetPushShotParams.getInstance());
        }
        return result();
    }

    /**
     * A midware packet for the camera: 105 sets the video format (resolution, rate); 106 a setting
     * (type, mode, channel, index, value in bytes 4-5): type 1 photo mode (1 single, 4 multi-shot
     * of value photos), 2 white balance (mode, 6 custom with value the colour temperature / 100),
     * 3 style (index 0 saturation, 1 sharpness, 2 contrast), 4 digital filter. Pushed on request.
     */
    public static void receive(int command, byte[] data) {
        DataCameraGetPushShotParams shot = DataCameraGetPushShotParams.getInstance();
        if (isConnected() && command == 105 && data.length >= 2) {
            shot.setVideoFormat(data[0], data[1]);
        }
        if (!isConnected() || command != 106 || data.length < 6) {
            return;
        }
        int value = (short) BytesUtil.getInt(BytesUtil.readBytes(data, 4, 2));
        if (data[0] == 1) {
            photoType = data[1] == 4 ? 2 : 1;
            multiShotCount = data[1] == 4 ? value : multiShotCount;
        } else if (data[0] == 2) {
            shot.setWhiteBalance(data[1], data[1] == 6 ? value : shot.getColorTemp());
        } else if (data[0] == 3) {
            shot.setStyle(data[3], value);
        } else if (data[0] == 4) {
            shot.setDigitalFilter(value);
        }
    }

    /** The preview stream's type: one bit per resolution; the simulated stream sends one picture whatever the type. */
    public static int setStreamType(int type) {
        return result();
    }

    public static void saveConfig(DJIExecuteResultCallback callback) {
        callback.onResult(new DJIError(result()));
    }

    public static void startRecord(DJIExecuteResultCallback callback) {
        recording = isConnected();
        callback.onResult(new DJIError(result()));
    }

    public static void stopRecord(DJIExecuteResultCallback callback) {
        recording = false;
        callback.onResult(new DJIError(result()));
    }

    public static void startTakePhoto(DJIExecuteResultCallback callback) {
        startTakePhotoInMode(photoType, callback);
    }

    /** Mode 1 takes one photo, 2 the multi-shot count, 3 the continuous count. */
    public static void startTakePhotoInMode(int mode, DJIExecuteResultCallback callback) {
        int code = result();
        int shots = mode == 2 ? multiShotCount : mode == 3 ? count : 1;
        if (code == DJIError.RESULT_OK && SD_TOTAL - (photos + shots) * PHOTO_SIZE < 0) {
            code = 232;
        }
        if (code == DJIError.RESULT_OK) {
            for (int i = 0; i < shots; i++) {
                photos++;
                if (fileNameCallBack != null) {
                    fileNameCallBack.onResult(String.format("%s%04d.JPG", filePrefix, photos));
                }
            }
        }
        callback.onResult(new DJIError(code));
    }

    public static void stopTakePhoto(DJIExecuteResultCallback callback) {
        callback.onResult(new DJIError(result()));
    }

    public static void setFileNameInfoCallBack(DJICameraFileNameInfoCallBack callback) {
        fileNameCallBack = callback;
    }
}
