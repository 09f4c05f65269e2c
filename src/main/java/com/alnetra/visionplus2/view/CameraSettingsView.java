/*
 * Hosts the camera settings panel: a CameraSettingsSubView of setting rows, a
 * CameraSettingsSubSubView of option lists, and timelapse, timer and white balance views that the
 * sub-sub view receives as custom views. onFinishInflate finds and links these children. show and
 * hide change visibility, with an optional slide animation, and notify a listener. Each
 * DJICameraProperty posted on the EventBus refreshes every child on the main thread, but only
 * after registerEventBus has been called.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.manager.CameraOptions;

import dji.sdk.api.Camera.DJICameraProperty;

public class CameraSettingsView extends RelativeLayout {

    private CameraSettingsSubView subView = null;
    private CameraSettingsSubSubView subSubView = null;
    
    private OnVisibilityChangeListener visibilityListener = null;
    
    private TimelapseSettingsView timelapseView = null;
    private TimerSettingsView timerView = null;
    private WhiteBalanceSettingsView whiteBalanceView = null;
    
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    public interface OnVisibilityChangeListener {
        public void onVisibilityChanged(boolean visible, boolean animated);
    }
    
    /**
     * Initializes the shared CameraOptions with the context; this constructor runs before the
     * children's onFinishInflate reads option values from it.
     */
    public CameraSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CameraOptions.getInstance().initialize(context);
    }

    private void initAnimations() {
        Context context = getContext();
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
    }
    
    public void registerEventBus() {
        // Subscribes with priority 100; greenrobot EventBus delivers events to onEventMainThread
        // by its naming convention.
        de.greenrobot.event.EventBus.getDefault().register(this, 100);
    }
    
    public void unregisterEventBus() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }
    
    /**
     * Passes false for noAnimation, so both directions animate.
     */
    public void toggleVisibility() {
        if (getVisibility() != View.VISIBLE) {
            show(false);
        }
        else {
            hide(false);
        }
    }
    
    public void resetSubSubView() {
        subSubView.hidePanels();
    }

    /**
     * Does nothing if the view is already GONE, so the listener fires only on a real change; the
     * row highlight and option panels are cleared before the view is hidden.
     */
    public void hide(boolean noAnimation) {
        if (getVisibility() != View.GONE) {
            subView.setDisplayFlag(false);
            resetSubSubView();
            if (!noAnimation) {
                this.startAnimation(slideOutAnimation);
            }
            setVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false, false);
            }
        }
    }
    
    /**
     * Refreshes every child from the camera. This relies on onFinishInflate having assigned all
     * five child views. markSelection runs after the sub view has updated its icons.
     */
    public void onEventMainThread(DJICameraProperty event) {
        subView.refreshFromCamera();
        subSubView.markSelection();
        timelapseView.refreshFromCamera();
        timerView.refreshFromCamera();
        whiteBalanceView.syncFromCamera();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        initAnimations();
        subView = (CameraSettingsSubView) findViewById(R.id.camera_settings_sub_ly);
        subSubView = (CameraSettingsSubSubView) findViewById(R.id.camera_setting_subsub_ly);
        subView.setSubSubView(subSubView);
        subView.setBackgroundResource(R.drawable.rectangle_rightcorner_black);
        timelapseView = (TimelapseSettingsView) findViewById(R.id.camera_settings_timelapse_ly);
        timerView = (TimerSettingsView) findViewById(R.id.camera_settings_timer_ly);
        whiteBalanceView = (WhiteBalanceSettingsView) findViewById(R.id.camera_settings_wb_ly);
        subSubView.setTimelapseCustomView(timelapseView);
        subSubView.setTimerCustomView(timerView);
        subSubView.setWBCustomView(whiteBalanceView);
    }
    
    /**
     * Consumes every touch, so taps on the panel never reach views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }
    
    /**
     * Only acts when the view is not already visible; each opening relabels the sub view and
     * refreshes it from the camera through setDisplayFlag(true).
     */
    public void show(boolean noAnimation) {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            subView.setDisplayFlag(true);
            if (!noAnimation) {
                this.startAnimation(slideInAnimation);
            }
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(true, false);
            }
        }
    }
}
