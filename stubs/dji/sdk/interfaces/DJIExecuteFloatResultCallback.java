// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

public interface DJIExecuteFloatResultCallback {
    void onResult(float result);
}
