/*
 * Shows one camera setting at a time as a grid of up to fourteen option slots, marks the camera's
 * current value and sends a tapped option to the DJI camera. The setting is chosen by a type code
 * from 0 to 11. showList stores the type, loadItems fills parallel label, icon and value arrays
 * from the CameraOptions singleton, and markSelection then checks the slot that matches the camera
 * property or a VisionPlusActivity field. A tap reaches applySetting, which runs the SDK setter on
 * a worker thread, reads the value back and posts the refreshed DJICameraProperty on the default
 * EventBus. Some options instead hide this panel and open a timer, timelapse or white-balance
 * view, whose listener callback brings the panel back. onFinishInflate must run before the
 * setters, showList or a click, since it builds the listeners and slot holders they use.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.manager.CameraOptions;

import de.greenrobot.event.EventBus;

import dji.midware.a.d;
import dji.midware.data.model.P3.af;
import dji.midware.data.model.P3.v;
import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraProperty;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The grid behaviour comes from CameraSettingsGridView; this class uses its scrollTo reset,
 * setClip, setPadding and setLargeChildCount calls and overrides its onChildSnapped hook to
 * restyle slot corners while scrolling.
 */
public class CameraSettingsSubSubView extends CameraSettingsGridView
{
    /**
     * There are fourteen fixed slots. showList shows at most this many entries, and every index
     * returned by the option lookups must fall inside this range.
     */
    private static final int[] settingLayoutIds = { R.id.camera_setting_first_ly, R.id.camera_setting_second_ly, R.id.camera_setting_third_ly, R.id.camera_setting_forth_ly,
            R.id.camera_setting_fifth_ly, R.id.camera_setting_sixth_ly, R.id.camera_setting_seven_ly, R.id.camera_setting_eight_ly, R.id.camera_setting_nine_ly,
            R.id.camera_setting_ten_ly, R.id.camera_setting_eleven_ly, R.id.camera_setting_twelve_ly, R.id.camera_setting_thirteen_ly, R.id.camera_setting_fourteen_ly };

    /**
     * Supplies, for each type, the name, value and icon arrays shown in the slots, plus the index
     * lookups that turn a camera value back into a slot position for markSelection.
     */
    private CameraOptions optionMapper;

    /**
     * Written only in the INSPIRE single-shot branch of applySetting; stays null when the
     * reflective lookup in the constructor fails.
     */
    private Field photoTypeField;
    /**
     * Invoked with a null receiver in markSelection for non-INSPIRE capture lists, where a result
     * of 1 forces the single-shot mark; stays null when the lookup fails.
     */
    private Method cameraModeMethod;

    public CameraSettingsSubSubView(Context context, AttributeSet attrs)
    {
        // Delegates with a defStyle of 0, so both constructors end in the same reflective setup
        // below.
        this(context, attrs, 0);
    }

    public CameraSettingsSubSubView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Each instance holds the shared CameraOptions instance rather than its own mapper.
        optionMapper = CameraOptions.getInstance();

