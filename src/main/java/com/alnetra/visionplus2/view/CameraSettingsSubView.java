/*
 * Shows a panel of twelve camera setting rows, each a container with an icon and a label, and
 * keeps each row's icon in step with the camera's current settings. onFinishInflate binds the
 * rows, attaches one shared click listener and seeds every row with the first option value from
 * CameraOptions. A click highlights the row and asks the linked CameraSettingsSubSubView to list
 * that row's options. refreshFromCamera reads the drone's DJICameraProperty, or values held on
 * VisionPlusActivity for the Inspire model, and calls an apply method only when a value differs
 * from the one last shown. setDisplayFlag(true) relabels the rows that depend on the drone model
 * and forces a refresh.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.manager.CameraOptions;

import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraProperty;
import dji.sdk.api.DJIDrone;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Rows are addressed by fixed index: 0 photo format, 1 photo size or ratio, 2 white balance, 3
 * video resolution, 4 field of view or video standard, 5 capture mode, 6 ISO or saturation, 7
 * metering, 8 exposure compensation or colour filter, 9 sharpness, 10 contrast, 11 anti-flicker.
 */
public class CameraSettingsSubView extends LinearLayout{

    /**
     * Panel that lists the options for the clicked row; it is null until setSubSubView runs, and
     * every row click dereferences it.
     */
    private CameraSettingsSubSubView subSubView = null;
    
    /**
     * Row layout ids. Index i here must match index i in labelResIds, iconResIds, items and the
     * panel index that onClick passes to showList. All four arrays hold 12 entries.
     */
    private static final int[] itemLayoutIds = {
            R.id.camera_setting_photoformat_ly,
            R.id.camera_setting_videoformat_ly,
            R.id.camera_setting_wb_ly,
            R.id.camera_setting_videoresolution_ly,
            R.id.camera_setting_videofov_ly,
            R.id.camera_setting_capture_ly,
            R.id.camera_setting_iso_ly,
            R.id.camera_setting_em_ly,
            R.id.camera_setting_ec_ly,
            R.id.camera_setting_sharpness_ly,
            R.id.camera_setting_contrast_ly,
            R.id.camera_setting_antiblink_ly
    };
    
    /**
     * Label text for each row, set once in onFinishInflate; setDisplayFlag later replaces the
     * labels of rows 4, 6 and 8 to match the drone model.
     */
    private static final int[] labelResIds = {
            R.string.image_format,
            R.string.image_size,
            R.string.white_balance,
            R.string.video_size,
            R.string.video_fov,
            R.string.capture_mode,
            R.string.iso,
            R.string.metering,
            R.string.exposure,
            R.string.sharpness,
            R.string.contrast,
            R.string.antiblink
    };

    /**
     * Initial icon for each row; the apply calls at the end of onFinishInflate overwrite all
     * twelve right away.
     */
    private static final int[] iconResIds = {
            R.drawable.photoformat_jpeg,
            R.drawable.picturesize_large_16x9,
            R.drawable.whitebalance_auto,
            R.drawable.videoformat_1920x1080_30p,
            R.drawable.videoformat_1920x1080_30p,
            R.drawable.capture_icon,
            R.drawable.iso_icon,
            R.drawable.metering_avg,
            R.drawable.exposure_icon,
            R.drawable.sharpness_icon,
            R.drawable.contrast_icon,
            R.drawable.antiflicker_icon
    };
    
    /**
     * Filled in onFinishInflate; until then every entry is null, so no apply method, refresh or
     * setDisplayFlag call may run earlier.
     */
    private ItemHolder[] items = new ItemHolder[itemLayoutIds.length];
    
    private OnClickListener clickListener = null;

    private boolean displayFlag = false;
    
    /**
     * Last value shown on each row, so refreshFromCamera can skip settings that have not changed.
     * MAX_VALUE marks a row whose cached value must not match, and setDisplayFlag writes it back
     * into iso and exposureCompensation to force those rows to redraw.
     */
    private int photoFormat = Integer.MAX_VALUE;
    private int photoSize = Integer.MAX_VALUE;
    private int photoRatio = Integer.MAX_VALUE;
    private int whiteBalance = Integer.MAX_VALUE;
    private int recordingResolution = Integer.MAX_VALUE;
    private int recordingFov = Integer.MAX_VALUE;
    private int iso = Integer.MAX_VALUE;
    private int exposureMetering = Integer.MAX_VALUE;
    private int exposureCompensation = Integer.MAX_VALUE;
    private int sharpness = Integer.MAX_VALUE;
    private int contrast = Integer.MAX_VALUE;
    private int antiFlicker = Integer.MAX_VALUE;
    /**
     * Starts at 0 rather than MAX_VALUE; onFinishInflate still sets it through applyMultiShot.
     */
    private int multiShot = 0;

