/*
 * Supplies option lists for camera settings. These are display names and matching int values, read
 * in pairs from Android string and int array resources, plus static drawable arrays and {min, max}
 * ranges. One shared instance is created lazily. initialize must run with a Context before any
 * names or values getter is used, because those fields stay null until loadResources fills them.
 * Each *Index method maps a setting value back to a position in its values array, which is where
 * the matching name sits. Several getters pick their array set at call time from
 * VisionPlusActivity.aircraftType; the video resolution getters also use the reported video
 * standard.
 */
package com.alnetra.visionplus2.manager;

import android.content.Context;
import android.content.res.Resources;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.Tools;

import dji.midware.data.model.P3.DataCameraGetPushShotParams;

// Camera setting names, values and icons, loaded once from resources
public class CameraOptions {
    //region Icons
    public final static int[] captureIcons = {
            R.drawable.capture_icon,
            R.drawable.continuous_icon, R.drawable.continuous_icon,
            R.drawable.timelapse_icon, R.drawable.timelapse_icon
    };
    public final static int[] isoIcons = {
            R.drawable.iso_icon, R.drawable.iso_icon,
            R.drawable.iso_icon, R.drawable.iso_icon
    };
    public final static int[] meteringIcons = {
            R.drawable.metering_avg, R.drawable.metering_global,
            R.drawable.metering_point
    };
    public final static int[] exposureIcons = {
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon, R.drawable.exposure_icon,
            R.drawable.exposure_icon
    };
    public final static int[] sharpnessIcons = {
            R.drawable.sharpness_standard, R.drawable.sharpness_hard,
            R.drawable.sharpness_soft
    };
    /**
     * Returned by getPictureFormatIcons for any aircraft type other than INSPIRE, which gets the
     * three-entry rawFormatIcons instead.
     */
    public final static int[] photoFormatIconsReduced = {
            R.drawable.photoformat_jpeg_raw, R.drawable.photoformat_jpeg
    };
    public final static int[] rawFormatIcons = {
            R.drawable.raw, R.drawable.photoformat_jpeg,
            R.drawable.photoformat_jpeg_raw
    };
    public final static int[] videoStorageIcons = {
            R.drawable.videoformat_large, R.drawable.videoformat_medium,
            R.drawable.videoformat_narrow
    };
    public final static int[] videoStandardIcons = {
            R.drawable.pal, R.drawable.ntsc
    };
    /**
     * Four-entry set returned by getWhiteBalanceIcons for any aircraft type but INSPIRE.
     */
    public final static int[] whiteBalanceIcons = {
            R.drawable.whitebalance_auto, R.drawable.whitebalance_outdoor,
            R.drawable.whitebalance_inhouse, R.drawable.whitebalance_tungsten
    };
    /**
     * Chosen under the same INSPIRE test as whiteBalanceNamesP3 and whiteBalanceValuesP3, so these
     * three should change together.
     */
    public final static int[] whiteBalanceIconsP3 = {
            R.drawable.whitebalance_auto, R.drawable.whitebalance_outdoor,
            R.drawable.whitebalance_inhouse, R.drawable.whitebalance_tungsten,
            R.drawable.whitebalance_neon, R.drawable.whitebalance_custom
    };

    // min, max
    public final static int[] frameRange = {3, 256};
    public final static int[] shutterRange = {500, 60000};
    public final static int[] percentRange = {20, 100};
    public final static int[] countRange = {2, 256};

    public final static int[] antiFlickerIcons = {
            R.drawable.antiflicker_icon, R.drawable.antiflicker_icon,
            R.drawable.antiflicker_icon
    };
    public final static int[] contrastIcons = {
            R.drawable.contrast_icon, R.drawable.contrast_icon,
            R.drawable.contrast_icon
    };

