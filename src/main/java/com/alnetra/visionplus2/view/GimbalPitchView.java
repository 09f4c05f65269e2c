/*
 * This view shows gimbal pitch on a disabled SeekBar with a range of 0 to 120. After show()
 * registers it on the EventBus, each DoubleHolder event is scaled, mirrored for the INSPIRE model,
 * clamped, and turned into a progress value. Every change raises the view to full opacity. A
 * delayed message on PitchHandler dims it back to 0.7 three seconds after the last change. hide()
 * unregisters the view, so calls to show and hide should be paired.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.VisionPlusActivity;

import java.lang.ref.WeakReference;

public class GimbalPitchView extends RelativeLayout {

    private int thumbOffset = 1;
    private SeekBar seekBar = null;
    /**
     * Float.MIN_VALUE is the smallest positive float, so the first event is always applied, even
     * an angle of 0.
     */
    private float lastPitchAngle = Float.MIN_VALUE;
    /**
     * This equals 30, the progress set in onFinishInflate, so an incoming 30 does not trigger the
     * full-opacity flash.
     */
    private int currentProgress = 120 / 4;
    private PitchHandler messageHandler = null;
    private SeekBar.OnSeekBarChangeListener seekListener = null;

    private void initHandlerAndListener() {
        messageHandler = new PitchHandler(this);
        seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release, the bar's progress is routed through setPitchProgress like an incoming
            // angle.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setPitchProgress(seekBar.getProgress());
            }
        };
    }

    /**
     * Repeating the same value returns early, so there is no opacity flash and no timer restart.
     */
    private void setPitchProgress(int progress) {
        if (currentProgress != progress) {
            currentProgress = progress;

            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }

            // Removing the pending message first restarts the 3-second timer, so steady changes
            // keep the view opaque until 3 seconds after the last one.
            messageHandler.removeMessages(4096);
            messageHandler.sendEmptyMessageDelayed(4096, 3000L);

            seekBar.setProgress(currentProgress);
        }
    }

    private void applyPitchAngle(float pitchAngle) {
         // Raw values are scaled by 0.12, so 250 becomes 30. For INSPIRE the value is mirrored, so
         // 30 becomes 90.
         pitchAngle *= 0.12f;
         if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
             pitchAngle = 120 - pitchAngle;
         }

        // The float is compared before truncation, so 30.4 and 30.7 both pass here. Both become
        // 30, and setPitchProgress then drops the duplicate.
        if (pitchAngle != lastPitchAngle) {
            lastPitchAngle = pitchAngle;
            // The cast truncates toward zero, so -0.5 becomes 0. The value is then clamped to 0 to
            // 120 to match setMax.
            int angle = (int)lastPitchAngle;
            if (angle < 0) {
                angle = 0;
            }
            else if (angle > 120) {
                angle = 120;
            }
            setPitchProgress(angle);
        }
    }

    public void show() {
        forceVisible();
        setAlpha(0.7f);
        // Events arrive only after registration, which follows making the view visible.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    public void hide() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread. The pitch arrives as a double and is narrowed to
     * float.
     */
    public void onEventMainThread(VisionPlusActivity.DoubleHolder holder) {
        applyPitchAngle((float)holder.value);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        initHandlerAndListener();

        seekBar = (SeekBar)findViewById(R.id.gimbal_pitch_sb);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // The bar is disabled so that only incoming events move the thumb.
        seekBar.setEnabled(false);

        seekBar.setMax(120);
        seekBar.setProgress(30);
        seekBar.setThumb(getResources().getDrawable(R.drawable.gimbal_pitch_thumb));
        seekBar.setThumbOffset(thumbOffset);
    }

    /**
     * The class is static and holds a WeakReference, so a pending delayed message does not keep
     * the view alive. It runs on the main looper because it changes alpha.
     */
    private static final class PitchHandler extends Handler {
        private final WeakReference<GimbalPitchView> viewRef;

        private PitchHandler(GimbalPitchView view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<GimbalPitchView>(view);
        }

        @Override
        public void handleMessage(Message message) {
            GimbalPitchView view = viewRef.get();
            if (view != null) {
                // Go back to normal transparency
                view.setAlpha(0.7f);
            }
        }
    };

    public void forceVisible() {
        super.setVisibility(VISIBLE);
        this.setAlpha(0.7f);
    }

    public GimbalPitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 1 dp is converted to pixels here and applied to the thumb later, in onFinishInflate.
        thumbOffset = Tools.dpToPx(context, 1);
    }

    public GimbalPitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
