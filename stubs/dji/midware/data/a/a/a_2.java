// Stand-in of the drone SDK: why a packet failed.
package dji.midware.data.a.a;

public enum a_2 {
    NOT_CONNECTED
}
