// Stand-in of the drone SDK: a file on the camera's SD card.
package dji.sdk.api.media;

import android.graphics.Bitmap;

import dji.sdk.api.media.DJIMediaTypeDef.MediaType;

public class DJIMedia {
    public String fileName;
    public String createTime;
    public long fileSize;
    public MediaType mediaType;
    public String mediaURL;
    /** The thumbnail, once fetched. */
    public Bitmap thumbnail;

    public DJIMedia(String fileName, String createTime, long fileSize, MediaType mediaType, String mediaURL) {
        this.fileName = fileName;
        this.createTime = createTime;
        this.fileSize = fileSize;
        this.mediaType = mediaType;
        this.mediaURL = mediaURL;
    }
}
