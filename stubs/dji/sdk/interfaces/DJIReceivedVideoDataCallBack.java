// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

public interface DJIReceivedVideoDataCallBack {
    void onResult(byte[] videoBuffer, int size);
}
