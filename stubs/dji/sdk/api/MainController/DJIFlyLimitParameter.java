// Stand-in of the drone SDK: the height limit.
package dji.sdk.api.MainController;

public class DJIFlyLimitParameter {
    public boolean isHeightLimited;
    /** Meters. */
    public short heightLimit;
}
