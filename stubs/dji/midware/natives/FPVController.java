// Stand-in of the drone SDK: the native video decoder entry; counts the frames it is handed.
package dji.midware.natives;

public class FPVController {
    public static volatile long frames;

    public static void native_setDataToDecoder(byte[] data, int size) {
        if (data != null && size > 0) {
            frames++;
        }
    }
}