    /**
     * Row currently highlighted; the next click deselects it, and so does hiding the panel.
     */
    private View selectedView = null;
    
    /**
     * Shared option tables that turn raw camera values into list indexes and icon resources.
     */
    private CameraOptions settings = CameraOptions.getInstance();

    /**
     * Resolved once in the constructor; it stays null if the class or method cannot be found, and
     * then refreshFromCamera skips the capture mode override.
     */
    private Method reflectedMethod;
    
    
    /**
     * Looks up the reflected method at construction time and makes it callable; lookup failures
     * are only printed, leaving reflectedMethod null.
     */
    public CameraSettingsSubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            Class<?> reflectedClass;
            reflectedClass = Class.forName("dji.sdk.a.c.i");
            reflectedMethod = reflectedClass.getDeclaredMethod("ad");
            reflectedMethod.setAccessible(true);
            Log.d("CameraSettingsSubView", reflectedMethod.toString());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor used by layout inflation; it delegates with defStyleAttr 0, so the reflection
     * lookup runs either way.
     */
    public CameraSettingsSubView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the single listener shared by all twelve rows; onFinishInflate attaches it, so it
     * must exist before the rows are bound.
     */
    private void initClickListener() {
        clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Only one row is highlighted at a time: the previous one is deselected before the
                // clicked row is selected.
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                v.setSelected(true);
                selectedView = v;
                // Row ids are distinct, so at most one branch below runs per click. subSubView
                // must be set through setSubSubView before any click.
                if (id == R.id.camera_setting_photoformat_ly) {
                    // The first argument to showList is the row's index in itemLayoutIds; every
                    // row passes 0 as the second argument and then calls refreshPanels(false).
                    subSubView.showList(0, 0);
                    subSubView.refreshPanels(false);
                    return;
                }
                if (id == R.id.camera_setting_videoformat_ly) {
                    subSubView.showList(1, 0);
                    subSubView.refreshPanels(false);
                    return;
                }
                if (id == R.id.camera_setting_wb_ly) {
                    subSubView.showList(2, 0);
                    subSubView.refreshPanels(false);
                    return;
                }
                if (id == R.id.camera_setting_videoresolution_ly) {
                    subSubView.showList(3, 0);
                    subSubView.refreshPanels(false);
                    return;
                }
                if (id == R.id.camera_setting_videofov_ly) {
                    subSubView.showList(4, 0);
                    subSubView.refreshPanels(false);
                    return;
                }
                if (id == R.id.camera_setting_capture_ly) {
                    subSubView.showList(5, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_iso_ly) {
                    subSubView.showList(6, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_em_ly) {
                    subSubView.showList(7, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_ec_ly) {
                    subSubView.showList(8, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_sharpness_ly) {
                    subSubView.showList(9, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_contrast_ly) {
                    subSubView.showList(10, 0);
                    subSubView.refreshPanels(false);
                }
                if (id == R.id.camera_setting_antiblink_ly) {
                    subSubView.showList(11, 0);
                    subSubView.refreshPanels(false);
                }
            }
        };
    }

    /**
     * Each apply method writes the value to its cache field first, converts it to an index through
     * CameraOptions, and shows the icon stored at that index on its row.
     */
    private void applyPhotoFormat(int value) {
        photoFormat = value;
        int index = settings.getPictureFormatIndex(value);
        items[0].icon.setImageResource(settings.getPictureFormatIcons()[index]);
    }
    
    /**
     * Photo size and photo ratio both draw on row 1, so whichever was applied last decides its
     * icon; refreshFromCamera applies the ratio on Inspire and the size on other models.
     */
    private void applyPhotoSize(int value) {
        photoSize = value;
        int index = settings.getPictureSizeIndex(value);
        items[1].icon.setImageResource(CameraOptions.pictureSizeIcons[index]);
    }

    private void applyPhotoRatio(int value) {
        photoRatio = value;
        int index = settings.getPictureRatioIndex(value);
        items[1].icon.setImageResource(CameraOptions.pictureSizeIconsTwoRatios[index]);
    }
    
    private void applyWhiteBalance(int value) {
        whiteBalance = value;
        int index = settings.getWhiteBalanceIndex(value);
        items[2].icon.setImageResource(settings.getWhiteBalanceIcons()[index]);
    }
    
    private void applyRecordingResolution(int value) {
        recordingResolution = value;
        int index = settings.getVideoResolutionIndex(value);
        items[3].icon.setImageResource(settings.getVideoResolutionIcons()[index]);
    }
    
    /**
     * On Inspire row 4 shows the video standard, and on other models the field of view; both are
     * cached in recordingFov.
     */
    private void applyRecordingFov(int value) {
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            recordingFov = value;
            int index = settings.getVideoStdIndex(value);
            items[4].icon.setImageResource(CameraOptions.videoStandardIcons[index]);
        }
        else {
            recordingFov = value;
            int index = settings.getVideoFovIndex(value);
            items[4].icon.setImageResource(CameraOptions.videoStorageIcons[index]);
        }
    }
    
    /**
     * In refreshFromCamera the value is 97, a multi-shot count of 3 or 5, 1 for continuous
     * shooting, or 0.
     */
    private void applyMultiShot(int value) {
        multiShot = value;
        int index = settings.getCaptureIndex(value);
        items[5].icon.setImageResource(CameraOptions.captureIcons[index]);
    }
    
    /**
     * On Inspire row 6 holds saturation and always shows the same icon whatever the value; on
     * other models the icon follows the ISO value.
     */
    private void applyIso(int value) {
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            iso = value;
            int index = settings.getStyleIndex(value);
            items[6].icon.setImageResource(R.drawable.saturation);
        }
        else {
            iso = value;
            int index = settings.getIsoIndex(value);
            items[6].icon.setImageResource(CameraOptions.isoIcons[index]);
        }
    }
    
    private void applyExposureMetering(int value) {
        exposureMetering = value;
        int index = settings.getMeteringIndex(value);
        items[7].icon.setImageResource(CameraOptions.meteringIcons[index]);
    }
    
    /**
     * On Inspire row 8 holds the colour filter, with icons from filterIcons; on other models it
     * holds exposure compensation, with icons from exposureIcons.
     */
    private void applyExposureCompensation(int value) {
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            exposureCompensation = value;
            int index = settings.getColorFilterIndex(value);
            items[8].icon.setImageResource(CameraOptions.filterIcons[index]);
        }
        else {
            exposureCompensation = value;
            int index = settings.getEvIndex(value);
            items[8].icon.setImageResource(CameraOptions.exposureIcons[index]);
        }
    }
    
