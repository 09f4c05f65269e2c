/*
 * Provides a settings panel with one slider and plus/minus buttons for a timer interval in
 * milliseconds, stored through VisionPlusActivity.settings.setCammodeTimer. A slider drag goes
 * through a main-looper handler into applySliderValue. Button presses and refreshFromCamera go
 * through setTimerFromPush instead, which clamps the value to 500..60000 ms and syncs the text and
 * slider. The OK button changes camera state on a worker thread and posts the camera property on
 * the event bus. onFinishInflate must run first, because it creates the handler and the listeners.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnetra.visionplus2.Tools;
import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.manager.CameraOptions;
import com.alnetra.visionplus2.touch.RepeatingTouchListener;

import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraProperty;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.lang.ref.WeakReference;

/**
 * Panel with one slider for the timer interval in milliseconds, kept in settings (cammodeTimer) rather than on
 * the camera; progress = interval - shutterRange[0].
 */
public class TimerSettingsView extends LinearLayout implements View.OnClickListener {
	private OnClickListener topClickListener = null;
	private SeekBar.OnSeekBarChangeListener seekListener = null;
	private TextView valueText = null;
	private SeekBar valueSeekBar = null;
	private Context context = null;
	private Button okButton;
	/**
	 * Set between the start and the stop of a drag. It gates forwarding in onProgressChanged and
	 * keeps refreshFromCamera from overwriting the slider mid-drag.
	 */
	private boolean tracking = false;
	private TimerHandler handler = null;
	private int leftMargin = 0;
	private int sliderWidth = 0;
	private final int[] valueRange = CameraOptions.shutterRange;
	/**
	 * The span is the progress range alignLabel scales the label position across.
	 */
	private final int valueSpan = CameraOptions.shutterRange[1] - CameraOptions.shutterRange[0];
	private CameraSettingsSubSubView.ThirdViewListener thirdViewListener = null;
	private ImageView plusButton;
	private ImageView minusButton;
	
	public TimerSettingsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerSettingsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Only target 0 does anything here: it stores range start plus progress, in milliseconds, into
	 * the settings before updating the label.
	 */
	private void applySliderValue(int target, boolean fromMsg, int val) {
		handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM);

		if (target == 0) {
			VisionPlusActivity.settings.setCammodeTimer(valueRange[0] + val);

			Log.d("TimerSettingsView", String.format(
					"setting mIntervalValue from slider to %d", VisionPlusActivity.settings.cammodeTimer));

			// Milliseconds are shown as seconds with two decimals; for example, 1500 becomes
			// "1.50s".
			valueText.setText(String.format("%.2fs", VisionPlusActivity.settings.cammodeTimer / 1000.0F));
			alignLabel(valueText, valueSeekBar, val, valueSpan, false);
		}

