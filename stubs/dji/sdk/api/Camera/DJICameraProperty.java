// Stand-in of the drone SDK: the camera's settings as last read.
package dji.sdk.api.Camera;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.*;
import dji.sdk.util.DjiLocationCoordinate2D;

public class DJICameraProperty {
    public DJICameraContinuousPhotoParam mContinuousPhotoParam;
    public DjiLocationCoordinate2D cameraGps;
    public CameraActionWhenBreak cameraAction;
    public CameraAntiFlickerType antiFlicker;
    public CameraContrastType contrast;
    public CameraExposureCompensationType exposureCompensation;
    public CameraExposureMeteringType exposureMetering;
    public CameraISOType iso;
    public CameraPhotoFormatType photoFormat;
    public CameraPhotoSizeType photoSize;
    public CameraRecordingResolutionType recordingResolution;
    public CameraRecordingFovType recordingFov;
    public CameraSharpnessType sharpness;
    public CameraWhiteBalanceType whiteBalance;
    public CameraMultiShotCount multiShotCount;
    public CameraPhotoRatioType photoRatio;
    public CameraVideoStandard mVideoStandard;
    public CameraVideoStorageFormat mVideoStorageFormat;
}
