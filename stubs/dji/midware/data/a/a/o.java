// Stand-in of the drone SDK: device types on the aircraft's link.
package dji.midware.data.a.a;

public enum o {
    APP(2), CAMERA(1);

    private final int code;

    o(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
