// Stand-in of the drone SDK: the SDK's video decoder; the host has no hardware decoder, so it takes the frames and shows none.
package dji.sdk.api.mediacodec;

import android.content.Context;
import android.view.Surface;

public class DJIVideoDecoder {
    public DJIVideoDecoder(Context context, Surface surface) {
    }

    /** Null detaches the decoder from its surface. */
    public void setSurface(Surface surface) {
    }

    public static void decode(byte[] data, int size) {
    }
}
