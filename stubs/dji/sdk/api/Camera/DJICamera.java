// Stand-in of the drone SDK: the aircraft's camera.
package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.*;
import dji.sdk.api.DJIError;
import dji.sdk.api.mediacodec.DJIVideoDecoder;
import dji.sdk.api.media.DJIMedia;
import dji.sdk.api.media.DJIMediaTypeDef.MediaType;
import dji.sdk.core.camera.CameraCommands;
import dji.sdk.interfaces.*;
import dji.sdk.util.DjiLocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

/** The simulated camera's SDK side; DJIPhantomCamera overrides it, the Inspire's camera uses it as it is. */
public abstract class DJICamera {
    protected final DJICameraProperty property = new DJICameraProperty();
    private DJIReceivedVideoDataCallBack videoCallBack;

    protected DJICamera() {
        property.mContinuousPhotoParam = new DJICameraContinuousPhotoParam();
        property.cameraGps = new DjiLocationCoordinate2D(0.0d, 0.0d);
    }

    private static void answer(DJIExecuteResultCallback callback, int errorCode) {
        callback.onResult(new DJIError(errorCode));
    }

    public void getCameraActionWhenConnectionBroken(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getActionWhenBreak();
        if (value >= 0) {
            property.cameraAction = CameraActionWhenBreak.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraAntiFlicker(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getAntiFlicker();
        if (value >= 0) {
            property.antiFlicker = CameraAntiFlickerType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraContrast(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getContrast();
        if (value >= 0) {
            property.contrast = CameraContrastType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraExposureCompensation(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getExposureCompensation();
        if (value >= 0) {
            property.exposureCompensation = CameraExposureCompensationType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraExposureMetering(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getExposureMetering();
        if (value >= 0) {
            property.exposureMetering = CameraExposureMeteringType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraISO(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getIso();
        if (value >= 0) {
            property.iso = CameraISOType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraPhotoFormat(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getPhotoFormat();
        if (value >= 0) {
            property.photoFormat = CameraPhotoFormatType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraPhotoSize(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getPhotoSize();
        if (value >= 0) {
            property.photoSize = CameraPhotoSizeType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraSharpness(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getSharpness();
        if (value >= 0) {
            property.sharpness = CameraSharpnessType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraWhiteBalance(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getWhiteBalance();
        if (value >= 0) {
            property.whiteBalance = CameraWhiteBalanceType.values()[value];
        }
        answer(callback, Math.min(value, 0));
    }

    public void setCameraActionWhenConnectionBroken(CameraActionWhenBreak type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setActionWhenBreak(type.value()));
    }

    public void setCameraAntiFlicker(CameraAntiFlickerType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setAntiFlicker(type.value()));
    }

    public void setCameraContrast(CameraContrastType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setContrast(type.value()));
    }

    public void setCameraExposureCompensation(CameraExposureCompensationType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setExposureCompensation(type.value()));
    }

    public void setCameraExposureMetering(CameraExposureMeteringType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setExposureMetering(type.value()));
    }

    public void setCameraISO(CameraISOType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setIso(type.value()));
    }

    public void setCameraMode(CameraMode type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setMode(type.value()));
    }

    public void setCameraPhotoFormat(CameraPhotoFormatType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setPhotoFormat(type.value()));
    }

    public void setCameraPhotoSize(CameraPhotoSizeType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setPhotoSize(type.value()));
    }

    public void setCameraSharpness(CameraSharpnessType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setSharpness(type.value()));
    }

    public void setCameraWhiteBalance(CameraWhiteBalanceType type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setWhiteBalance(type.value()));
    }

    public void setMutiPhotoCount(CameraMultiShotCount type, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setMultiShotCount(type.value()));
    }

    public void getMutiPhotoCount(DJIExecuteResultCallback callback) {
        int value = CameraCommands.getMultiShotCount();
        for (CameraMultiShotCount count : CameraMultiShotCount.values()) {
            if (count.value() == value) {
                property.multiShotCount = count;
            }
        }
        answer(callback, Math.min(value, 0));
    }

    public void getCameraGps(DJIExecuteResultCallback callback) {
        DjiLocationCoordinate2D gps = CameraCommands.getGps();
        if (gps != null) {
            property.cameraGps.latitude = gps.latitude;
            property.cameraGps.longitude = gps.longitude;
        }
        answer(callback, gps != null ? 0 : DJIError.ERR_NO_REPLY);
    }

    public void setCameraGps(DjiLocationCoordinate2D gps, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setGps(gps));
    }

    public void getCameraRecordingParam(DJIExecuteResultCallback callback) {
        CameraCommands.RecordingParam param = CameraCommands.getRecordingParam();
        if (param != null) {
            property.recordingResolution = CameraRecordingResolutionType.values()[param.resolution];
            property.recordingFov = CameraRecordingFovType.values()[param.fov];
        }
        answer(callback, param != null ? 0 : DJIError.ERR_NOT_CONNECTED);
    }

    public void setCameraRecordingParam(CameraRecordingResolutionType resolution, CameraRecordingFovType fov, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setRecordingParam(resolution.value(), fov.value()));
    }

    public void getContinuousPhotoParam(DJIExecuteResultCallback callback) {
        CameraCommands.ContinuousPhotoParam param = CameraCommands.getContinuousPhotoParam();
        if (param != null) {
            property.mContinuousPhotoParam.count = param.count;
            property.mContinuousPhotoParam.interval = param.interval;
        }
        answer(callback, param != null ? 0 : DJIError.ERR_NOT_CONNECTED);
    }

    public void setContinuousPhotoParam(int count, int interval, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setContinuousPhoto(count, interval));
    }

    public void setCameraPhotoSizeAndRatio(CameraPhotoSizeType size, CameraPhotoRatioType ratio, DJIExecuteResultCallback callback) {
        int code = CameraCommands.setPhotoSize(size.value());
        answer(callback, code != 0 ? code : CameraCommands.setShotParams(ratio.value(), CameraCommands.videoStandard));
    }

    public void getCameraPhotoSizeAndRatio(DJIExecuteResultCallback callback) {
        int size = CameraCommands.getPhotoSize();
        if (size >= 0) {
            property.photoSize = CameraPhotoSizeType.values()[size];
            property.photoRatio = CameraPhotoRatioType.values()[CameraCommands.photoRatio];
        }
        answer(callback, Math.min(size, 0));
    }

    public void setCameraVideoStandard(CameraVideoStandard standard, DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.setShotParams(CameraCommands.photoRatio, standard.value()));
    }

    public void getCameraVideoStandard(DJIExecuteResultCallback callback) {
        boolean connected = CameraCommands.isConnected();
        if (connected) {
            property.mVideoStandard = CameraVideoStandard.find(CameraCommands.videoStandard);
        }
        answer(callback, connected ? 0 : DJIError.ERR_NOT_CONNECTED);
    }

    public void getCameraVideoStorageFormat(DJIExecuteResultCallback callback) {
        boolean connected = CameraCommands.isConnected();
        if (connected) {
            property.mVideoStorageFormat = CameraVideoStorageFormat.values()[CameraCommands.videoStorageFormat];
        }
        answer(callback, connected ? 0 : DJIError.ERR_NOT_CONNECTED);
    }

    public void setCameraFilePrefix(String prefix, DJIExecuteResultCallback callback) {
        answer(callback, prefix == null ? DJIError.ERR_PARAM : CameraCommands.setFilePrefix(prefix));
    }

    public void formatSDCard(DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.formatSdCard());
    }

    public void restoreCameraDefaultSettings(DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.restoreDefaults());
    }

