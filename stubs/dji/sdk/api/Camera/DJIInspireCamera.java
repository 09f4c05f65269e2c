// Stand-in of the drone SDK: the Inspire's camera.
package dji.sdk.api.Camera;

import dji.midware.data.model.P3.v;
import dji.sdk.interfaces.DJIExecuteResultCallback;

public class DJIInspireCamera extends DJICamera {
    /** The photo type, written by the app through reflection. */
    private v.a_2 photoType = v.a_2.SINGLE;

    /** Reads the camera's settings into the property when the aircraft connects. */
    public DJIInspireCamera() {
        DJIExecuteResultCallback read = error -> { };
        getCameraPhotoFormat(read);
        getCameraPhotoSizeAndRatio(read);
        getCameraVideoStandard(read);
        getCameraExposureMetering(read);
        getCameraAntiFlicker(read);
    }
}
