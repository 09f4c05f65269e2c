// Stand-in of the drone SDK: photo types.
package dji.midware.data.model.P3;

public class v {
    public enum a_2 {
        SINGLE
    }
}
