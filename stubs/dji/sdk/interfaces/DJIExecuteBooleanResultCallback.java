// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

public interface DJIExecuteBooleanResultCallback {
    void onResult(boolean result);
}