        // Hidden SDK members are reached through reflection
        try
        {
            // A missing class, method or field is only printed. cameraModeMethod or photoTypeField then stays null.
            Class c = Class.forName("dji.sdk.a.c.i");
            // getDeclaredMethod with no parameter types finds only a no-argument method declared
            // on that class itself, whatever its access level.
            cameraModeMethod = c.getDeclaredMethod("ad");
            // Without setAccessible, invoke in markSelection would throw IllegalAccessException if
            // the method is not public, which would leave cameraMode at -1.
            cameraModeMethod.setAccessible(true);

            Log.d("CameraSettingsSubSub",cameraModeMethod.toString());

            // This second lookup runs only if the first one succeeded, because any exception above
            // jumps straight to a catch block; a failed method lookup therefore also leaves
            // photoTypeField null.
            Class inspireCameraClass = Class.forName("dji.sdk.api.Camera.DJIInspireCamera");
            // getDeclaredField searches only DJIInspireCamera itself, so the field must be
            // declared there and not inherited.
            photoTypeField = inspireCameraClass.getDeclaredField("photoType");
            photoTypeField.setAccessible(true);
            Log.d("CameraSettingsSubSub",photoTypeField.toString());
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Caches the child views of one slot so findViewById runs once per slot in onFinishInflate
     * instead of on every list change.
     */
    private static final class ItemHolder
    {
        public RelativeLayout itemLayout = null;
        public ImageView bgImage = null;
        public ImageView selectImage = null;
        /**
         * showList re-centres this inner layout inside the slot each time a list is loaded.
         */
        public LinearLayout frontLayout = null;
        public ImageView itemImage = null;
        public TextView itemText = null;
        /**
         * The checkmark for the current value; applySetting and markSelection both hide every one
         * before markSelection shows at most one.
         */
        public ImageView selectedImage = null;
    }

    /**
     * Created in initListeners and handed to each custom view by its setter; the views call it
     * back when they close.
     */
    private ThirdViewListener viewListener;

    /**
     * These cache the two halves of the recording parameter. On non-INSPIRE aircraft, the
     * resolution list and the FOV list each send both values together and take the other half from
     * here. markSelection refreshes both from the camera property and keeps the old value when a
     * property field is null. Both start at 0.
     */
    private int recordingFovValue = 0;
    private int recordingResolutionValue = 0;

    /**
     * These are parallel arrays: position i in labels, icons and values describes the same slot.
     * They stay null until the first showList loads a list.
     */
    private String[] itemLabels = null;
    private int[] itemIcons = null;
    private int[] itemValues = null;

    /**
     * Compared with newSubType in showList only to decide whether to reload; because type starts
     * at -1, the first showList reloads whatever subType it gets.
     */
    private int subType = 1;
    /**
     * Entries stay null until onFinishInflate fills them, and in edit mode they are never filled,
     * so applySetting, markSelection and showList all need a finished inflate.
     */
    private ItemHolder[] itemHolders = new ItemHolder[settingLayoutIds.length];
    /**
     * showList writes it and applySetting copies it at the click, both on the UI thread. -1
     * matches no list, so the first showList with a real type always reloads.
     */
    private volatile int type = -1;

    /**
     * One listener serves all fourteen slots and tells them apart by the String tag that
     * onFinishInflate sets on each slot layout.
     */
    private View.OnClickListener itemClickListener = null;

    /**
     * The custom views report back through this callback; this class's implementation uses only
     * the view argument and ignores pipViewType.
     */
    public interface ThirdViewListener
    {
        void onViewSelected(View view, int pipViewType);
    }

    /**
     * index is a slot position, and most branches send itemValues[index]. Several non-INSPIRE
     * branches use that value as an ordinal into an SDK enum, so the value list must hold valid
     * ordinals: a value of 2 selects values()[2]. Type 5 and INSPIRE type 2 index 5 are chosen by
     * slot position rather than by value.
     */
    private void applySetting(final int index)
    {
        // Every checkmark is cleared at once. The mark for the new value is drawn again only by
        // markSelection.
        for (int i = 0; i < settingLayoutIds.length; ++i)
        {
            itemHolders[i].selectedImage.setVisibility(GONE);
        }
        Log.d("CameraSettingsSubSub","onclick " + String.valueOf(index) + " " + String.valueOf(type));

        // Each click starts a new thread for the camera calls, so anything touching views from
        // here goes through post() to run on the UI thread. type and itemValues are taken at the
        // moment of the click, so switching to another list before the thread runs changes nothing.
        new Thread(new Runnable() {
            private final int type = CameraSettingsSubSubView.this.type;
            private final int[] itemValues = CameraSettingsSubSubView.this.itemValues;
            public void run() {
                // The camera is fetched once per click on the worker thread; every type branch
                // checks it for null, so with no camera the click only clears the checkmarks.
                DJICamera djiCamera = DJIDrone.getDjiCamera();
                // A type outside 0 to 11 matches no branch, so the thread ends without sending
                // anything.
                if(type == 0) {
                    if (djiCamera != null) {
                        // Photo formats are sent as an ordinal of CameraPhotoFormatType taken from
                        // the value list.
                        DJICameraSettingsTypeDef.CameraPhotoFormatType setPhotoFormatType = DJICameraSettingsTypeDef.CameraPhotoFormatType.values()[itemValues[index]];
                        djiCamera.setCameraPhotoFormat(setPhotoFormatType, new DJIExecuteResultCallback() {
                            public void onResult(DJIError error) {
                                Log.d("CameraSettingsSubSub", "setCameraPhotoFormat errorCode = " + error.errorCode);
                                Log.d("CameraSettingsSubSub", "setCameraPhotoFormat errorDescription = " + error.errorDescription);
                                // On success a getter runs first, and the property is passed to
                                // EventBus.getDefault().post only from its callback. On failure, nothing beyond the
                                // log lines happens. The same pattern repeats in every branch
                                // below.
                                if(error.errorCode == 0)
                                {

                                    // The getter refreshes the cached property before
                                    // getDjiCameraProperty reads it, so the posted object carries
                                    // the value the camera reports rather than the one requested.
                                    djiCamera.getCameraPhotoFormat(new DJIExecuteResultCallback() {
                                        public void onResult(DJIError result) {
                                            DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                            if(property != null) {
                                                EventBus.getDefault().post(property);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                else if (type == 1) {

                        if(djiCamera!=null) {
                            // On INSPIRE the size is always Camera_Photo_Size_4608x3456 and only
                            // the ratio comes from the list, which loadItems filled with ratio
                            // values for this aircraft.
                            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                                djiCamera.setCameraPhotoSizeAndRatio(DJICameraSettingsTypeDef.CameraPhotoSizeType.Camera_Photo_Size_4608x3456, DJICameraSettingsTypeDef.CameraPhotoRatioType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoSizeAndRatio errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoSizeAndRatio errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            djiCamera.getCameraPhotoSizeAndRatio(new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if (property != null) {
                                                        EventBus.getDefault().post(property);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else
                            {
                                // On other aircraft the list holds photo size ordinals, and no
                                // ratio is sent.
                                djiCamera.setCameraPhotoSize(DJICameraSettingsTypeDef.CameraPhotoSizeType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                    @Override
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoSize errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoSize errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            djiCamera.getCameraPhotoSize(new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if (property != null) {
                                                        EventBus.getDefault().post(property);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                } else if (type == 2) {
                    if(djiCamera!=null) {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // Slot 5 of the INSPIRE white-balance list opens the custom
                            // white-balance view instead of sending a value, so that list must
                            // keep that option at position 5.
                            if (index == 5) {
                                post(new Runnable() {
                                    public void run() {
                                        // post moves the view changes onto the UI thread;
                                        // hidePanels closes this panel and all three custom views
                                        // before the white-balance view is shown.
                                        hidePanels();
                                        whiteBalanceView.show(false);
                                    }
                                });
                            } else {
                                // On INSPIRE the raw list value, not an enum ordinal, goes to
                                // Tools.applyCameraSettings along with a second argument of 0.
                                int wbValue = itemValues[index];
                                Tools.applyCameraSettings(wbValue, 0, new DJIExecuteResultCallback() {
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoWB errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraPhotoWB errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            Tools.refreshWhiteBalance(new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if (property != null) {
                                                        EventBus.getDefault().post(property);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        } else
                        {
                            // Other aircraft send a CameraWhiteBalanceType ordinal and read it
                            // back with the matching SDK getter.
                            djiCamera.setCameraWhiteBalance(DJICameraSettingsTypeDef.CameraWhiteBalanceType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraPhotoWB errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraPhotoWB errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraWhiteBalance(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else if (type == 3) {

                        if(djiCamera!=null) {
                            Log.d("CameraSettingsSubSub", String.valueOf(itemValues[index]));
                            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                                // The value packs two settings as tens and units
                                int fps = itemValues[index] / 10;
                                // A value of 23 gives fps 2 and mode 3; a value below 10 gives fps
                                // 0.
                                int mode = itemValues[index] % 10;

                                // fps and mode are passed into the chained call on a new af
                                // instance. Only its onSuccess callback goes on to refresh the
                                // video format and post the property; onFailure does nothing, so a
                                // failed change leaves the marks cleared until markSelection runs
                                // again.
                                new af().a().a(fps).b(mode).start(new d() {
                                    @Override
                                    public void onSuccess(Object response) {

                                        Tools.refreshVideoFormat(new DJIExecuteResultCallback() {
                                            public void onResult(final DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(djiCamera.getDjiCameraProperty());
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(dji.midware.data.a.a.a_2 failure) {
                                    }
                                });
                            } else {
                                Log.d("CameraSettingsSubSub", String.valueOf(recordingFovValue));
                                // The resolution comes from the list and the FOV from the cached
                                // recordingFovValue, so both halves are sent together. With a
                                // cached FOV of 1 and a list value of 4, the call sends resolution
                                // values()[4] with FOV values()[1].
                                djiCamera.setCameraRecordingParam(DJICameraSettingsTypeDef.CameraRecordingResolutionType.values()[itemValues[index]], DJICameraSettingsTypeDef.CameraRecordingFovType.values()[recordingFovValue], new DJIExecuteResultCallback() {
                                    public void onResult(final DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraRecordingParam errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraRecordingParam errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            // The property is posted from the callback of
                                            // Tools.applyRecordingSettings rather than from an SDK
                                            // getter.
                                            Tools.applyRecordingSettings(new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    EventBus.getDefault().post(djiCamera.getDjiCameraProperty());
                                                }
                                            });
                                            // The cache is updated only on success, inside the
                                            // callback, so a later FOV change pairs with this
                                            // resolution even before markSelection refreshes the
                                            // cache from the property.
                                            recordingResolutionValue = itemValues[index];
                                        }
                                    }
                                });
                            }
                        }

                } else if (type == 4) {
                    if(djiCamera!=null) {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // This is the only branch that maps a value with find instead of
                            // taking an ordinal from values().
                            DJICameraSettingsTypeDef.CameraVideoStandard setVideoStd = DJICameraSettingsTypeDef.CameraVideoStandard.find(itemValues[index]);
                            djiCamera.setCameraVideoStandard(setVideoStd, new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraVideoStandard errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraVideoStandard errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraVideoStandard(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // The mirror image of the type 3 call: the list supplies the FOV and
                            // the cached recordingResolutionValue supplies the resolution.
                            djiCamera.setCameraRecordingParam(DJICameraSettingsTypeDef.CameraRecordingResolutionType.values()[recordingResolutionValue], DJICameraSettingsTypeDef.CameraRecordingFovType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraRecordingParam fov errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraRecordingParam fov errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0) {
                                        Tools.applyRecordingSettings(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                        // As with the resolution cache, this is written only after
                                        // the camera accepts the change.
                                        recordingFovValue = itemValues[index];
                                    }
                                }
                            });
                        }
                    }
                } else if (type == 5) {

                        if(djiCamera!=null) {
                            // Capture options are chosen by slot position: 0 is single shot, 1 and
                            // 2 are multi-shot, 3 opens the timelapse view and 4 opens the timer
                            // view. Any other slot does nothing.
                            if(index == 0) {
                                //single
                                if (VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE) {
                                    // On other aircraft, single shot first sends continuous-photo
                                    // parameters of 1 and 1, and only a successful result leads to
                                    // the steps inside the callback.
                                    djiCamera.setContinuousPhotoParam(1, 1, new DJIExecuteResultCallback() {
                                        @Override
                                        public void onResult(DJIError error) {
                                            Log.d("CameraSettingsSubSub", "setContinuousPhotoParam errorCode = " + error.errorCode);
                                            Log.d("CameraSettingsSubSub", "setContinuousPhotoParam errorDescription = " + error.errorDescription);
                                            if (error.errorCode == 0)
                                            {
                                                // The cached property is edited in place, so the
                                                // object posted below already carries the cleared
                                                // capture fields.
                                                DJICameraProperty cameraProperty = djiCamera.getDjiCameraProperty();
                                                if (cameraProperty != null)
                                                {
                                                    // Clearing interval, count and multiShotCount on the
                                                    // cached property makes markSelection fall through
                                                    // to multiShot 0 for type 5. That matches the single
                                                    // option just applied, even before the camera
                                                    // reports fresh values.
                                                    cameraProperty.mContinuousPhotoParam.interval = cameraProperty.mContinuousPhotoParam.count = 0;
                                                    cameraProperty.multiShotCount = null;
                                                }
                                                // The mode-change result is ignored, and
                                                // shootMode is set right after the request
                                                // without waiting for it.
                                                djiCamera.setCameraMode(DJICameraSettingsTypeDef.CameraMode.Camera_Capture_Mode, new DJIExecuteResultCallback() {
                                                    @Override
                                                    public void onResult(DJIError djiError) {

                                                    }
                                                });
                                                // Any shootMode other than 97 lets markSelection
                                                // derive the capture mark from the property fields
                                                // cleared above.
                                                VisionPlusActivity.shootMode = 1;
                                                if (cameraProperty != null)
                                                {
                                                    EventBus.getDefault().post(cameraProperty);
                                                }
                                            }
                                        }
                                    });
                                } else
                                {
                                    try {
                                        // The INSPIRE path sends no SDK request for single shot.
                                        // It edits the cached property, writes the reflected
                                        // field, updates the activity's shoot state and Tools,
                                        // then posts, all on the worker thread.
                                        DJICameraProperty cameraProperty = djiCamera.getDjiCameraProperty();
                                        if (cameraProperty != null)
                                        {
                                            cameraProperty.mContinuousPhotoParam.interval = cameraProperty.mContinuousPhotoParam.count = 0;
                                            cameraProperty.multiShotCount = null;
                                        }

                                        // Field.set writes v.a_2.SINGLE into the photoType field
                                        // of the current camera object; an IllegalAccessException
                                        // from it is only printed, and the steps after it are
                                        // skipped.
                                        photoTypeField.set(djiCamera, v.a_2.SINGLE);

                                        VisionPlusActivity.shootMode = 1;
                                        VisionPlusActivity.shootSubMode = 0;//singleShot
                                        // The first argument matches the shootMode just set,
                                        // as in the multi-shot branch, which passes 4 for both.
                                        Tools.setPhotoMode(1,0,0,0);
                                        if (djiCamera.getDjiCameraProperty() != null)
                                        {
                                            EventBus.getDefault().post(djiCamera.getDjiCameraProperty());
                                        }
                                    } catch (IllegalAccessException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            } else if((index == 1)||(index == 2)){
                                //multi shots
                                DJICameraSettingsTypeDef.CameraMultiShotCount setMultiShotCount = itemValues[index] == 5 ? DJICameraSettingsTypeDef.CameraMultiShotCount.Camera_Multi_Shot_5 : DJICameraSettingsTypeDef.CameraMultiShotCount.Camera_Multi_Shot_3;

                                // Both aircraft set shootMode to 4 before the count request is
                                // sent, so the activity's state changes even if the camera later
                                // rejects the count; only INSPIRE also updates shootSubMode and
                                // Tools.setPhotoMode.
                                if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE)
                                {
                                    VisionPlusActivity.shootMode = 4;//multishot
                                    VisionPlusActivity.shootSubMode = itemValues[index];
                                    Tools.setPhotoMode(4, 0, 0, itemValues[index]);
                                } else {
                                    VisionPlusActivity.shootMode = 4;
                                }


                                // The count request goes out on both aircraft, after the shoot
                                // state above.
                                djiCamera.setMutiPhotoCount(setMultiShotCount, new DJIExecuteResultCallback() {
                                    @Override
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub","setMutiPhotoCount errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub","setMutiPhotoCount errorDescription = " + error.errorDescription);
                                        if(error.errorCode == 0)
                                        {
                                            // Zeroing the continuous fields keeps markSelection
                                            // from reporting continuous shooting once the
                                            // multi-shot count is read back.
                                            djiCamera.getDjiCameraProperty().mContinuousPhotoParam.interval = djiCamera.getDjiCameraProperty().mContinuousPhotoParam.count = 0;
                                            // The getter refreshes multiShotCount, which
                                            // markSelection checks before the continuous-photo
                                            // fields.
                                            djiCamera.getMutiPhotoCount(new DJIExecuteResultCallback() {
                                                @Override
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if(property != null) {
                                                        EventBus.getDefault().post(property);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if(index == 3) {
                                    // Timelapse has its own settings view; the posted runnable
                                    // hides this panel and the other custom views, then shows it.
                                    post(new Runnable() {
                                        public void run() {
                                            hidePanels();
                                            timelapseView.show(false);
                                        }
                                    });
                            } else if(index == 4) {
                                // The timer option behaves the same way, with the timer view.
                                post(new Runnable() {
                                    public void run() {
                                        hidePanels();
                                        timerView.show(false);
                                    }
                                });
                            }
                        }
                } else if (type == 6) {

                        if(djiCamera!=null) {
                            if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                                // On INSPIRE, type 6 holds style values sent raw through Tools
                                // with the key "Saturation", and the refresh must use the same key
                                // so the matching property field is read back.
                                Tools.setCameraParam("Saturation", itemValues[index], new DJIExecuteResultCallback() {
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraStyleValue Sat errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraStyleValue Sat errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            Tools.refreshCameraParam("Saturation",new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if (property != null)
                                                        EventBus.getDefault().post(property);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Other aircraft use type 6 for ISO and send a CameraISOType
                                // ordinal.
                                djiCamera.setCameraISO(DJICameraSettingsTypeDef.CameraISOType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                    @Override
                                    public void onResult(DJIError error) {
                                        Log.d("CameraSettingsSubSub", "setCameraISO errorCode = " + error.errorCode);
                                        Log.d("CameraSettingsSubSub", "setCameraISO errorDescription = " + error.errorDescription);
                                        if (error.errorCode == 0)
                                        {
                                            djiCamera.getCameraISO(new DJIExecuteResultCallback() {
                                                public void onResult(DJIError result) {
                                                    DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                    if (property != null) {
                                                        EventBus.getDefault().post(property);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                } else if (type == 7) {

                        if(djiCamera!=null) {
                            // Metering is handled the same way on every aircraft, with a
                            // CameraExposureMeteringType ordinal.
                            djiCamera.setCameraExposureMetering(DJICameraSettingsTypeDef.CameraExposureMeteringType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraExposureMetering errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraExposureMetering errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraExposureMetering(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                } else if (type == 8) {

                    if(djiCamera!=null) {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // On INSPIRE, type 8 sends a raw digital-filter value through Tools;
                            // other aircraft use the same type for exposure compensation.
                            Tools.setDigitalFilter(itemValues[index], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraDigitalFilter errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraDigitalFilter errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        Tools.refreshDigitalFilter(new DJIExecuteResultCallback() {
                                            @Override
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else
                        {
                            // The exposure value is an ordinal of CameraExposureCompensationType
                            // from the EV list that loadItems loaded for non-INSPIRE aircraft.
                            DJICameraSettingsTypeDef.CameraExposureCompensationType exposureCompensationType = DJICameraSettingsTypeDef.CameraExposureCompensationType.values()[itemValues[index]];
                            djiCamera.setCameraExposureCompensation(exposureCompensationType, new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraExposureCompensation errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraExposureCompensation errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraExposureCompensation(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else if (type == 9) {

                    if(djiCamera!=null) {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // The key "Sharpe" is spelled the same in the set and refresh calls;
                            // the two must stay equal for the refresh to read the value just
                            // written.
                            Tools.setCameraParam("Sharpe", itemValues[index], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraStyleValue Sharpe errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraStyleValue Sharpe errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        Tools.refreshCameraParam("Sharpe", new DJIExecuteResultCallback() {
                                            @Override
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else
                        {
                            // Other aircraft send a CameraSharpnessType ordinal from the sharpness
                            // list.
                            djiCamera.setCameraSharpness(DJICameraSettingsTypeDef.CameraSharpnessType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraSharpness errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraSharpness errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraSharpness(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else if (type == 10) {

                    if(djiCamera!=null) {
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // INSPIRE contrast goes through the same Tools pair as saturation and
                            // sharpness, with the key "Contrast".
                            Tools.setCameraParam("Contrast", itemValues[index], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraStyleValue Contrast errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraStyleValue Contrast errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        Tools.refreshCameraParam("Contrast", new DJIExecuteResultCallback() {
                                            @Override
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else
                        {
                            // Other aircraft send a CameraContrastType ordinal from the contrast
                            // list.
                            djiCamera.setCameraContrast(DJICameraSettingsTypeDef.CameraContrastType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                                public void onResult(DJIError error) {
                                    Log.d("CameraSettingsSubSub", "setCameraContrast errorCode = " + error.errorCode);
                                    Log.d("CameraSettingsSubSub", "setCameraContrast errorDescription = " + error.errorDescription);
                                    if (error.errorCode == 0)
                                    {
                                        djiCamera.getCameraContrast(new DJIExecuteResultCallback() {
                                            public void onResult(DJIError result) {
                                                DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                                if (property != null) {
                                                    EventBus.getDefault().post(property);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } else if (type == 11) {

                    if(djiCamera!=null) {
                        // Anti-flicker is handled alike on every aircraft, with a
                        // CameraAntiFlickerType ordinal.
                        djiCamera.setCameraAntiFlicker(DJICameraSettingsTypeDef.CameraAntiFlickerType.values()[itemValues[index]], new DJIExecuteResultCallback() {
                            public void onResult(DJIError error) {
                                Log.d("CameraSettingsSubSub", "setCameraAntiFlicker errorCode = " + error.errorCode);
                                Log.d("CameraSettingsSubSub", "setCameraAntiFlicker errorDescription = " + error.errorDescription);
                                if (error.errorCode == 0)
                                {
                                    djiCamera.getCameraAntiFlicker(new DJIExecuteResultCallback() {
                                        public void onResult(DJIError result) {
                                            DJICameraProperty property = djiCamera.getDjiCameraProperty();
                                            if (property != null) {
                                                EventBus.getDefault().post(property);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Builds both listeners; onFinishInflate calls it before wiring the slots, and the custom-view
     * setters must run after it, since they pass viewListener on as it is at that moment.
     */
    private void initListeners()
    {

        itemClickListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                // A view carrying the background-image id is ignored; any other clicked view is
                // handled through its tag.
                if (v.getId() != R.id.camera_advance_item_bg_img)
                {
                    Object tag = v.getTag();
                    Log.d("camerasubview", "click on tag: " + tag.toString());
                    // onFinishInflate tags each slot with its index as a String, so a tag of "3"
                    // calls applySetting(3).
                    if (tag instanceof String)
                    {
                        String tagIndex = (String) tag;
                        try
                        {
                            // The empty catch swallows both a tag that does not parse and any
                            // exception thrown on the UI thread inside applySetting; exceptions on
                            // its worker thread are outside this block.
                            applySetting(Integer.parseInt(tagIndex));
                        } catch (Exception e)
                        {
                        }
                    }
                }
            }
        };

        // Each custom view passes itself when it closes; the matching view is hidden and this
        // panel comes back through showPanel.
        viewListener = new ThirdViewListener()
        {
            public void onViewSelected(View view, int pipViewType)
            {
                // Views are matched by reference, so a callback from any other view changes
                // nothing.
                if (view == timelapseView)
                {
                    hideTimelapse();
                    showPanel();
                } else if (view == whiteBalanceView)
                {
                    hideWhiteBalance();
                    showPanel();
                }
                else if (view == timerView)
                {
                    hideTimer();
                    showPanel();
                }

            }
        };
    }

    /**
     * This fills the three parallel arrays for one list. On INSPIRE, types 1, 4, 6, 8, 9 and 10
     * load different lists than on other aircraft, and applySetting and markSelection branch the
     * same way. A type without a branch keeps the previous arrays.
     */
    private void loadItems(int type, int subType)
    {
        // The parameter type shadows the field, but showList stores the same value in the field
        // before calling, so both agree.
        if (type == 0)
        {
            itemLabels = optionMapper.getPictureFormatNames();
            itemValues = optionMapper.getPictureFormatValues();
            itemIcons = optionMapper.getPictureFormatIcons();
        } else if (type == 1)
        {
            // On INSPIRE the type 1 list holds photo ratios rather than sizes, matching the ratio
            // call in applySetting and the photoRatio lookup in markSelection.
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                itemLabels = optionMapper.getPictureRatioNames();
                itemValues = optionMapper.getPictureRatioValues();
                itemIcons = CameraOptions.pictureSizeIconsTwoRatios;
            } else {
                itemLabels = optionMapper.getPictureSizeNames();
                itemValues = optionMapper.getPictureSizeValues();
                itemIcons = CameraOptions.pictureSizeIcons;
            }
        } else if (type == 2)
        {
            itemLabels = optionMapper.getWhiteBalanceNames();
            itemValues = optionMapper.getWhiteBalanceValues();
            itemIcons = optionMapper.getWhiteBalanceIcons();
        } else if (type == 3)
        {
            itemLabels = optionMapper.getVideoResolutionNames();
            itemValues = optionMapper.getVideoResolutionValues();
            itemIcons = optionMapper.getVideoResolutionIcons();
        } else if (type == 4)
        {
            // On INSPIRE, type 4 lists video standards; on other aircraft it lists recording FOV
            // values that pair with the cached resolution.
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                itemLabels = optionMapper.getVideoStdNames();
                itemValues = optionMapper.getVideoStdValues();
                itemIcons = CameraOptions.videoStandardIcons;

            } else {
                itemLabels = optionMapper.getVideoFovNames();
                itemValues = optionMapper.getVideoFovValues();
                itemIcons = CameraOptions.videoStorageIcons;
            }
        } else if (type == 5)
        {
            // The order of this list must match the slot dispatch in applySetting for type 5,
            // where positions 0 to 4 select single, multi-shot, timelapse and timer.
            itemLabels = optionMapper.getCaptureNames();
            itemValues = optionMapper.getCaptureValues();
            itemIcons = CameraOptions.captureIcons;
        } else if (type == 6)
        {
            // Types 6, 8, 9 and 10 change meaning with the aircraft, so a list loaded before
            // aircraftType changes stays as it is until the type or subType differs.
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                itemLabels = optionMapper.getStyleNames();
                itemValues = optionMapper.getStyleValues();
                itemIcons = CameraOptions.colorFilterIcons;
            } else {
                itemLabels = optionMapper.getIsoNames();
                itemValues = optionMapper.getIsoValues();
                itemIcons = CameraOptions.isoIcons;
            }
        } else if (type == 7)
        {
            itemLabels = optionMapper.getMeteringNames();
            itemValues = optionMapper.getMeteringValues();
            itemIcons = CameraOptions.meteringIcons;
        } else if (type == 8)
        {
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                itemLabels = optionMapper.getColorFilterNames();
                itemValues = optionMapper.getColorFilterValues();
                itemIcons = CameraOptions.filterIcons;
            }else {
                itemLabels = optionMapper.getEvNames();
                itemValues = optionMapper.getEvValues();
                itemIcons = CameraOptions.exposureIcons;
            }
        } else if (type == 9)
        {
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                // On INSPIRE, types 6, 9 and 10 share the style lists, and showList swaps their
                // icons for one fixed image per type.
                itemLabels = optionMapper.getStyleNames();
                itemValues = optionMapper.getStyleValues();
                itemIcons = CameraOptions.colorFilterIcons;
            } else {
                itemLabels = optionMapper.getSharpnessNames();
                itemValues = optionMapper.getSharpnessValues();
                itemIcons = CameraOptions.sharpnessIcons;
            }
        } else if (type == 10)
        {
            if(VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                itemLabels = optionMapper.getStyleNames();
                itemValues = optionMapper.getStyleValues();
                itemIcons = CameraOptions.colorFilterIcons;
            } else {
                itemLabels = optionMapper.getContrastNames();
                itemValues = optionMapper.getContrastValues();
                itemIcons = CameraOptions.contrastIcons;
            }
        } else if (type == 11)
        {
            itemLabels = optionMapper.getAntiBlinkNames();
            itemValues = optionMapper.getAntiBlinkValues();
            itemIcons = CameraOptions.antiFlickerIcons;
        }

        // When the panel is not visible this call has no effect, and showPanel marks the list
        // later when it makes the panel visible.
        markSelection();
    }

    /**
     * Clears every checkmark, refreshes the two recording caches from the camera property, then
     * looks up the slot for the current type's value and shows one checkmark. A null camera, null
     * property or null property field leaves the list unmarked. The lookup result is used directly
     * as a slot index, so it must lie between 0 and 13.
     */
    public void markSelection()
    {
        // Only VISIBLE counts; a panel that is INVISIBLE or GONE is left untouched, so its
        // checkmarks may be stale until showPanel or another call marks it again.
        if (getVisibility() == VISIBLE)
        {
            DJICameraProperty cameraProperty;
            for (int i = 0; i < settingLayoutIds.length; ++i)
            {
                itemHolders[i].selectedImage.setVisibility(GONE);
            }
            // With no camera or no property the marks stay cleared, and the recording caches keep
            // their old values.
            DJICamera djiCamera = DJIDrone.getDjiCamera();
            if(djiCamera != null) {
                cameraProperty = djiCamera.getDjiCameraProperty();
                Log.d("CameraSettingsSubSub","is props null? " + String.valueOf(cameraProperty==null));
                if (cameraProperty != null) {
                    Log.d("CameraSettingsSubSub","mtype is? " + String.valueOf(type));

                    // A null recordingFov keeps the old cached value, so a property without
                    // recording fields does not reset the FOV cache to 0.
                    recordingFovValue = cameraProperty.recordingFov != null ? cameraProperty.recordingFov.value() : recordingFovValue;
                    recordingResolutionValue = cameraProperty.recordingResolution != null ? cameraProperty.recordingResolution.value() : recordingResolutionValue;

                    if(type == 0) {
                        if (cameraProperty.photoFormat != null) {
                            // The camera value is turned into a slot position by the mapper rather
                            // than used as an index directly.
                            int formatIndex = optionMapper.getPictureFormatIndex(cameraProperty.photoFormat.value());
                            itemHolders[formatIndex].selectedImage.setSelected(true);
                            itemHolders[formatIndex].selectedImage.setVisibility(VISIBLE);
                        }
                    }
                    else {
                        // On INSPIRE several types take the current value from VisionPlusActivity
                        // fields instead of the camera property. Type 2 uses whiteBalance, 6 uses
                        // saturation, 8 uses digitalFilter, 9 uses sharpness and 10 uses
                        // contrast.
                        if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) {
                            // INSPIRE type 1 marks by photoRatio, matching the ratio list
                            // loadItems loaded for this aircraft.
                            if (1 == type) {
                                if (cameraProperty.photoRatio != null) {
                                    int ratioIndex = optionMapper.getPictureRatioIndex(cameraProperty.photoRatio.value());
                                    itemHolders[ratioIndex].selectedImage.setSelected(true);
                                    itemHolders[ratioIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if (2 == type) {
                                int wbIndex = optionMapper.getWhiteBalanceIndex(VisionPlusActivity.whiteBalance);
                                itemHolders[wbIndex].selectedImage.setSelected(true);
                                itemHolders[wbIndex].selectedImage.setVisibility(VISIBLE);
                            }
                            if (3 == type)
                            {
                                // This rebuilds the tens-and-units form that applySetting splits
                                // for type 3. VisionPlusActivity.videoResolution 2 and videoRate
                                // 3 look up 23.
                                int resIndex = optionMapper.getVideoResolutionIndex(VisionPlusActivity.videoResolution * 10 + VisionPlusActivity.videoRate);
                                itemHolders[resIndex].selectedImage.setSelected(true);
                                itemHolders[resIndex].selectedImage.setVisibility(VISIBLE);
                            }

                            if (4 == type)
                            {
                                // Type 4 on INSPIRE is the one case in this branch that reads the
                                // camera property rather than a VisionPlusActivity field, and it
                                // needs mVideoStandard to be non-null.
                                if (cameraProperty.mVideoStandard != null)
                                {
                                    int stdIndex = optionMapper.getVideoStdIndex(cameraProperty.mVideoStandard.value());
                                    itemHolders[stdIndex].selectedImage.setSelected(true);
                                    itemHolders[stdIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }
                            if (6 == type)
                            {
                                int styleIndex = optionMapper.getStyleIndex(VisionPlusActivity.saturation);
                                itemHolders[styleIndex].selectedImage.setSelected(true);
                                itemHolders[styleIndex].selectedImage.setVisibility(VISIBLE);
                            }
                            if (8 == type)
                            {
                                int colorIndex = optionMapper.getColorFilterIndex(VisionPlusActivity.digitalFilter);
                                itemHolders[colorIndex].selectedImage.setSelected(true);
                                itemHolders[colorIndex].selectedImage.setVisibility(VISIBLE);
                            }
                            if (9 == type) {
                                int styleIndex = optionMapper.getStyleIndex(VisionPlusActivity.sharpness);
                                itemHolders[styleIndex].selectedImage.setSelected(true);
                                itemHolders[styleIndex].selectedImage.setVisibility(VISIBLE);
                            }
                            if (10 == type) {
                                int styleIndex = optionMapper.getStyleIndex(VisionPlusActivity.contrast);
                                itemHolders[styleIndex].selectedImage.setSelected(true);
                                itemHolders[styleIndex].selectedImage.setVisibility(VISIBLE);
                            }

                        } else {
                            // On other aircraft every type reads its own property field, and a
                            // null field leaves that list unmarked.
                            if ((1 == type)) {
                                if (cameraProperty.photoSize != null) {
                                    int sizeIndex = optionMapper.getPictureSizeIndex(cameraProperty.photoSize.value());
                                    itemHolders[sizeIndex].selectedImage.setSelected(true);
                                    itemHolders[sizeIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((2 == type)) {
                                if (cameraProperty.whiteBalance != null) {
                                    int wbIndex = optionMapper.getWhiteBalanceIndex(cameraProperty.whiteBalance.value());
                                    itemHolders[wbIndex].selectedImage.setSelected(true);
                                    itemHolders[wbIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            // Here the resolution comes straight from the property, while INSPIRE
                            // combines videoResolution and videoRate from the activity.
                            if ((3 == type)) {
                                if (cameraProperty.recordingResolution != null) {
                                    int resIndex = optionMapper.getVideoResolutionIndex(cameraProperty.recordingResolution.value());
                                    itemHolders[resIndex].selectedImage.setSelected(true);
                                    itemHolders[resIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((4 == type)) {
                                if (cameraProperty.recordingFov != null) {
                                    int fovIndex = optionMapper.getVideoFovIndex(cameraProperty.recordingFov.value());
                                    itemHolders[fovIndex].selectedImage.setSelected(true);
                                    itemHolders[fovIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((6 == type)) {
                                if (cameraProperty.iso != null) {
                                    int isoIndex = optionMapper.getIsoIndex(cameraProperty.iso.value());
                                    itemHolders[isoIndex].selectedImage.setSelected(true);
                                    itemHolders[isoIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((8 == type)) {
                                if (cameraProperty.exposureCompensation != null) {
                                    int evIndex = optionMapper.getEvIndex(cameraProperty.exposureCompensation.value());
                                    itemHolders[evIndex].selectedImage.setSelected(true);
                                    itemHolders[evIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((9 == type)) {
                                if (cameraProperty.sharpness != null) {
                                    int sharpIndex = optionMapper.getSharpnessIndex(cameraProperty.sharpness.value());
                                    itemHolders[sharpIndex].selectedImage.setSelected(true);
                                    itemHolders[sharpIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }

                            if ((10 == type)) {
                                if (cameraProperty.contrast != null) {
                                    int contrastIndex = optionMapper.getContrastIndex(cameraProperty.contrast.value());
                                    itemHolders[contrastIndex].selectedImage.setSelected(true);
                                    itemHolders[contrastIndex].selectedImage.setVisibility(VISIBLE);
                                }
                            }
                        }

                        // Types 5, 7 and 11 are checked outside the aircraft branch, so they run
                        // for every aircraft.
                        if ((5 == type)) {

                            Log.d("CameraSettingsSubSub","multishot: " + cameraProperty.multiShotCount);

                            // multiShot ends up as 0, 1, 3, 5 or 97, and getCaptureIndex turns it
                            // into a slot.
                            int multiShot = 0;

                            // The capture state is resolved in a fixed order. A shootMode of
                            // 97 wins outright. Next comes a multiShotCount of exactly 3 or 5,
                            // then the continuous-photo parameter. Any other state leaves
                            // multiShot at 0.
                            if (VisionPlusActivity.shootMode == 97)
                            {
                                multiShot = 97;
                            }
                            else if ((cameraProperty.multiShotCount != null) && ((cameraProperty.multiShotCount.value() == 3) || (cameraProperty.multiShotCount.value() == 5)))
                            {
                                multiShot = cameraProperty.multiShotCount.value();
                            }
                            else if (cameraProperty.mContinuousPhotoParam != null)
                            {
                                Log.d("CameraSettingsSubSub","continuousparams: "
                                        + String.valueOf(cameraProperty.mContinuousPhotoParam.count)
                                        + " " + String.valueOf(cameraProperty.mContinuousPhotoParam.interval));

                                DJICameraSettingsTypeDef.DJICameraContinuousPhotoParam param = cameraProperty.mContinuousPhotoParam;
                                // Both count and interval must be within their bounds: count 5
                                // with interval 3 gives 1, while count 1 or interval 2 gives 0.
                                // The zeroed fields set by applySetting therefore always give 0.
                                if ((param.count >= 2) && (param.interval >= 3) && (param.count <= 255) && (param.interval <= 255))
                                {
                                    multiShot = 1;
                                } else
                                {
                                    multiShot = 0;
                                }
                            }

                            // Only non-INSPIRE aircraft check the reflected camera mode.
                            if(VisionPlusActivity.aircraftType != VisionPlusActivity.AircraftType.INSPIRE) {
                                int cameraMode = -1;
                                try {
                                    // cameraModeMethod is the method looked up in the constructor, and invoke
                                    // with a null receiver only works for a static method. If
                                    // the lookup failed or invoke throws, cameraMode stays -1 and
                                    // multiShot is kept as computed above.
                                    cameraMode = cameraModeMethod != null ? (Integer) cameraModeMethod.invoke(null) : -1;
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                // With a multiShotCount of 3 and a cameraMode of 1, multiShot
                                // drops from 3 to 0, so the single-shot slot is marked.
                                if ((cameraMode == 1) && (multiShot != 0)) {
                                    multiShot = 0;
                                }
                            }

                            // Unlike the other types, this mark is shown with no null check on a
                            // property field, because multiShot always has a value.
                            int captureIndex = optionMapper.getCaptureIndex(multiShot);
                            itemHolders[captureIndex].selectedImage.setSelected(true);
                            itemHolders[captureIndex].selectedImage.setVisibility(VISIBLE);

                        }

                        // Metering is marked the same way on every aircraft, provided
                        // exposureMetering is set.
                        if ((7 == type)) {
                            if (cameraProperty.exposureMetering != null) {
                                int meteringIndex = optionMapper.getMeteringIndex(cameraProperty.exposureMetering.value());
                                itemHolders[meteringIndex].selectedImage.setSelected(true);
                                itemHolders[meteringIndex].selectedImage.setVisibility(VISIBLE);
                            }
                        }

                        // Anti-flicker marks follow the same pattern, provided antiFlicker is set.
                        if (11 == type) {
                            if (cameraProperty.antiFlicker != null) {
                                int antiBlinkIndex = optionMapper.getAntiBlinkIndex(cameraProperty.antiFlicker.value());
                                itemHolders[antiBlinkIndex].selectedImage.setSelected(true);
                                itemHolders[antiBlinkIndex].selectedImage.setVisibility(VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * setVisibility comes before markSelection because markSelection returns early on a hidden
     * panel. A panel that is already visible is not refreshed.
     */
    private void showPanel()
    {
        if (getVisibility() != VISIBLE)
        {
            setVisibility(VISIBLE);
            markSelection();
        }
    }

    /**
     * Each hide helper passes false, the same flag applySetting passes to show when it opens a
     * custom view.
     */
    private void hideTimer()
    {
        timerView.hide(false);
    }

    private void hideTimelapse()
    {
        timelapseView.hide(false);
    }

    private void hideWhiteBalance()
    {
        whiteBalanceView.hide(false);
    }

    /**
     * All three custom views must be set before this runs, since each hide helper calls its view
     * directly. This panel is hidden last, so the custom view that applySetting shows next is the
     * only one left on screen.
     */
    public void hidePanels()
    {
        hideTimelapse();
        hideWhiteBalance();
        hideTimer();

        // setVisibility runs only on an actual change, so a panel that is already GONE is left as
        // it is.
        if (getVisibility() != GONE)
        {
            setVisibility(GONE);
        }
    }

    /**
     * Set by setTimerCustomView, and shown or hidden by applySetting for capture slot 4, by
     * hideTimer and by viewListener.
     */
    private TimerSettingsView timerView;
    /**
     * This passes on viewListener as it is at the time of the call, so it must come after
     * onFinishInflate has run initListeners. The same holds for the two setters below.
     */
    public void setTimerCustomView(TimerSettingsView view)
    {
        timerView = view;
        timerView.setOnThirdViewListener(viewListener);
    }

    private TimelapseSettingsView timelapseView;

    public void setTimelapseCustomView(TimelapseSettingsView view)
    {
        timelapseView = view;
        timelapseView.setOnThirdViewListener(viewListener);
    }

    private WhiteBalanceSettingsView whiteBalanceView;

    public void setWBCustomView(WhiteBalanceSettingsView view)
    {
        whiteBalanceView = view;
        whiteBalanceView.setOnThirdViewListener(viewListener);
    }

    /**
     * Closes the three custom views and shows this panel, marking current values only if the panel
     * had been hidden.
     */
    public void refreshPanels(boolean msgResult) {
        hideTimelapse();
        hideWhiteBalance();
        hideTimer();
        showPanel();
    }

    /**
     * Builds the listeners and the fourteen slot holders once the layout is inflated; everything
     * else in the class expects this to have run.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // In the layout editor the holders and listeners are never built, so the rest of this
        // setup is skipped.
        if (isInEditMode())
        {
            return;
        }

        // setClip comes from CameraSettingsGridView and is switched on once, before any list is
        // shown.
        setClip(true);

        // initListeners must come before the loop, because the loop attaches itemClickListener to
        // each slot.
        initListeners();

        for (int i = 0; i < settingLayoutIds.length; i++)
        {
            itemHolders[i] = new ItemHolder();
            // Each id in settingLayoutIds must name a RelativeLayout inside this view, or the cast
            // or the later findViewById calls fail.
            itemHolders[i].itemLayout = (RelativeLayout) findViewById(settingLayoutIds[i]);
            itemHolders[i].bgImage = (ImageView) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_bg_img);

            itemHolders[i].selectImage = (ImageView) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_select_img);
            itemHolders[i].frontLayout = (LinearLayout) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_front_ly);
            itemHolders[i].itemImage = (ImageView) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_img);
            itemHolders[i].itemText = (TextView) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_tv);
            itemHolders[i].selectedImage = (ImageView) itemHolders[i].itemLayout.findViewById(R.id.camera_advance_item_selected_img);

            // The middle style is the default until showList or onChildSnapped assigns corner
            // styles.
            itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_middle_selector);
            // itemClickListener was created by initListeners above. The tag gives the click handler the
            // slot index, for example "3" for the fourth slot.
            itemHolders[i].itemLayout.setOnClickListener(itemClickListener);
            itemHolders[i].itemLayout.setTag(String.valueOf(i));
        }
    }

    /**
     * Restyles the corners so the snapped child starts a new top row of an eight-slot window. With
     * twelve labels and childIndex 2, count is 8 and lastLine is 4. Slots 4 to 7 fall on rows 2
     * and 3 and get the middle style, slots 8 and 9 fall on row 4 and get the bottom-left and
     * bottom-right styles, and slots 10 and 11 fall on row 5 and get the middle style again.
     */
    @Override
    protected void onChildSnapped(int childIndex, int y)
    {
        // The window shows at most eight slots in rows of two, so count is capped at 8.
        int count = itemLabels.length > 8 ? 8 : itemLabels.length;
        int lastLine = (count - 1) / 2 + 1;//0, 1 -> 1; 2, 3 -> 2; 4, 5 -> 3
        // The snapped child and the one after it form the top row of the window.
        itemHolders[childIndex].selectImage.setBackgroundResource(R.drawable.camsettings_radius_topleft_selector);
        itemHolders[childIndex + 1].selectImage.setBackgroundResource(R.drawable.camsettings_radius_topright_selector);
        // Only slots after the top row are restyled; slots before childIndex keep whatever style
        // they had.
        for (int i = childIndex + 2; i < itemLabels.length && i < settingLayoutIds.length; i++)
        {
            int subIndex = i - childIndex;
            int curLine = subIndex / 2 + 1;
            // A slot takes a bottom corner only on the window's last row, with even offsets on the
            // left and odd offsets on the right.
            if (curLine == lastLine)
            {
                if (subIndex % 2 == 0)
                {
                    itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_bottomleft_selector);
                } else
                {
                    itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_bottomright_selector);
                }
            } else
            {
                itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_middle_selector);
            }
        }
    }

    /**
     * Reloads only when the type or subType differs from the current pair; calling again with the
     * same pair changes neither the labels nor the marks. On a reload it fills the visible slots,
     * hides the rest and sets the corner styles for the top eight-slot window.
     */
    public void showList(int newType, int newSubType)
    {
        Log.d("CameraSettingsSubSub", String.format("%d, %d, %d, %d", type, newType, subType, newSubType));

        if ((type != newType) || (subType != newSubType))
        {
            // Scrolling back to the top keeps the view in line with the corner styles below, which
            // assume the first row starts at slot 0.
            scrollTo(0, 0);
            // type and subType are stored before loadItems because loadItems ends in
            // markSelection, and markSelection reads the field type rather than its own parameter.
            // Storing them afterwards would mark the selection for the previous list.
            type = newType;
            subType = newSubType;
            loadItems(newType, newSubType);

            // Both bounds apply, so a list longer than fourteen entries shows only its first
            // fourteen.
            for (int i = 0; i < itemLabels.length && i < settingLayoutIds.length; i++)
            {
                itemHolders[i].itemLayout.setVisibility(VISIBLE);
                // Every visible slot is reset to the same centred layout with no text or
                // background image, whatever list it showed before.
                itemHolders[i].itemText.setBackground(null);

                RelativeLayout.LayoutParams frontLayoutParam = (RelativeLayout.LayoutParams) itemHolders[i].frontLayout.getLayoutParams();
                frontLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                frontLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                itemHolders[i].frontLayout.setLayoutParams(frontLayoutParam);
                itemHolders[i].bgImage.setVisibility(GONE);

                // An icon id of 0 hides the image, so that slot shows its label alone.
                if (this.itemIcons[i] == 0)
                {
                    itemHolders[i].itemImage.setVisibility(GONE);
                } else
                {
                    itemHolders[i].itemImage.setVisibility(VISIBLE);
                    // On INSPIRE, types 6, 9 and 10 share the style list, so each gets one fixed
                    // image in every slot; the loaded icon array only decides, through a non-zero
                    // id, whether a slot shows an image at all.
                    if(((VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE) && ((newType == 6)||(newType == 9)||(newType == 10)))) {
                        if(newType == 9) {
                            itemHolders[i].itemImage.setImageResource(R.drawable.sharpness_icon);
                        } else if(newType == 10){
                            itemHolders[i].itemImage.setImageResource(R.drawable.contrast_icon);
                        } else if(newType == 6) {
                            itemHolders[i].itemImage.setImageResource(R.drawable.saturation);
                        }
                    }
                    else {
                        itemHolders[i].itemImage.setImageResource(this.itemIcons[i]);
                    }
                }
                // A resource id of 0 clears any background on the slot layout.
                itemHolders[i].itemLayout.setBackgroundResource(0);
                itemHolders[i].itemText.setText(itemLabels[i]);
            }
            // Slots past the end of the list are hidden; with fourteen or more labels this loop
            // does not run.
            for (int i = itemLabels.length; i < settingLayoutIds.length; i++)
            {
                itemHolders[i].itemLayout.setVisibility(GONE);
            }
            // Both calls go to CameraSettingsGridView and are repeated on every reload.
            setPadding(1);
            setLargeChildCount(0);
            // The same row arithmetic as onChildSnapped, counted from slot 0: five labels give
            // count 5 and lastLine 3.
            int count = itemLabels.length > 8 ? 8 : itemLabels.length;
            int lastLine = (count - 1) / 2 + 1;//0, 1 -> 1; 2, 3 -> 2; 4, 5 -> 3
            // A lastLine of 1 means one or two labels, so slot 0 takes the left-rounded style and
            // slot 1 the right-rounded style.
            if (lastLine <= 1)
            {
                itemHolders[0].selectImage.setBackgroundResource(R.drawable.camsettings_radius_left_selector);
                itemHolders[1].selectImage.setBackgroundResource(R.drawable.camsettings_radius_right_selector);
            } else
            {
                // With more than one row, slots 0 and 1 take the top corners.
                itemHolders[0].selectImage.setBackgroundResource(R.drawable.camsettings_radius_topleft_selector);
                itemHolders[1].selectImage.setBackgroundResource(R.drawable.camsettings_radius_topright_selector);

                // Only the first eight slots are styled here. With five labels, slots 2 and 3 are
                // on row 2 and get the middle style, and slot 4 is on row 3 and gets the
                // bottom-left style. Slots from 8 onward keep their earlier style until
                // onChildSnapped restyles them.
                for (int i = 2; i < itemLabels.length && i < 8; i++)
                {
                    int curLine = i / 2 + 1;
                    if (curLine == lastLine)
                    {
                        if (i % 2 == 0)
                        {
                            itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_bottomleft_selector);
                        } else
                        {
                            itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_bottomright_selector);
                        }
                    } else
                    {
                        itemHolders[i].selectImage.setBackgroundResource(R.drawable.camsettings_radius_middle_selector);
                    }
                }
            }
        }
    }
}
