// Stand-in of the drone SDK: a remote-controller button preference.
package dji.sdk.api.RemoteController;

public class DJIRemoteControllerCustomerPreference {
}
