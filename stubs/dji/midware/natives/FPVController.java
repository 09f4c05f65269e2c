// Stand-in of the drone SDK: the native video decoder entry; the host has no native decoder, so it takes the frames and shows none.
package dji.midware.natives;

public class FPVController {
    public static void native_setDataToDecoder(byte[] data, int size) {
    }
}
