/*
 * Custom white-balance panel: a slider picks a colour value that is shown in a label that follows
 * the thumb. The value is written to the drone camera on a worker thread when the drag ends or OK
 * is pressed. While the user drags, progress changes go through a main-looper Handler that drops
 * any still-queued update before posting a new one. syncFromCamera pulls
 * VisionPlusActivity.colorTemp into the slider when the panel is shown, but not during a drag.
 * onFinishInflate must run before any interaction, and setOnThirdViewListener must be called
 * before the top row or OK is clicked.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.manager.CameraOptions;

import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.lang.ref.WeakReference;

public class WhiteBalanceSettingsView extends LinearLayout
implements View.OnClickListener
{
    private Button mOKBtn;
    private View.OnClickListener mTopClickListener = null;
    private SeekBar.OnSeekBarChangeListener mSliderListener = null;
    private TextView mValueTv = null;
    private SeekBar mValueSb = null;
    private Context mContext = null;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. Pushes from the camera are
     * ignored while it is set.
     */
    private boolean mTracking = false;
    private WhiteBalanceHandler mHandler = null;
    private int mSlideMarginLeft = 0;
    private int mSlideWidth = 0;

    private final int[] mRange = CameraOptions.percentRange;
    /**
     * Number of slider steps. It is also passed as maxValue when the label is positioned.
     */
    private final int mRangeSpan = CameraOptions.percentRange[1] - CameraOptions.percentRange[0];
    private CameraSettingsSubSubView.ThirdViewListener mThirdViewListener = null;
    /**
     * Stored as the slider value times 100. For example, if mRange[0] were 20, progress 15 would
     * give 3500.
     */
    private int mColorValue = 0;

    public WhiteBalanceSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteBalanceSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    private void onSliderChanged(int type, boolean end, int progress)
    {
        // Drops any pending delayed message from an earlier call, so only the latest call's
        // message stays queued.
        this.mHandler.removeMessages(8192);
        switch (type)
        {
            case 0:
            {
                Log.d("WhiteBalanceSettings", String.format("setting mColorValue from slider to %d", mRange[0] + progress));

                // mColorValue is the slider value multiplied by 100
                mColorValue = (mRange[0] + progress) * 100;
                mValueTv.setText(String.valueOf(mColorValue));
                positionValueLabel(mValueTv, mValueSb, progress, mRangeSpan, false);
                break;
            }
        }

        // During a drag nothing is sent to the camera. Only the final call, made from
        // onStopTrackingTouch with end true, writes the value.
        if (!end) {
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(8192, type, progress), 50L);
        } else {
            this.sendWhiteBalance();
        }
    }

    private void initViews()
    {
        int marginLeft = this.mContext.getResources().getDimensionPixelSize(R.dimen.camera_simple_marginleft);
        int marginRight = this.mContext.getResources().getDimensionPixelSize(R.dimen.camera_simple_marginright);
        this.mSlideMarginLeft = marginLeft;
        this.mSlideWidth = (this.mContext.getResources().getDimensionPixelSize(R.dimen.camera_setting_width) - marginLeft - marginRight);
        this.mHandler = new WhiteBalanceHandler(this);
        this.mTopClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (R.id.camera_setting_wb_top_ly == v.getId()) {
                    WhiteBalanceSettingsView.this.mThirdViewListener.onViewSelected(WhiteBalanceSettingsView.this, 0);
                }
            }
        };
        this.mSliderListener = new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags on mValueSb count. Programmatic setProgress calls from
                // setColorFromPush have fromUser false and post nothing.
                if (fromUser && (WhiteBalanceSettingsView.this.mTracking) && (WhiteBalanceSettingsView.this.mValueSb == seekBar)) {
                    // Removing before posting collapses a burst of progress changes into one
                    // handler call, which reads the slider's progress when it runs.
                    WhiteBalanceSettingsView.this.mHandler.removeMessages(4096);
                    WhiteBalanceSettingsView.this.mHandler.sendMessageDelayed(
                            WhiteBalanceSettingsView.this.mHandler.obtainMessage(4096,
                            (WhiteBalanceSettingsView.this.mValueSb == seekBar) ? 0 : 1, 0), 0L);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                WhiteBalanceSettingsView.this.mTracking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                WhiteBalanceSettingsView.this.mTracking = false;
                if (WhiteBalanceSettingsView.this.mValueSb == seekBar) {
                    // A queued drag update is discarded because the final value is applied
                    // directly with end true.
                    WhiteBalanceSettingsView.this.mHandler.removeMessages(4096);
                    WhiteBalanceSettingsView.this.onSliderChanged((WhiteBalanceSettingsView.this.mValueSb != seekBar) ? 1 : 0, true, seekBar.getProgress());
                }
            }
        };
    }

    private void sendWhiteBalance()
    {
        Log.d("WhiteBalanceSettings", String.format("going to set wb custom to %d", this.mColorValue));
        // The camera call runs off the UI thread. If getDjiCamera returns null, nothing is sent
        // and nothing is logged.
        new Thread(new Runnable()
        {
            public void run() {
                DJICamera camera = DJIDrone.getDjiCamera();
                if (camera != null) {
                    // Dividing by 100 turns the stored value back into slider units, for example
                    // 3500 into 35. A refresh is requested only when errorCode is 0; otherwise the
                    // error is just logged.
                    Tools.applyCameraSettings(6, (int)(WhiteBalanceSettingsView.this.mColorValue / 100.0f), new DJIExecuteResultCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            Log.d("WhiteBalanceSettings", "setCameraWhiteBalance errorCode = " + djiError.errorCode);
                            Log.d("WhiteBalanceSettings", "setCameraWhiteBalance errorDescription = " + djiError.errorDescription);
                            String show = "errorCode =" + djiError.errorCode + "\nerrorDescription =" + DJIError.getErrorDescriptionByErrcode(djiError.errorCode);
                            if (djiError.errorCode == 0) {
                                Tools.refreshWhiteBalance(new DJIExecuteResultCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {

                                    }
                                });
                            } else {
                                Log.d("WhiteBalanceSettings", show);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void onClick(View v)
    {
        this.sendWhiteBalance();
        // This runs after the send has started, not after it finishes, and a null
        // mThirdViewListener would throw here.
        this.mThirdViewListener.onViewSelected(this, 0);
    }

    private void positionValueLabel(TextView label, SeekBar slider, int progress, int maxValue, boolean smooth)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)label.getLayoutParams();
        // The label is centred over the thumb using integer arithmetic. With mSlideWidth 400,
        // progress 0 and maxValue 80, this gives mSlideMarginLeft + 400*10/100 = mSlideMarginLeft
        // + 40, minus half the label width. The extra 10 and 20 keep the ends from touching the
        // slider edges.
        int value = mSlideMarginLeft + mSlideWidth * (10 + progress) / (20 + maxValue) - label.getMeasuredWidth() / 2;
        // Layout params are reassigned only when the margin changes, which avoids a relayout on
        // every update.
        if (value != params.leftMargin) {
            params.leftMargin = value;
            label.setLayoutParams(params);
        }
    }

    private void setColorFromPush(int colorValue) {
        Log.d("WhiteBalanceSettings", String.format("setting color from push to %d", colorValue));

        // mColorValue is the slider value multiplied by 100
        mColorValue = colorValue;
        mValueTv.setText(String.valueOf(colorValue));
        // This reverses the slider mapping. For example, 3500 with mRange[0] at 20 gives progress
        // 15.
        int offset = colorValue / 100 - mRange[0];
        mValueSb.setProgress(offset);
        positionValueLabel(mValueTv, mValueSb, offset, mRangeSpan, false);
    }

    public void syncFromCamera()
    {
        // Runs only while visible and only when both the camera and its property object are
        // non-null.
        if (this.isShown()) {
            DJICamera camera = DJIDrone.getDjiCamera();
            if (camera != null) {
                if (camera.getDjiCameraProperty() != null) {
                    int colorTemp = 60;
                    Log.d("WhiteBalanceSettings", String.format("wbcolorP3 is %d", VisionPlusActivity.colorTemp));

                    // Values outside 20-100 fall back to 60
                    if (VisionPlusActivity.colorTemp >= 20 && VisionPlusActivity.colorTemp <= 100)
                        colorTemp = VisionPlusActivity.colorTemp;

                    // Color scale has range of 20-100. Multiply by 100 and then divide by 100 when sending to DJI on apply
                    if (colorTemp * 100 != mColorValue && !mTracking) {
                        this.setColorFromPush(colorTemp * 100);
                    }
                }
            }
        }
    }

    public void hide(boolean hide) {
        // Makes the view GONE if it is not already; the argument does not change the outcome.
        if (this.getVisibility() != GONE) {
            this.setVisibility(GONE);
        }
    }

    protected void onFinishInflate()
    {
        // In the layout editor preview, initialisation and lookups are skipped entirely.
        if (this.isInEditMode()) {
            return;
        }

        // initViews has to run first because it creates mHandler and the two listeners attached
        // just below; without it they would be registered as null.
        this.initViews();
        findViewById(R.id.camera_setting_wb_top_ly).setOnClickListener(this.mTopClickListener);
        this.mValueTv = (TextView)findViewById(R.id.camera_setting_wb_value_tv);
        this.mValueSb = (SeekBar)findViewById(R.id.camera_setting_wb_value_sb);
        this.mValueSb.setOnSeekBarChangeListener(this.mSliderListener);
        this.mOKBtn = ((Button)findViewById(R.id.wb_ok_btn));
        this.mOKBtn.setOnClickListener(this);
        super.onFinishInflate();
    }

    public void setOnThirdViewListener(CameraSettingsSubSubView.ThirdViewListener listener) {
        this.mThirdViewListener = listener;
    }

    public void show(boolean show) {
        // The camera is read only when the view becomes visible, not on repeated calls while it is
        // already showing.
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
            this.syncFromCamera();
        }
    }

    private static final class WhiteBalanceHandler extends Handler
    {
        /**
         * The weak reference lets a queued message outlive the view without keeping it in memory.
         * If the view has been collected, the message is dropped.
         */
        private final WeakReference<WhiteBalanceSettingsView> viewRef;

        private WhiteBalanceHandler(WhiteBalanceSettingsView view) {
            // Bound to the main looper so that onSliderChanged always touches the views on the UI
            // thread.
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }


        public void handleMessage(Message msg)
        {
            WhiteBalanceSettingsView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case 4096:
                        // The progress is read again here rather than taken from the message, so
                        // the latest thumb position is used.
                        view.onSliderChanged(msg.arg1, false, view.mValueSb.getProgress());
                        break;
                }
            }
        }
    }
}
