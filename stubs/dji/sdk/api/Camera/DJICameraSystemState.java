// Stand-in of the drone SDK: the camera's state flags.
package dji.sdk.api.Camera;

public class DJICameraSystemState {
    public boolean isTakingRawPhoto, isTakingContinusPhoto, isTakingMultiPhoto, isTakingOnePhoto, isTimeSynced, isRecording,
            isCameraOverHeated, isCameraSensorError, isInvalidOperation, isSeriousError, isSDCardExist, isUSBMode, isConnectedToPC;
}
