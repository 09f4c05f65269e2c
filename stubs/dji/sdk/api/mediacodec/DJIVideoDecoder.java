// Stand-in of the drone SDK: the SDK's video decoder; counts the frames it is handed for its surface.
package dji.sdk.api.mediacodec;

import android.content.Context;
import android.view.Surface;

public class DJIVideoDecoder {
    private static volatile DJIVideoDecoder current;
    private volatile Surface surface;
    public volatile long frames;

    public DJIVideoDecoder(Context context, Surface surface) {
        this.surface = surface;
        current = this;
    }

    /** Null detaches the decoder from its surface. */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public static void decode(byte[] data, int size) {
        DJIVideoDecoder decoder = current;
        if (decoder != null && decoder.surface != null && data != null && size > 0) {
            decoder.frames++;
        }
    }
}
