// Stand-in of the drone SDK: result callback.
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;

import java.util.List;

public interface DJIMediaFetchCallBack {
    void onResult(List<DJIMedia> mediaList, DJIError error);
}
