// Stand-in of the drone SDK: the range extender's power level.
package dji.sdk.a.b;

import org.b.b.Extender;

public class b {
    /** The extender's transmit power as its configuration holds it, or -1 when it is not a number. */
    public static int a() {
        try {
            return Integer.parseInt(Extender.txPower());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
