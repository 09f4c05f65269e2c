/*
 * Provides a settings panel with two sliders, one for the continuous-photo interval and one for
 * the count, and keeps the interval and count fields and a label above each thumb in step with
 * them. A drag is routed through a main-looper handler into applySliderValue, which updates the
 * field, the text and the label position. When the panel is shown, refreshFromCamera copies the
 * camera property's continuous-photo values back into the sliders, unless a drag is in progress.
 * The OK button hands count and interval to the camera on a worker thread and, on success, posts
 * the camera property on the event bus. onFinishInflate must run first, since it creates the
 * handler and listeners the other methods rely on.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.manager.CameraOptions;

import dji.sdk.api.Camera.DJICamera;
import dji.sdk.api.Camera.DJICameraProperty;
import dji.sdk.api.Camera.DJICameraSettingsTypeDef;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;

public class TimelapseSettingsView extends LinearLayout implements View.OnClickListener {
	private OnClickListener topClickListener = null;
	private SeekBar.OnSeekBarChangeListener seekListener = null;
	private TextView intervalText = null;
	private TextView countValueText;
	private SeekBar intervalSeekBar = null;
	private SeekBar countSeekBar;
	private Context context = null;
	private Button okButton;
	/**
	 * True between the start and the stop of a user drag. While it is set, onProgressChanged
	 * forwards changes and refreshFromCamera leaves both sliders alone, so pushed camera values
	 * don't move the thumb under the user's finger.
	 */
	private boolean tracking = false;
	private TimelapseHandler handler = null;
	/**
	 * Both values are in pixels and are filled by initListeners from dimension resources;
	 * alignLabel uses them to position the labels.
	 */
	private int leftMargin = 0;
	private int sliderWidth = 0;
	/**
	 * Slider progress is an offset from element 0 of each range: progress 0 means
	 * intervalValues[0]. The span is the progress range that alignLabel scales across.
	 */
	private final int[] intervalValues = CameraOptions.frameRange;
	private final int intervalSpan = CameraOptions.frameRange[1] - CameraOptions.frameRange[0];
	private final int[] countValues = CameraOptions.countRange;
	private int countSpan = CameraOptions.countRange[1] - CameraOptions.countRange[0];
	private CameraSettingsSubSubView.ThirdViewListener thirdViewListener = null;

	/**
	 * These hold the last value chosen or pushed; sendContinuousParam reads them later from its
	 * worker thread.
	 */
	private int interval = 0;
	private int count = 0;
	
	public TimelapseSettingsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimelapseSettingsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Raises interval to at least 10 only when a camera with a continuous-photo property exists,
	 * the aircraft is INSPIRE and the photo format is RAW or RAW+JPEG. For example, 3 becomes 10
	 * and 12 stays 12; in every other case interval is left unchanged.
	 */
	private void clampInterval() {
		DJICamera camera = DJIDrone.getDjiCamera();
		DJICameraProperty params;

		if (camera == null || (params = camera.getDjiCameraProperty()) == null)
			return;

		if (params.mContinuousPhotoParam == null)
			return;

		if (VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE)
			return;

		if (!(params.photoFormat == DJICameraSettingsTypeDef.CameraPhotoFormatType.Camera_Photo_RAW 
				|| params.photoFormat == DJICameraSettingsTypeDef.CameraPhotoFormatType.Camera_Photo_RAWAndJPEG))
			return;

		interval = Math.max(10, interval);
	}

	/**
	 *
	 * @param target 0 for interval, 1 for count
	 * @param fromMsg true to skip queuing the delayed update message
	 * @param val slider progress
	 */
	private void applySliderValue(int target, boolean fromMsg, int val) {
		// Removing any queued update first keeps at most one pending, so a burst of moves leaves
		// only the last one queued 50 ms ahead.
		handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM);

		if (target == 0) {
			// The value is the range start plus progress, possibly raised by clampInterval. The
			// label shows the clamped value, so at a low thumb position it can read 10.
			interval = intervalValues[0] + val;
			clampInterval();

			Log.d("TimelapseSettingsView", String.format(
					"setting mIntervalValue from slider to %d", interval));

			intervalText.setText(String.valueOf(interval));
			alignLabel(intervalText, intervalSeekBar, val, intervalSpan, false);
		} else if (target == 1) {
			Log.d("TimelapseSettingsView", String.format(
					"setting mCountValue from slider to %d", countValues[0] + val));

			count = countValues[0] + val;
			// A count of 255 is shown as the locale's infinity symbol rather than as a number.
			countValueText.setText(count == 255 ? DecimalFormatSymbols.getInstance().getInfinity() : String.valueOf(count));
			alignLabel(countValueText, countSeekBar, val, countSpan, false);
		}

		// onStopTrackingTouch passes fromMsg true, so the final value on release is applied
		// without queuing another message.
		if (!fromMsg)
			handler.sendMessageDelayed(handler.obtainMessage(
					MSG_UPDATE_CONTINUOUS_PARAM, target, val), 50);
	}

	private void initListeners() {

		Resources r = context.getResources();
		int leftMargin = r.getDimensionPixelSize(R.dimen.camera_simple_marginleft);
		int rightMargin = r.getDimensionPixelSize(R.dimen.camera_simple_marginright);
		
		this.leftMargin = leftMargin;
		// The usable track width is the setting width minus both margins; alignLabel maps progress
		// onto this width.
		sliderWidth = r.getDimensionPixelSize(R.dimen.camera_setting_width) 
				- leftMargin - rightMargin;

		// The handler must exist before seekListener runs, because every drag callback posts to
		// it.
		handler = new TimelapseHandler(this);

		topClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Tapping the top bar only notifies the listener with index 0; nothing is sent to
				// the camera.
				if (R.id.camera_setting_timelapse_top_ly == id)
					thirdViewListener.onViewSelected(TimelapseSettingsView.this, 0);
			}
		};
		
		
		seekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				tracking = false;

				if (intervalSeekBar == sb || countSeekBar == sb) {
					// On release, any pending touch message is dropped and the final progress is
					// applied at once: target 0 for interval, 1 for count.
					handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH);
					applySliderValue(intervalSeekBar == sb ? 0 : 1, true, sb.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
				tracking = true;
			}

			@Override
			public void onProgressChanged(SeekBar sb, int val, boolean fromUser) {
				// Only user drags between start and stop are forwarded. setProgress calls from the
				// push methods arrive with fromUser false and are ignored here.
				if (fromUser && tracking) {
					if (intervalSeekBar == sb || countSeekBar == sb) {
						handler.removeMessages(MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH);
						// arg1 carries only the target. The handler reads the bar's progress when
						// it runs, so the latest thumb position wins even if several changes
						// arrive before it.
						handler.sendMessageDelayed(handler.obtainMessage(
								MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH, 
								intervalSeekBar == sb ? 0 : 1, 0), 0);
					}
				}
			}
		};
	}
	
	private static final int MSG_UPDATE_CONTINUOUS_PARAM = 0x2000;
	private static final int MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH = 0x1000;

	/**
	 * Runs on the main looper and holds the view only weakly, so queued messages don't keep a
	 * detached view alive. If the view has been collected, the message is dropped.
	 */
	private static final class TimelapseHandler extends Handler {

		private final WeakReference<TimelapseSettingsView> viewRef;

		private TimelapseHandler(TimelapseSettingsView view) {
			super(Looper.getMainLooper());
			viewRef = new WeakReference<>(view);
		}

	    @Override
	    public void handleMessage(Message msg) {
	    	TimelapseSettingsView view = viewRef.get();
			if (view == null)
				return;

	        switch (msg.what) {
	        case MSG_UPDATE_CONTINUOUS_PARAM_FROM_TOUCH:{
	        		final int target = msg.arg1;
	        		final int val = target == 0 ? view.intervalSeekBar.getProgress() : view.countSeekBar.getProgress();
	        		
        			// fromMsg false makes applySliderValue queue its delayed update message.
        			view.applySliderValue(target, false, val);
	        	}
	        	break;
	        }
	    }
	}

	private void sendContinuousParam() {
		Log.d("TimelapseSettingsView", String.format("going to set continuous photo param to %d %d", 
				count, interval));

		// The camera calls run off the UI thread. count and interval are read from the fields when
		// the thread runs, after clampInterval has had a chance to raise interval again.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final DJICamera camera = DJIDrone.getDjiCamera();
				if (camera == null)
					return;

				clampInterval();

				final DJICameraProperty params = camera.getDjiCameraProperty();
				camera.setContinuousPhotoParam(
						count, interval, 
						new DJIExecuteResultCallback() {

							@Override
							public void onResult(DJIError error) {
								final StringBuilder logbuf = new StringBuilder();
								Log.d("TimelapseSettingsView", "setContinuousPhotoParam errorCode = " + error.errorCode);
								Log.d("TimelapseSettingsView", "setContinuousPhotoParam errorDescription = " + error.errorDescription);
								logbuf.append("errorCode =" + error.errorCode + "\n");
								logbuf.append("errorDescription =" + DJIError.getErrorDescriptionByErrcode(error.errorCode));

								// On success the activity's shoot mode fields are set to 6 and 0,
								// and any multi-shot count in the property is cleared.
								if (error.errorCode == 0) {
									VisionPlusActivity.shootMode = 6;
									VisionPlusActivity.shootSubMode = 0;
									
									if (params != null)
										params.multiShotCount = null;
									
									// on Inspire, store the new values in the property directly
									if (VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE) {
										// Subscribers receive the property already carrying the
										// count and interval just sent.
										if (params != null) {
											params.mContinuousPhotoParam.count = count;
											params.mContinuousPhotoParam.interval = interval;
											de.greenrobot.event.EventBus.getDefault().post(params);
										}
									}
									else {
										// Other aircraft re-read the parameters from the camera
										// and post the refreshed property once that call returns,
										// whatever its result.
										camera.getContinuousPhotoParam(new DJIExecuteResultCallback() {
											@Override
											public void onResult(DJIError result) {
												if (camera.getDjiCameraProperty() != null)
													de.greenrobot.event.EventBus.getDefault().post(camera.getDjiCameraProperty());
											};
										});
									}
								} else {
									// On failure only the code and description are logged; the
									// fields and sliders keep the user's choice.
									Log.d("TimelapseSettingsView", logbuf.toString());
								}
							}
						});
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		sendContinuousParam();
		
		// The listener is notified right after the worker thread starts, not when the camera
		// answers.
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
		// Positions are padded by 10 at each end. With sliderWidth 300, count 100 and num 50, move
		// = 300*60/120 = 150. With num 0, move = 300*10/120 = 25, so the label never sits at the
		// very edge. Subtracting half the measured width centres the label on that point.
		int move = ((sliderWidth) * (num + 10) / (count + 20));
		int labelLeftMargin = move + leftMargin - label.getMeasuredWidth() / 2;
		
		// Layout params are reassigned only when the margin actually changes, which avoids
		// needless relayouts.
		if (labelLeftMargin != lp.leftMargin) {
			lp.leftMargin = labelLeftMargin;
			label.setLayoutParams(lp);
		}
	}

	private void setIntervalFromPush(int val) {

		Log.d("TimelapseSettingsView", String.format("setting interval from push to %d", val));

		// The pushed value can be raised by clampInterval before it is shown. The slider progress
		// is then the clamped interval minus the range start.
		interval = val;
		clampInterval();

		intervalText.setText(String.valueOf(interval));
		int num = interval - intervalValues[0];
		// This call arrives at seekListener with fromUser false, so it doesn't queue a new update.
		intervalSeekBar.setProgress(num);
		alignLabel(intervalText, intervalSeekBar, num, intervalSpan, false);
	}

	private void setCountFromPush(int val) {
		Log.d("TimelapseSettingsView", String.format("setting countVal from push to %d", val));

		count = val;
		countValueText.setText(count == 255 ? DecimalFormatSymbols.getInstance().getInfinity() : String.valueOf(count));
		int num = count - countValues[0];
		countSeekBar.setProgress(num);
		alignLabel(countValueText, countSeekBar, num, countSpan, false);
	}

	public void refreshFromCamera() {
		// Does nothing while this panel or an ancestor is hidden; show calls it again after
		// becoming visible.
		if (!isShown())
			return;
		
		final DJICamera camera = DJIDrone.getDjiCamera();
		DJICameraProperty params;

		if (camera == null || (params = camera.getDjiCameraProperty()) == null)
			return;

		if (params.mContinuousPhotoParam == null)
			return;
		
		// out-of-range values fall back to 10
		int value = params.mContinuousPhotoParam.interval >= 3 && params.mContinuousPhotoParam.interval <= 255 ? 
				params.mContinuousPhotoParam.interval : 10;

		if (value != -1 && !tracking) // if -1
			setIntervalFromPush(value);

		// A count outside 2..255 falls back to 2. Unlike interval, it is pushed only when it
		// differs from the current count.
		value = params.mContinuousPhotoParam.count >= 2 && params.mContinuousPhotoParam.count <= 255 ? 
				params.mContinuousPhotoParam.count : 2;
		
		if (value != -1 && value != count && !tracking) // if -1 or unchanged
			setCountFromPush(value);
	}

	public void hide(boolean anim) {
		if (getVisibility() != GONE)
			setVisibility(GONE);
	}
	
	@Override
	protected void onFinishInflate() {
		// In the layout editor nothing is wired, so no resources, handler or listeners are set up.
		if (isInEditMode())
			return;

		// This must run before the setOn...Listener calls below, which pass the listeners it
		// creates.
		initListeners();
		
		View view = findViewById(R.id.camera_setting_timelapse_top_ly);
		view.setOnClickListener(topClickListener);

		intervalText = (TextView) findViewById(R.id.camera_setting_timelapse_value_tv);
		countValueText = (TextView) findViewById(R.id.camera_setting_timelapse_value2_tv);

		intervalSeekBar = (SeekBar) findViewById(R.id.camera_setting_timelapse_value_sb);
		intervalSeekBar.setOnSeekBarChangeListener(seekListener);
		countSeekBar = (SeekBar) findViewById(R.id.camera_setting_timelapse_value2_sb);
		countSeekBar.setOnSeekBarChangeListener(seekListener);
		
		okButton = (Button) findViewById(R.id.timelapse_ok_btn);
		okButton.setOnClickListener(this);

		super.onFinishInflate();
	}
	
	public void setOnThirdViewListener(CameraSettingsSubSubView.ThirdViewListener l) {
		thirdViewListener = l;
	}

	public void show(boolean anim) {
		// Refreshes only on the change to visible, so repeated show calls don't re-read the
		// camera.
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			refreshFromCamera();
		}
	}
}