    // Indices order must match with string arrays and corresponding value arrays
    public final static int[] videoResolutionIcons = {
            R.drawable.videoformat_640x480_30p, R.drawable.videoformat_1280x720_30p,
            R.drawable.videoformat_1280x720_60p, R.drawable.videoformat_1920x1080_30p,
            R.drawable.videoformat_1920x1080_60i, R.drawable.videoformat_1920x1080_25p
    };

    // Indices order must match with string arrays and corresponding value arrays
    public final static int[] videoResolutionIconsInspire = {
            R.drawable.videoformat_4096x2160_24p,
            R.drawable.videoformat_3840x2160_24p, R.drawable.videoformat_3840x2160_30p,
            R.drawable.videoformat_2704x1520_24p, R.drawable.videoformat_2704x1520_30p,
            R.drawable.videoformat_1920x1080_24p, R.drawable.videoformat_1920x1080_30p,
            R.drawable.videoformat_1920x1080_48p, R.drawable.videoformat_1920x1080_60p,
            R.drawable.videoformat_1280x720_24p, R.drawable.videoformat_1280x720_30p,
            R.drawable.videoformat_1280x720_48p, R.drawable.videoformat_1280x720_60p
    };

    /**
     * Returned by getVideoResolutionIcons for INSPIRE when the reported video standard is anything
     * but 1, on the same branch that picks videoResolutionNamesPal and videoResolutionValuesPal;
     * it has fourteen entries against thirteen in the NTSC-branch set above.
     */
    public final static int[] videoResolutionIconsPalFull = {
            R.drawable.videoformat_4096x2160_24p, R.drawable.videoformat_4096x2160_25p,
            R.drawable.videoformat_3840x2160_24p, R.drawable.videoformat_3840x2160_25p,
            R.drawable.videoformat_2704x1520_24p, R.drawable.videoformat_2704x1520_25p,
            R.drawable.videoformat_1920x1080_24p, R.drawable.videoformat_1920x1080_25p,
            R.drawable.videoformat_1920x1080_48p, R.drawable.videoformat_1920x1080_50p,
            R.drawable.videoformat_1280x720_24p, R.drawable.videoformat_1280x720_25p,
            R.drawable.videoformat_1280x720_48p, R.drawable.videoformat_1280x720_50p
    };

    public final static int[] pictureSizeIcons = {
            R.drawable.picturesize_large_4x3, R.drawable.picturesize_large_3x2,
            R.drawable.picturesize_large_16x9, R.drawable.picturesize_zoom_4x3
    };

    public final static int[] pictureSizeIconsTwoRatios = {
            R.drawable.picturesize_large_4x3, R.drawable.picturesize_large_16x9
    };
    public final static int[] videoContainerIcons = {
            R.drawable.mov, R.drawable.mp4
    };

    public final static int[] filterIcons = {
            R.drawable.filter, R.drawable.filter,
            R.drawable.filter, R.drawable.filter,
            R.drawable.filter, R.drawable.filter,
            R.drawable.filter, R.drawable.filter,
            R.drawable.filter, R.drawable.filter };

    public final static int[] colorFilterIcons = {
            R.drawable.videoformat_large, R.drawable.videoformat_large,
            R.drawable.videoformat_large, R.drawable.videoformat_large,
            R.drawable.videoformat_large, R.drawable.videoformat_large,
            R.drawable.videoformat_large
    };

    //endregion

    private static final class InstanceHolder {
        /**
         * Built by the JVM the first time InstanceHolder is touched, which is the first
         * getInstance call; class initialization runs once even under concurrent calls, so no lock
         * is needed here.
         */
        private static final CameraOptions instance = new CameraOptions();
    }

    /**
     * Guards loadResources so later initialize calls skip loading and keep the Context from the
     * first successful call.
     */
    private volatile boolean initialized = false;
    /**
     * Application context of the first initialize caller, kept for the singleton's lifetime
     * instead of the passed Context so a short-lived Activity is not held.
     */
    private Context appContext = null;