		// Removing the old message first leaves at most one update queued, 50 ms ahead.
		if (!fromMsg) {
			handler.sendMessageDelayed(handler.obtainMessage(MSG_UPDATE_CONTINUOUS_PARAM, target, val), 50);
		}
	}

	private void initListeners() {

		Resources r = context.getResources();
		int leftMargin = r.getDimensionPixelSize(R.dimen.camera_simple_marginleft);
		int rightMargin = r.getDimensionPixelSize(R.dimen.camera_simple_marginright);
		
		this.leftMargin = leftMargin;
		// The track width is the setting width minus both margins, which alignLabel needs to place
		// the label.
		sliderWidth = r.getDimensionPixelSize(R.dimen.camera_setting_width) 
				- leftMargin - rightMargin;

		handler = new TimerHandler(this);
		
		topClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Tapping the top bar only notifies the listener with index 0, without changing
				// camera state.
				if (R.id.camera_setting_timer_top_ly == id)
					thirdViewListener.onViewSelected(TimerSettingsView.this, 0);
			}
		};
		
		
		seekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				tracking = false;

				if (valueSeekBar == sb) {
					// On release, the pending touch message is dropped and the final progress is
					// applied directly with fromMsg true. Inside this check the target always
					// resolves to 0.
					handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH);
					applySliderValue(valueSeekBar == sb ? 0 : 1, true, sb.getProgress());
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				tracking = true;
			}

			@Override
			public void onProgressChanged(SeekBar sb, int val, boolean fromUser) {
				if (fromUser && tracking) {
					if (valueSeekBar == sb) {
						handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH);
						// arg1 carries only the target. The handler reads the bar's progress when
						// it runs, so the newest position wins.
						handler.sendMessageDelayed(handler.obtainMessage(
								MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH, 
								valueSeekBar == sb ? 0 : 1, 0), 0);
					}
				}
			}
		};
	}
	
	private static final int MSG_UPDATE_CONTINUOUS_PARAM = 0x2000;
	private static final int MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH = 0x1000;

	/**
	 * Runs on the main looper and holds the view weakly; if the view has been collected, messages
	 * are dropped.
	 */
	private static final class TimerHandler extends Handler {

		private final WeakReference<TimerSettingsView> viewRef;

		private TimerHandler(TimerSettingsView view) {
			super(Looper.getMainLooper());
			viewRef = new WeakReference<>(view);
		}

	    @Override
	    public void handleMessage(Message msg) {
	    	TimerSettingsView view = viewRef.get();
			if (view == null)
				return;

	        switch (msg.what) {
	        case MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH:{
	        		final int target = msg.arg1;
	        		final int val = target == 0 ? view.valueSeekBar.getProgress() : view.valueSeekBar.getProgress();
	        		
        			view.applySliderValue(target, false, val);
	        	}
	        	break;
	        }
	    }
	}

	/**
	 * The timer value itself isn't sent here; only camera mode state changes, and only on the
	 * worker thread.
	 */
	private void sendTimerParam() {
		Log.d("TimerSettingsView", String.format("going to set timer param to %d", VisionPlusActivity.settings.cammodeTimer));

		new Thread(new Runnable() {

			@Override
			public void run() {
				DJICamera camera = DJIDrone.getDjiCamera();
				if (camera != null) {
					
					if (VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE) {
						// Non-Inspire aircraft switch the camera to capture mode, and the result
						// is not inspected.
						camera.setCameraMode(DJICameraSettingsTypeDef.CameraMode.Camera_Capture_Mode, new DJIExecuteResultCallback() {
							@Override
							public void onResult(DJIError error) {
							}
						});
					}
					// on Inspire, clear the continuous photo values in the property directly
					else {
						DJICameraProperty params = camera.getDjiCameraProperty();
						if (params != null) {
							// On Inspire the continuous-photo count and interval in the property
							// are zeroed and the multi-shot count cleared. The shoot mode fields
							// and photo mode are then set locally.
							params.mContinuousPhotoParam.count = 0;
							params.mContinuousPhotoParam.interval = 0;
							params.multiShotCount = null;
						}
						
						VisionPlusActivity.shootMode = 97;
						VisionPlusActivity.shootSubMode = 0;
						Tools.setPhotoMode(1, 0, 0, 0);
					}
						
					// For both aircraft paths, the current property is posted on the event bus
					// when the camera has one.
					if (camera.getDjiCameraProperty() != null)
						de.greenrobot.event.EventBus.getDefault().post(camera.getDjiCameraProperty());
				}
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		sendTimerParam();
		
		thirdViewListener.onViewSelected(this, 0);
	}


	/**
	 * aligns a TextView right above a SeekBar
	 * @param label the label to move
	 * @param seek the SeekBar the label belongs to
	 * @param num n-th virtual position out of virtual count
	 * @param count number of virtual positions
	 * @param virtual unused
	 */
	private void alignLabel(TextView label, SeekBar seek, int num,
			int count, boolean virtual) {
		final MarginLayoutParams lp = (MarginLayoutParams) label.getLayoutParams();
		int move = ((sliderWidth) * (num + 10) / (count + 20));
		int labelLeftMargin = move + leftMargin - label.getMeasuredWidth() / 2;
		
		if (labelLeftMargin != lp.leftMargin) {
			lp.leftMargin = labelLeftMargin;
			label.setLayoutParams(lp);
		}
	}

	private void setTimerFromPush(int val) {

		Log.d("TimerSettingsView", String.format("setting timer interval from push to %d", val));
		
		// Clamps to 500..60000 ms; for example, 61000 becomes 60000 and 200 becomes 500.
		val = Math.max(500, Math.min(60000, val));
		VisionPlusActivity.settings.setCammodeTimer(val);
		valueText.setText(String.format("%.2fs", VisionPlusActivity.settings.cammodeTimer / 1000.0F));
		// Progress is the clamped value minus the range start. This setProgress call arrives with
		// fromUser false, so seekListener doesn't forward it.
		int num = VisionPlusActivity.settings.cammodeTimer - valueRange[0];
		valueSeekBar.setProgress(num);
		alignLabel(valueText, valueSeekBar, num, valueSpan, false);
	}


	/**
	 * The value comes from settings, not from the camera. Passing it through setTimerFromPush
	 * clamps an out-of-range stored value and writes it back.
	 */
	public void refreshFromCamera() {
		if (!isShown())
			return;
		
		if (!tracking)
			setTimerFromPush(VisionPlusActivity.settings.cammodeTimer);
			
	}

	public void hide(boolean anim) {
		if (getVisibility() != GONE)
			setVisibility(GONE);
	}
	
	@Override
	protected void onFinishInflate() {
		if (isInEditMode())
			return;

		initListeners();
		
		View view = findViewById(R.id.camera_setting_timer_top_ly);
		view.setOnClickListener(topClickListener);

		valueText = (TextView) findViewById(R.id.camera_setting_timer_value_tv);
		plusButton = (ImageView) findViewById(R.id.timer_plus);
		minusButton = (ImageView) findViewById(R.id.timer_minus);
		valueSeekBar = (SeekBar) findViewById(R.id.camera_setting_timer_value_sb);
		valueSeekBar.setOnSeekBarChangeListener(seekListener);
		
		okButton = (Button) findViewById(R.id.timer_ok_btn);
		okButton.setOnClickListener(this);
		
		// Each tap steps 100 ms down from the slider's current value, posted to the main-thread
		// handler. The clamp stops it at 500: from 550, one tap gives 450, which clamps to 500.
		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTimerFromPush(valueSeekBar.getProgress() + valueRange[0] - 100);						
					}
				});
			}
		});
		
		// Each onRepeat applies the same 100 ms step down through setTimerFromPush.
		minusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTimerFromPush(valueSeekBar.getProgress() + valueRange[0] - 100);						
					}
				});
			}
		}));

		
		// Each onRepeat steps 100 ms up, capped at 60000 by setTimerFromPush.
		plusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTimerFromPush(valueSeekBar.getProgress() + valueRange[0] + 100);						
					}
				});
			}
		}));
		

		
		// A single tap steps 100 ms up from the slider's current value.
		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTimerFromPush(valueSeekBar.getProgress() + valueRange[0] + 100);						
					}
				});
			}
		});
		
		


		super.onFinishInflate();
	}
	
	public void setOnThirdViewListener(CameraSettingsSubSubView.ThirdViewListener l) {
		thirdViewListener = l;
	}

	public void show(boolean anim) {
		// Refreshes only on the change to visible; refreshFromCamera also needs every ancestor
		// shown.
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			refreshFromCamera();
		}
	}

}
