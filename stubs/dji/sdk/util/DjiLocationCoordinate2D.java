// Stand-in of the drone SDK: a position.
package dji.sdk.util;

public class DjiLocationCoordinate2D {
    public double latitude;
    public double longitude;

    public DjiLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