    public void saveCameraConfig(DJIExecuteResultCallback callback) {
        CameraCommands.saveConfig(callback);
    }

    public void syncTime(DJIExecuteResultCallback callback) {
        answer(callback, CameraCommands.syncTime());
    }

    public void startRecord(DJIExecuteResultCallback callback) {
        CameraCommands.startRecord(callback);
    }

    public void stopRecord(DJIExecuteResultCallback callback) {
        CameraCommands.stopRecord(callback);
    }

    public void startTakePhoto(DJIExecuteResultCallback callback) {
        CameraCommands.startTakePhoto(callback);
    }

    public void startTakePhoto(CameraCaptureMode mode, DJIExecuteResultCallback callback) {
        CameraCommands.startTakePhotoInMode(mode.value() + 1, callback);
    }

    public void stopTakePhoto(DJIExecuteResultCallback callback) {
        CameraCommands.stopTakePhoto(callback);
    }

    public boolean getCameraConnectIsOk() {
        return CameraCommands.isConnected();
    }

    public String getCameraVersion() {
        return CameraCommands.getVersion();
    }

    public CameraVisionType getVisionType() {
        return null;
    }

    public DJICameraProperty getDjiCameraProperty() {
        return property;
    }

    /** The photos on the SD card, newest first. */
    public void fetchMediaList(DJIMediaFetchCallBack callback) {
        if (!CameraCommands.isConnected()) {
            callback.onResult(null, new DJIError(DJIError.ERR_NOT_CONNECTED));
            return;
        }
        List<DJIMedia> list = new ArrayList<>();
        // The list comes from the photo counter alone rather than from files on the card as the
        // SDK reads them: a counter of 3 gives DJI_0003.JPG, DJI_0002.JPG and DJI_0001.JPG, each
        // with the same fixed 5L << 20. A counter of 0 or less gives an empty list with success.
        for (int i = CameraCommands.photos; i >= 1; i--) {
            String name = String.format("DJI_%04d.JPG", i);
            list.add(new DJIMedia(name, "", 5L << 20, MediaType.MediaTypeJPG, name));
        }
        callback.onResult(list, new DJIError(0));
    }

