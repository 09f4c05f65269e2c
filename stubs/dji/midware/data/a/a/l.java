// Stand-in of the drone SDK: command sets on the aircraft's link (the camera's alone is used).
package dji.midware.data.a.a;

public enum l {
    CAMERA(2);

    private final int code;

    l(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
