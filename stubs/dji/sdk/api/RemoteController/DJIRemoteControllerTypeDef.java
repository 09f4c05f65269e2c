// Stand-in of the drone SDK: remote-controller stick modes.
package dji.sdk.api.RemoteController;

public class DJIRemoteControllerTypeDef {
    public enum DJIRemoteControllerControlMode {
        RC_Mode_1, RC_Mode_2, RC_Mode_3;

        /** The mode's number, 1 to 3. */
        public int value() {
            return ordinal() + 1;
        }
    }
}
