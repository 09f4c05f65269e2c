// Stand-in of the drone SDK: the SD card's state.
package dji.sdk.api.Camera;

public class DJICameraSDCardInfo {
    public boolean hasError, readOnly, invalidFormat, isFormated, isFormating, isFull, isValid, isInserted;
    public int totalSize, remainSize, remainCaptureCount;
}