    /**
     * On Inspire the sharpness row keeps a fixed icon; on other models the icon follows the value.
     */
    private void applySharpness(int value) {
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            sharpness = value;
            int index = settings.getStyleIndex(value);
            items[9].icon.setImageResource(R.drawable.sharpness_icon);
        }
        else {
            sharpness = value;
            int index = settings.getSharpnessIndex(value);
            items[9].icon.setImageResource(CameraOptions.sharpnessIcons[index]);
        }
    }
    
    /**
     * On Inspire the contrast row keeps a fixed icon; on other models the icon follows the value.
     */
    private void applyContrast(int value) {
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            contrast = value;
            int index = settings.getStyleIndex(value);
            items[10].icon.setImageResource(R.drawable.contrast_icon);
        }
        else {
            contrast = value;
            int index = settings.getContrastIndex(value);
            items[10].icon.setImageResource(CameraOptions.contrastIcons[index]);
        }
    }
    
    private void applyAntiFlicker(int value) {
        antiFlicker = value;
        int index = settings.getAntiBlinkIndex(value);
        items[11].icon.setImageResource(CameraOptions.antiFlickerIcons[index]);
    }
    
    /**
     * Returns without touching any row if the SDK has no camera or no property object. A null
     * property field is read as -1, which means that row is skipped.
     */
    public void refreshFromCamera() {
        DJICamera camera = DJIDrone.getDjiCamera();
        if (camera == null) {
            return;
        }
        DJICameraProperty property = camera.getDjiCameraProperty();
        if (property == null) {
            return;
        }
        int value;

        value = (property.photoFormat != null) ? property.photoFormat.value() : -1;
        if (value != -1 && photoFormat != value) {
            applyPhotoFormat(value);
        }
        
        // Inspire reads photo ratio and video standard from the property, but white balance, video
        // resolution, saturation, sharpness, contrast and digital filter from static fields on
        // VisionPlusActivity.
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            value = (property.photoRatio != null) ? property.photoRatio.value() : -1;
            if (value != -1 && photoRatio != value) {
                applyPhotoRatio(value);
            }
            
            // A value of -1 in these activity fields leaves the row unchanged.
            value = VisionPlusActivity.whiteBalance;
            if (value != -1 && whiteBalance != value) {
                applyWhiteBalance(value);
            }
            
            // Two fields are combined into one value, e.g. videoResolution 2 and videoRate 3 give
            // 2 * 10 + 3 = 23.
            value = VisionPlusActivity.videoResolution * 10 + VisionPlusActivity.videoRate;
            if (value != -1 && recordingResolution != value) {
                applyRecordingResolution(value);
            }
            
            value = (property.mVideoStandard != null) ? property.mVideoStandard.value() : -1;
            if (value != -1 && recordingFov != value) {
                applyRecordingFov(value);
            }
            
            // Saturation reuses the iso cache and row 6, and the digital filter below reuses
            // exposureCompensation and row 8.
            value = VisionPlusActivity.saturation;
            if (value != -1 && iso != value) {
                applyIso(value);
            }
            
            value = VisionPlusActivity.sharpness;
            if (value != -1 && sharpness != value) {
                applySharpness(value);
            }
            
            value = VisionPlusActivity.contrast;
            if (value != -1 && contrast != value) {
                applyContrast(value);
            }
            
            value = VisionPlusActivity.digitalFilter;
            if (value != -1 && exposureCompensation != value) {
                applyExposureCompensation(value);
            }
        }
        else {
            // Other models read every setting from the property object.
            value = (property.photoSize != null) ? property.photoSize.value() : -1;
            if (value != -1 && photoSize != value) {
                applyPhotoSize(value);
            }
            
            value = (property.whiteBalance != null) ? property.whiteBalance.value() : -1;
            if (value != -1 && whiteBalance != value) {
                applyWhiteBalance(value);
            }
            
            value = (property.recordingResolution != null) ? property.recordingResolution.value() : -1;
            if (value != -1 && recordingResolution != value) {
                applyRecordingResolution(value);
            }
            
            value = (property.recordingFov != null) ? property.recordingFov.value() : -1;
            if (value != -1 && recordingFov != value) {
                applyRecordingFov(value);
            }
            
            value = (property.iso != null) ? property.iso.value() : -1;
            if (value != -1 && iso != value) {
                applyIso(value);
            }

            value = (property.exposureCompensation != null) ? property.exposureCompensation.value() : -1;
            if (value != -1 && exposureCompensation != value) {
                applyExposureCompensation(value);
            }

            value = (property.sharpness != null) ? property.sharpness.value() : -1;
            if (value != -1 && sharpness != value) {
                applySharpness(value);
            }

            value = (property.contrast != null) ? property.contrast.value() : -1;
            if (value != -1 && contrast != value) {
                applyContrast(value);
            }
        }
        
        // Multi-shot is configured either using multi-shot count or continuous photo param.
        // We try to infer which is in use, and update the capture mode icon.
        if (VisionPlusActivity.shootMode == 97) {
            // Shoot mode 97 from VisionPlusActivity takes precedence over both camera fields.
            value = 97;
        }
        else if (property.multiShotCount != null &&
                (property.multiShotCount.value() == 3
                || property.multiShotCount.value() == 5)) {
            // Only counts of 3 or 5 count as multi-shot; any other count falls through to the
            // continuous check.
            value = property.multiShotCount.value();
        }
        else if (property.mContinuousPhotoParam != null
                && property.mContinuousPhotoParam.count >= 2
                && property.mContinuousPhotoParam.interval >= 3
                && property.mContinuousPhotoParam.count <= 255
                && property.mContinuousPhotoParam.interval <= 255) {
            // Continuous shooting needs a count from 2 to 255 and an interval from 3 to 255, both
            // inclusive; for example, count 10 with interval 5 gives 1, while count 10 with
            // interval 2 gives 0.
            value = 1;
        }
        else {
            value = 0;
        }

        // Null fields are logged as 0.
        Log.d("CameraSettingsSubView", String.format("multiShot: %d, count: %d, interval: %d",
                (property.multiShotCount != null) ? property.multiShotCount.value() : 0,
                    (property.mContinuousPhotoParam != null) ? property.mContinuousPhotoParam.count : 0,
                    (property.mContinuousPhotoParam != null) ? property.mContinuousPhotoParam.interval : 0));

        // Read a hidden SDK value by reflection; when it is 1 the capture mode falls back to 0.
        if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
            // mode stays -1 if the lookup failed or the call throws, so value is left as computed
            // above. invoke(null) treats "ad" as a static method.
            int mode = -1;
            try {
                mode = reflectedMethod != null ? (Integer) reflectedMethod.invoke(null) : -1;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // For example, if the reflected value is 1, a capture mode of 97, 5 or 1 becomes 0.
            if (mode == 1 && value != 0) {
                value = 0;
            }
        }

        // At this point value is always 97, 3, 5, 1 or 0, so only the cache comparison decides.
        if (value != -1 && multiShot != value) {
            applyMultiShot(value);
        }

        // Metering and anti-flicker come from the property for every model.
        value = (property.exposureMetering != null) ? property.exposureMetering.value() : -1;
        if (value != -1 && exposureMetering != value) {
            applyExposureMetering(value);
        }
        
        value = (property.antiFlicker != null) ? property.antiFlicker.value() : -1;
        if (value != -1 && antiFlicker != value) {
            applyAntiFlicker(value);
        }
    }
    
    /**
     * Runs once the XML children exist; in the layout editor it stops early, so no option tables
     * or rows are touched there.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        initClickListener();

        // Binds row i from the parallel arrays; each row container must hold the shared icon and
        // label ids.
        for (int i = 0; i < items.length; i++) {
            items[i] = new ItemHolder();
            items[i].container = (LinearLayout) findViewById(itemLayoutIds[i]);
            items[i].icon = (ImageView) items[i].container.findViewById(R.id.camera_setting_more_item_img);
            items[i].label = (TextView) items[i].container.findViewById(R.id.camera_setting_more_item_tv);
            items[i].container.setOnClickListener(clickListener);
            items[i].label.setText(labelResIds[i]);
            items[i].icon.setImageResource(iconResIds[i]);
            items[i].container.setBackgroundResource(R.drawable.camsettings_middle_selector);
        }
        // Rows 1 and 11 get corner backgrounds in place of the middle one.
        items[1].container.setBackgroundResource(R.drawable.camsettings_topright_selector);
        items[11].container.setBackgroundResource(R.drawable.camsettings_bottomright_selector);
        
        // Seeds every row with the first option value, so icons and caches start from a known
        // state before any camera data arrives.
        applyPhotoFormat(settings.getPictureFormatValues()[0]);
        applyPhotoSize(settings.getPictureSizeValues()[0]);
        applyWhiteBalance(settings.getWhiteBalanceValues()[0]);
        applyRecordingResolution(settings.getVideoResolutionValues()[0]);
        applyRecordingFov(settings.getVideoFovValues()[0]);
        applyMultiShot(settings.getCaptureValues()[0]);
        applyIso(settings.getIsoValues()[0]);
        applyExposureMetering(settings.getMeteringValues()[0]);
        applyExposureCompensation(settings.getEvValues()[0]);
        applySharpness(settings.getSharpnessValues()[0]);
        applyContrast(settings.getContrastValues()[0]);
        applyAntiFlicker(settings.getAntiBlinkValues()[0]);
    }
    
    /**
     * With true, it swaps the labels, and for rows 6 and 8 the icons, of rows 4, 6 and 8 to suit
     * the drone model, then refreshes from the camera. With false, it only clears the highlight,
     * and selectedView keeps its reference.
     */
    public void setDisplayFlag(boolean displayFlag) {
        this.displayFlag = displayFlag;
        if (displayFlag) {
            if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
                items[4].label.setText(R.string.videostandard);
                items[6].label.setText(R.string.saturation);
                items[6].icon.setImageResource(R.drawable.saturation);
                items[8].label.setText(R.string.color);
                items[8].icon.setImageResource(R.drawable.filter);
            }
            else {
                items[4].label.setText(R.string.video_fov);
                items[6].label.setText(R.string.iso);
                items[6].icon.setImageResource(R.drawable.iso_icon);
                items[8].label.setText(R.string.exposure);
                items[8].icon.setImageResource(R.drawable.exposure_icon);
            }
            // The icons just set for rows 6 and 8 would otherwise stay, because the refresh skips
            // values equal to the cache; row 4's icon is untouched, so recordingFov is kept.
            iso = exposureCompensation = Integer.MAX_VALUE;
            refreshFromCamera();
        }
        else {      // invisible
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
        }
    }
    
    /**
     * Must be called before any row is clicked; CameraSettingsView does this in its
     * onFinishInflate.
     */
    public void setSubSubView(CameraSettingsSubSubView view) {
        subSubView = view;
    }

    /**
     * Views of one row, filled once in onFinishInflate.
     */
    private final static class ItemHolder {
        public LinearLayout container = null;
        public ImageView icon = null;
        public TextView label = null;
    }
}