    /**
     * Each names array is read alongside the values array at the same positions, so name i labels
     * value i and both resources must keep the same length and order; the P3 pairs replace the
     * plain ones whenever the aircraft type is INSPIRE.
     */
    private String[] pictureFormatNames = null, pictureFormatNamesP3 = null;
    private int[] pictureFormatValues = null, pictureFormatValuesP3 = null;

    private String[] whiteBalanceNames = null, whiteBalanceNamesP3 = null;
    private int[] whiteBalanceValues = null, whiteBalanceValuesP3 = null;

    private String[] videoFovNames = null;
    private int[] videoFovValues = null;

    private String[] videoStorageNames = null;
    private int[] videoStorageValues = null;

    private String[] colorFilterNames = null;
    private int[] colorFilterValues = null;

    private String[] videoStdNames = null;
    private int[] videoStdValues = null;

    private String[] captureNames = null;
    private int[] captureValues = null;

    private String[] antiBlinkNames = null;
    private int[] antiBlinkValues = null;

    private String[] contrastNames = null;
    private int[] contrastValues = null;

    private String[] pictureSizeNames = null;
    private int[] pictureSizeValues = null;

    private String[] pictureRatioNames = null;
    private int[] pictureRatioValues = null;

    /**
     * Three name/value sets: the default one for non-INSPIRE aircraft, and PAL and NTSC sets
     * picked for INSPIRE by the reported video standard.
     */
    private String[] videoResolutionNames = null, videoResolutionNamesPal = null, videoResolutionNamesNtsc = null;
    private int[] videoResolutionValues = null, videoResolutionValuesNtsc = null, videoResolutionValuesPal = null;

    private String[] isoNames = null;
    private int[] isoValues = null;

    private String[] styleNames = null;
    private int[] styleValues = null;

    private String[] evNames = null;
    private int[] evValues = null;

    private String[] meteringNames = null;
    private int[] meteringValues = null;

    private String[] sharpnessNames = null;
    private int[] sharpnessValues = null;

    /**
     * Reads every names/values pair through appContext, so it must follow the assignment in
     * initialize; a missing resource ID throws Resources.NotFoundException out of initialize.
     */
    private void loadResources(){
        Resources r = appContext.getResources();

    	pictureFormatNames = r.getStringArray(R.array.camera_pictureformat_array);
    	pictureFormatValues = r.getIntArray(R.array.camera_pictureformat_value_array);

        pictureFormatNamesP3 = r.getStringArray(R.array.camera_pictureformat_p3_array);
        pictureFormatValuesP3 = r.getIntArray(R.array.camera_pictureformat_value_p3_array);
    	
    	whiteBalanceNames = r.getStringArray(R.array.camera_whitebalance_array);
    	whiteBalanceValues = r.getIntArray(R.array.camera_whitebalance_value_array);

        whiteBalanceNamesP3 = r.getStringArray(R.array.camera_whitebalance_p3_array);
        whiteBalanceValuesP3 = r.getIntArray(R.array.camera_whitebalance_value_p3_array);

    	captureNames = r.getStringArray(R.array.camera_capture_array);
    	captureValues = r.getIntArray(R.array.camera_capture_value_array);
    	
    	videoFovNames = r.getStringArray(R.array.camera_videofov_array);
    	videoFovValues = r.getIntArray(R.array.camera_videofov_value_array);
    	
    	videoStorageNames = r.getStringArray(R.array.camera_videostorage_array);
    	videoStorageValues = r.getIntArray(R.array.camera_videostorage_value_array);
    	
    	colorFilterNames = r.getStringArray(R.array.camera_colorfilter_array);
    	colorFilterValues = r.getIntArray(R.array.camera_colorfilter_value_array);
    	
    	videoStdNames = r.getStringArray(R.array.camera_videostd_array);
    	videoStdValues = r.getIntArray(R.array.camera_videostd_value_array);

    	antiBlinkNames = r.getStringArray(R.array.camera_antiblink_array);
    	antiBlinkValues = r.getIntArray(R.array.camera_antiblink_value_array);
    	
    	contrastNames = r.getStringArray(R.array.camera_contrast_array);
    	contrastValues = r.getIntArray(R.array.camera_contrast_value_array);

        pictureSizeNames = r.getStringArray(R.array.camera_picturesize_array);
        pictureSizeValues = r.getIntArray(R.array.camera_picturesize_value_array);

        pictureRatioNames = r.getStringArray(R.array.camera_pictureratio_array);
        pictureRatioValues = r.getIntArray(R.array.camera_pictureratio_value_array);

        videoResolutionNames = r.getStringArray(R.array.camera_videoresolution_array);
        videoResolutionNamesPal = r.getStringArray(R.array.camera_videoresolution_pal_array);
        videoResolutionNamesNtsc = r.getStringArray(R.array.camera_videoresolution_ntsc_array);
        videoResolutionValues = r.getIntArray(R.array.camera_videoresolution_value_array);
        videoResolutionValuesPal = r.getIntArray(R.array.camera_videoresolution_pal_value_array);
        videoResolutionValuesNtsc = r.getIntArray(R.array.camera_videoresolution_ntsc_value_array);

        isoNames = r.getStringArray(R.array.camera_iso_array);
        isoValues = r.getIntArray(R.array.camera_iso_value_array);

        styleNames = r.getStringArray(R.array.camera_style_array);
        styleValues = r.getIntArray(R.array.camera_style_value_array);

        evNames = r.getStringArray(R.array.camera_ev_array);
        evValues = r.getIntArray(R.array.camera_ev_value_array);

        meteringNames = r.getStringArray(R.array.camera_metering_array);
        meteringValues = r.getIntArray(R.array.camera_metering_value_array);

        sharpnessNames = r.getStringArray(R.array.camera_sharpness_array);
        sharpnessValues = r.getIntArray(R.array.camera_sharpness_value_array);
    }

