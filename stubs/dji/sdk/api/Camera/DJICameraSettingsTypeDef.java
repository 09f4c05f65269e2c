// Stand-in of the drone SDK: camera setting types (value() is the ordinal, save the multi-shot count).
package dji.sdk.api.Camera;

public class DJICameraSettingsTypeDef {
    public enum CameraVisionType {
        Camera_Type_Plus, Camera_Type_Vision
    }

    public enum CameraMultiShotCount {
        Camera_Multi_Shot_3(3), Camera_Multi_Shot_5(5);

        private final int count;

        CameraMultiShotCount(int count) {
            this.count = count;
        }

        public int value() {
            return count;
        }
    }

    public enum CameraActionWhenBreak {
        Camera_Keep_Current_State, Camera_Enter_Recording;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraAntiFlickerType {
        Camera_Anti_Flicker_Auto, Camera_Anti_Flicker_60Hz, Camera_Anti_Flicker_50Hz;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraCaptureMode {
        Camera_Single_Capture, Camera_Multiple_Capture, Camera_Continuous_Capture;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraContrastType {
        Camera_Contrast_Standard, Camera_Contrast_Hard, Camera_Contrast_Soft;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraExposureCompensationType {
        Camera_Exposure_Compensation_Default, Camera_Exposure_Compensation_N_2_0, Camera_Exposure_Compensation_N_1_7, Camera_Exposure_Compensation_N_1_3, Camera_Exposure_Compensation_N_1_0, Camera_Exposure_Compensation_N_0_7, Camera_Exposure_Compensation_N_0_3, Camera_Exposure_Compensation_N_0_0, Camera_Exposure_Compensation_P_0_3, Camera_Exposure_Compensation_P_0_7, Camera_Exposure_Compensation_P_1_0, Camera_Exposure_Compensation_P_1_3, Camera_Exposure_Compensation_P_1_7, Camera_Exposure_Compensation_P_2_0;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraExposureMeteringType {
        Camera_Exposure_Metering_Center, Camera_Exposure_Metering_Average, Camera_Exposure_Metering_Point;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraISOType {
        Camera_ISO_Auto, Camera_ISO_100, Camera_ISO_200, Camera_ISO_400, Camera_ISO_800, Camera_ISO_1600, Camera_ISO_3200;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraMode {
        Camera_Capture_Mode, Camera_Record_Mode;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraPhotoFormatType {
        Camera_Photo_RAW, Camera_Photo_RAWAndJPEG, Camera_Photo_JPEG;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraPhotoSizeType {
        Camera_Photo_Size_Default, Camera_Photo_Size_4384x3288, Camera_Photo_Size_4384x2922, Camera_Photo_Size_4384x2466, Camera_Photo_Size_4608x3456;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraPhotoRatioType {
        Camera_Photo_Ratio_4_3, Camera_Photo_Ratio_16_9;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraPreviewResolutionType {
        Resolution_Type_320x240_15fps, Resolution_Type_320x240_30fps, Resolution_Type_640x480_15fps, Resolution_Type_640x480_30fps;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraRecordingFovType {
        Camera_Recording_FOV0, Camera_Recording_FOV1, Camera_Recording_FOV2;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraRecordingResolutionType {
        Camera_Recording_Resolution_Default, Camera_Recording_Resolution_640x480_30p, Camera_Recording_Resolution_1280x720_30p, Camera_Recording_Resolution_1280x720_60p, Camera_Recording_Resolution_1920x1080_30p, Camera_Recording_Resolution_1920x1080_60i, Camera_Recording_Resolution_1920x1080_25p, Camera_Recording_Resolution_1920x1080_60p;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraSharpnessType {
        Camera_Sharpness_Standard, Camera_Sharpness_Hard, Camera_Sharpness_Soft;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraWhiteBalanceType {
        Camera_White_Balance_Auto, Camera_White_Balance_Sunny, Camera_White_Balance_Tungsten, Camera_White_Balance_Indoor;

        public int value() {
            return ordinal();
        }
    }

    public enum CameraVideoStandard {
        Camera_Video_Standard_PAL, Camera_Video_Standard_NTSC;

        public int value() {
            return ordinal();
        }

        public static CameraVideoStandard find(int value) {
            return value >= 0 && value < values().length ? values()[value] : Camera_Video_Standard_PAL;
        }
    }

    public enum CameraVideoStorageFormat {
        Camera_Video_Storage_MOV, Camera_Video_Storage_MP4;

        public int value() {
            return ordinal();
        }
    }

    public static class DJICameraContinuousPhotoParam {
        public int count;
        public int interval;
    }
}
