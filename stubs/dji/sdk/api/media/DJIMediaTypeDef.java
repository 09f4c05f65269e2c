// Stand-in of the drone SDK: media types.
package dji.sdk.api.media;

public class DJIMediaTypeDef {
    public enum MediaType {
        MediaTypeJPG, MediaTypeMP4, MediaTypeMOV, MediaTypeM4V, MediaTypeUnknown
    }
}