    /**
     * Returns the shared instance without loading anything: until initialize has run, getters such
     * as getMeteringNames return null and getMeteringIndex throws NullPointerException.
     */
    public static CameraOptions getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes what every later
     * caller sees; the same holds for each getter that returns a field directly.
     */
    public String[] getMeteringNames() { return meteringNames; }
    public int[] getMeteringValues() { return meteringValues; }
    /**
     * Linear scan returning the first position whose value equals the argument, or 0 when none
     * does. A miss cannot be told apart from a match at position 0: with values {10, 20, 30}, 20
     * gives 1 while 25 gives 0, which selects the first name. The other single-array *Index
     * methods below use this same scan.
     */
    public int getMeteringIndex(int value) {
        for (int i = 0; i < meteringValues.length; i++) {
            if (value == meteringValues[i]) return i;
        }
        return 0;
    }

    public String[] getSharpnessNames() { return sharpnessNames; }
    public int[] getSharpnessValues() { return sharpnessValues; }
    /**
     * A value listed twice in sharpnessValues always resolves to its first position.
     */
    public int getSharpnessIndex(int value) {
        for (int i = 0; i < sharpnessValues.length; i++) {
            if (value == sharpnessValues[i]) return i;
        }
        return 0;
    }

    public String[] getEvNames() { return evNames; }
    public int[] getEvValues() { return evValues; }
    /**
     * Only exact int equality counts, so a value lying between two entries of evValues falls back
     * to 0, not to the nearest entry.
     */
    public int getEvIndex(int value) {
        for (int i = 0; i < evValues.length; i++) {
            if (value == evValues[i]) return i;
        }
        return 0;
    }

    public String[] getIsoNames() { return isoNames; }
    public int[] getIsoValues() { return isoValues; }
    public int getIsoIndex(int value) {
        for (int i = 0; i < isoValues.length; i++) {
            if (value == isoValues[i]) return i;
        }
        return 0;
    }

    public String[] getStyleNames() { return styleNames; }
    public int[] getStyleValues() { return styleValues; }
    public int getStyleIndex(int value) {
        for (int i = 0; i < styleValues.length; i++) {
            if (value == styleValues[i]) return i;
        }
        return 0;
    }

