// Stand-in of the drone SDK: command sets on the aircraft's link.
package dji.midware.data.a.a;

public enum l {
    COMMON(0), SPECIAL(1), CAMERA(2);

    private final int code;

    l(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
