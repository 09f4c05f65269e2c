// Stand-in of the drone SDK: an operation's result.
package dji.sdk.api;

public class DJIError {
    public static final int RESULT_OK = 0;
    public static final int ERR_PARAM = -1;
    public static final int ERR_NO_REPLY = -2;
    public static final int ERR_APP_KEY_REFUSED = -3;
    public static final int ERR_NOT_CONNECTED = -5;

    public int errorCode;
    public String errorDescription;

    public DJIError() {
    }

    public DJIError(int errorCode) {
        this.errorCode = errorCode;
        this.errorDescription = getErrorDescriptionByErrcode(errorCode);
    }

    public static String getErrorDescriptionByErrcode(int errorCode) {
        switch (errorCode) {
            case RESULT_OK:
                return "Success";
            case ERR_PARAM:
                return "Invalid parameter";
            case ERR_NO_REPLY:
                return "No reply";
            case ERR_APP_KEY_REFUSED:
                return "App key refused";
            case ERR_NOT_CONNECTED:
                return "Not connected";
            case 231:
                return "Reply out of range";
            case 232:
                return "No SD card";
            default:
                return "Error " + errorCode;
        }
    }
}
