// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

public interface DJICameraFileNameInfoCallBack {
    void onResult(String fileName);
}