    /** The simulated camera keeps no image data, so thumbnails and files get no reply. */
    public void fetchMediaThumbnail(DJIMedia media, DJIExecuteResultCallback callback) {
        answer(callback, media == null ? DJIError.ERR_PARAM : DJIError.ERR_NO_REPLY);
    }

    public void fetchMediaData(DJIMedia media, DJIReceivedFileDataCallBack callback) {
        callback.onResult(null, 0, 0, new DJIError(media == null ? DJIError.ERR_PARAM : DJIError.ERR_NO_REPLY));
    }

    public void setDjiCameraFileNameInfoCallBack(DJICameraFileNameInfoCallBack callback) {
        CameraCommands.setFileNameInfoCallBack(callback);
    }

    // Only DJIPhantomCamera, which overrides these, polls its camera's SD card and state; nothing polls the Inspire's.
    public void setDjiCameraSdcardInfoCallBack(DJICameraSdCardInfoCallBack callback) {
    }

    public void setDjiCameraSystemStateCallBack(DJICameraSystemStateCallBack callback) {
    }

    public void setReceivedVideoDataCallBack(DJIReceivedVideoDataCallBack callback) {
        videoCallBack = callback;
    }

    /** Hands one frame of the aircraft's video to the app. */
    public void onVideoData(byte[] data, int size) {
        DJIReceivedVideoDataCallBack callback = videoCallBack;
        if (callback != null && data != null && size > 0) {
            callback.onResult(data, size);
        }
    }

    public void sendDataToDecoder(byte[] data, int size) {
        DJIVideoDecoder.decode(data, size);
    }

    public boolean setStreamType(CameraPreviewResolutionType type) {
        return type != null;
    }

    /** False: the Inspire's camera runs no update timer (see setDjiCameraSdcardInfoCallBack). */
    public boolean startUpdateTimer(int period) {
        return false;
    }

    public boolean stopUpdateTimer() {
        return false;
    }

    public void destroy() {
        videoCallBack = null;
    }

    public void setCameraVideoStorageFormat(CameraVideoStorageFormat format, DJIExecuteResultCallback callback) {
        boolean connected = CameraCommands.isConnected();
        if (connected) {
            CameraCommands.videoStorageFormat = format.value();
        }
        answer(callback, connected ? 0 : DJIError.ERR_NOT_CONNECTED);
    }
}
