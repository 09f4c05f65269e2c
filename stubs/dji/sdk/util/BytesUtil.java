// Stand-in of the drone SDK: byte helpers (little-endian).
package dji.sdk.util;

public class BytesUtil {
    public static int getInt(byte value) {
        return value & 0xff;
    }

    public static int getInt(byte[] bytes) {
        int value = 0;
        for (int i = Math.min(4, bytes.length) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static byte[] readBytes(byte[] src, int offset, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }

    public static byte[] getBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public static byte[] getUnsignedBytes(int value) {
        return getBytes(value);
    }
}
