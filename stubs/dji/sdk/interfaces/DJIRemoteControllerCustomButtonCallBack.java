// Stand-in of the drone SDK: callback for the remote controller's custom buttons.
package dji.sdk.interfaces;

public interface DJIRemoteControllerCustomButtonCallBack {
    /** button 1 is C1, 2 is C2; longPress for a press held down. */
    void onResult(int button, boolean longPress);
}
