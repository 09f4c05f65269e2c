// Stand-in of the drone SDK: the Inspire's camera.
package dji.sdk.api.Camera;

import dji.midware.data.model.P3.v;

public class DJIInspireCamera extends DJICamera {
    /** The photo type, written by the app through reflection. */
    private v.a_2 photoType = v.a_2.SINGLE;
}