    public String[] getPictureSizeNames() { return pictureSizeNames; }
    public int[] getPictureSizeValues() { return pictureSizeValues; }
    public int getPictureSizeIndex(int value) {
        for (int i = 0; i < pictureSizeValues.length; i++) {
            if (value == pictureSizeValues[i]) return i;
        }
        return 0;
    }

    public String[] getPictureRatioNames() { return pictureRatioNames; }
    public int[] getPictureRatioValues() { return pictureRatioValues; }
    public int getPictureRatioIndex(int value) {
        for (int i = 0; i < pictureRatioValues.length; i++) {
            if (value == pictureRatioValues[i]) return i;
        }
        return 0;
    }

    /**
     * Chosen afresh on each call. Non-INSPIRE aircraft get videoResolutionNames. For INSPIRE, a
     * video standard of 1 from DataCameraGetPushShotParams selects the NTSC names and anything
     * else selects the PAL names. When settings.aircraftType is 3, the chosen list first goes
     * through Tools.excludeIndices with {0, 1, 2} for NTSC or {0, 1, 2, 3} for PAL.
     */
    public String[] getVideoResolutionNames() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            return DataCameraGetPushShotParams.getInstance().getVideoStandard() == 1 ?
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeIndices(videoResolutionNamesNtsc, new int[]{0, 1, 2}) :
                            videoResolutionNamesNtsc) :
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeIndices(videoResolutionNamesPal, new int[]{0, 1, 2, 3}) :
                            videoResolutionNamesPal);
        }

        return videoResolutionNames;
    }

    /**
     * Mirrors the branching in getVideoResolutionNames but passes the same int lists to
     * Tools.excludeValues instead of Tools.excludeIndices. Positions in the two results can line
     * up only if both are read while the aircraft type and video standard are unchanged, since
     * either may change between calls.
     */
    public int[] getVideoResolutionValues() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            return DataCameraGetPushShotParams.getInstance().getVideoStandard() == 1 ?
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeValues(videoResolutionValuesNtsc, new int[]{0, 1, 2}) :
                            videoResolutionValuesNtsc) :
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeValues(videoResolutionValuesPal, new int[]{0, 1, 2, 3}) :
                            videoResolutionValuesPal);
        }

        return videoResolutionValues;
    }

    /**
     * Same three-way choice as names and values: videoResolutionIconsInspire (13 entries) on the
     * NTSC branch, videoResolutionIconsPalFull (14) on the PAL branch, videoResolutionIcons (6)
     * otherwise, with the same Tools.excludeValues step when settings.aircraftType is 3.
     */
    public int[] getVideoResolutionIcons() {
        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
            return DataCameraGetPushShotParams.getInstance().getVideoStandard() == 1 ?
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeValues(videoResolutionIconsInspire, new int[]{0, 1, 2}) :
                            videoResolutionIconsInspire) :
                    (VisionPlusActivity.settings.aircraftType == 3 ?
                            Tools.excludeValues(videoResolutionIconsPalFull, new int[]{0, 1, 2, 3}) :
                            videoResolutionIconsPalFull);
        }

        return videoResolutionIcons;
    }

    /**
     * Searches whatever getVideoResolutionValues returns right now, so the result is a position in
     * the current, possibly filtered, list; names and icons must be read under the same state for
     * that position to match them.
     */
    public int getVideoResolutionIndex(int value) {
        int[] array = getVideoResolutionValues();

        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) return i;
        }
        return 0;
    }

    public String[] getVideoFovNames() { return videoFovNames; }
    public int[] getVideoFovValues() { return videoFovValues; }
    public int getVideoFovIndex(int value) {
        for (int i = 0; i < videoFovValues.length; i++) {
            if (value == videoFovValues[i]) return i;
        }
        return 0;
    }

    public String[] getColorFilterNames() { return colorFilterNames; }
    public int[] getColorFilterValues() { return colorFilterValues; }
    public int getColorFilterIndex(int value) {
        for (int i = 0; i < colorFilterValues.length; i++) {
            if (value == colorFilterValues[i]) return i;
        }
        return 0;
    }

    public String[] getVideoStdNames() { return videoStdNames; }
    public int[] getVideoStdValues() { return videoStdValues; }
    public int getVideoStdIndex(int value) {
        for (int i = 0; i < videoStdValues.length; i++) {
            if (value == videoStdValues[i]) return i;
        }
        return 0;
    }

    /**
     * INSPIRE uses the P3 names; every other aircraft type, including a null one, gets the plain
     * set.
     */
    public String[] getWhiteBalanceNames() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                whiteBalanceNamesP3 : whiteBalanceNames;
    }

    public int[] getWhiteBalanceValues() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                whiteBalanceValuesP3 : whiteBalanceValues;
    }

    public int[] getWhiteBalanceIcons() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                whiteBalanceIconsP3 : whiteBalanceIcons;
    }

    /**
     * Repeats the INSPIRE test inline instead of calling getWhiteBalanceValues, so a change to
     * that test must be made in both places to keep the returned index pointing into the list from
     * getWhiteBalanceNames.
     */
    public int getWhiteBalanceIndex(int value) {
        int[] wb = VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                whiteBalanceValuesP3 : whiteBalanceValues;

        for (int i = 0; i < wb.length; i++) {
            if (value == wb[i]) return i;
        }
        return 0;
    }

    public String[] getCaptureNames() { return captureNames; }
    public int[] getCaptureValues() { return captureValues; }
    public int getCaptureIndex(int value) {
        for (int i = 0; i < captureValues.length; i++) {
            if (value == captureValues[i]) return i;
        }
        return 0;
    }

    public int[] getAntiBlinkValues() { return antiBlinkValues; }
    public String[] getAntiBlinkNames() { return antiBlinkNames; }
    public int getAntiBlinkIndex(int value) {
        for (int i = 0; i < antiBlinkValues.length; i++) {
            if (value == antiBlinkValues[i]) return i;
        }
        return 0;
    }

    public int[] getContrastValues() { return contrastValues; }
    public String[] getContrastNames() { return contrastNames; }
    public int getContrastIndex(int value) {
        for (int i = 0; i < contrastValues.length; i++) {
            if (value == contrastValues[i]) return i;
        }
        return 0;
    }

    /**
     * Loads the option arrays at most once successfully; the lock on this instance stops
     * concurrent first calls from loading twice, and a null context throws NullPointerException
     * before anything is stored.
     */
    public void initialize(Context context){
        synchronized(this) {
            if (!initialized){
                // Must come before loadResources, which reads appContext.
                appContext = context.getApplicationContext();
                loadResources();

                // Set last, so a throw from loadResources leaves the flag false and a later call
                // loads again.
                initialized = true;
            }
        }
    }

    /**
     * Same INSPIRE switch as getPictureFormatValues and getPictureFormatIcons; the three must
     * agree for a position from getPictureFormatIndex to pick the right name and icon.
     */
    public String[] getPictureFormatNames() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                pictureFormatNamesP3 : pictureFormatNames;
    }

    public int[] getPictureFormatValues() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                pictureFormatValuesP3 : pictureFormatValues;
    }

    /**
     * Inline copy of the selection in getPictureFormatValues; both must change together.
     */
    public int getPictureFormatIndex(int value) {
        int[] array = VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                pictureFormatValuesP3 : pictureFormatValues;

        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) return i;
        }
        return 0;
    }

    /**
     * INSPIRE gets rawFormatIcons with three entries and all others photoFormatIconsReduced with
     * two, so an icon position is only meaningful against the names list chosen under the same
     * test.
     */
    public int[] getPictureFormatIcons() {
        return VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ?
                rawFormatIcons : photoFormatIconsReduced;
    }
}
