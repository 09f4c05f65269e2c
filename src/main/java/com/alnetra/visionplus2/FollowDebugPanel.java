/*
 * Follow-mode debug panel, built only when logging is enabled. It finds its widgets in the given
 * ScrollView and binds listeners that do three things: write seek-bar values into
 * VisionPlusActivity.settings or into local fields (ctrlMode, maxCompens, the two SDK-fix flags),
 * send fixed velocity commands through droneControl, and recalibrate the AltitudeManager. Each
 * change of a setting or field ends in refreshUi, which posts to a main-looper Handler and redraws
 * labels, switches and two seek bars from settings and those fields. Tapping the altitude readout
 * also starts a background thread that calls refreshUi every 100 ms until the panel is no longer
 * shown.
 */
package com.alnetra.visionplus2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.visionplus2.manager.AltitudeManager;

import dji.midware.data.model.P3.bg;

public class FollowDebugPanel {
	private Handler handler;
	private Context context;
	private AltitudeManager altitudeManager;

	/**
	 * Obtained once from bg.getInstance() in the constructor; sendVelocity is the only method that
	 * uses it.
	 */
	private bg droneControl;
	private TextView followDistText, followAngleText, followBearingText, followSpeedText, followPitchText, followRollText, followBaroText, yawMultText, sdkFixText, sdkFixVeloText;
	private Switch sdkFixSwitch, sdkFixVeloSwitch;
	private TextView horizontalSpeedText;
	private SeekBar yawMultSeek, horizontalSpeedSeek;
	/**
	 * Becomes true the first time the pitch/roll speed bar is moved and is not cleared anywhere in
	 * this class; refreshUi shows it as the (ON)/(OFF) suffix.
	 */
	private boolean manualSpeedSet = false;
	/**
	 * Set by the two switches and mirrored back into the switches and their labels by refreshUi.
	 */
	private boolean sdkFixEnabled = false, sdkFixVeloEnabled = false;
	private ScrollView panel;
	/**
	 * Starts at 0x48 (72), one of the three modes validCtrlMode passes through; the control-mode
	 * seek bar overwrites it with its progress cast to byte.
	 */
	public byte ctrlMode= 0x48;
	private TextView debugVeloXText, debugVeloYText, pitchCompensText, rollCompensText, maxCompensText, pitchPlusBtn, pitchMinusBtn, rollMinusBtn, rollPlusBtn, yawPlusBtn, yawMinusBtn;
	private TextView ctrlModeText, veloXText, veloYText, veloMultText, veloThreText;
	private SeekBar maxCompensSeek, ctrlModeSeek, veloMultSeek, veloThreSeek;

	private LinearLayout closeLayout;
	/**
	 * Read and assigned only inside the runnable posted to the main-looper handler, so the isAlive
	 * check there and the start that follows run on one thread.
	 */
	private Thread refreshThread;
	
	/**
	 * Starts at 450 and is replaced by the seek-bar progress; refreshUi shows it as Max Compens.
	 */
	private double maxCompens = 450.0;

	public FollowDebugPanel(Context context, ScrollView panel, AltitudeManager altitudeManager) {

		// Without logging the constructor returns before any lookup, so the views, the handler and
		// droneControl stay null and no listener is bound; refreshUi repeats this check so it
		// never touches the null handler.
		if(!VisionPlusActivity.isLogEnabled()) return;

		droneControl = bg.getInstance();
		this.altitudeManager = altitudeManager;
		this.panel = panel;
		this.context = context;
		// Bound to the main looper, so refreshUi can be called from the background refresh thread
		// and still change views on the UI thread.
		this.handler = new Handler(context.getMainLooper());


		closeLayout = (LinearLayout) panel.findViewById(R.id.debug_close_ly);
		followDistText = (TextView) panel.findViewById(R.id.debug_follow_dist);
		followAngleText = (TextView) panel.findViewById(R.id.debug_follow_angle);
		followBearingText = (TextView) panel.findViewById(R.id.debug_follow_bearing);
		followSpeedText = (TextView) panel.findViewById(R.id.debug_follow_speed);
		followPitchText = (TextView) panel.findViewById(R.id.debug_follow_pitch);
		followRollText = (TextView) panel.findViewById(R.id.debug_follow_roll);
		followBaroText = (TextView) panel.findViewById(R.id.debug_follow_baro);
		yawMultText = (TextView) panel.findViewById(R.id.follow_yawmult_tv);
		sdkFixText = (TextView) panel.findViewById(R.id.flw_sdkfix_tv);
		sdkFixVeloText = (TextView) panel.findViewById(R.id.flw_sdkfix2_tv);
		sdkFixSwitch = (Switch) panel.findViewById(R.id.flw_sdkfix_sw);
		sdkFixVeloSwitch = (Switch) panel.findViewById(R.id.flw_sdkfix2_sw);
		horizontalSpeedText = (TextView) panel.findViewById(R.id.follow_horizontalspeed_tv);
		yawMultSeek = (SeekBar) panel.findViewById(R.id.follow_yawmult_sb);
		horizontalSpeedSeek = (SeekBar) panel.findViewById(R.id.follow_horizontalspeed_sb);

		debugVeloXText = (TextView) panel.findViewById(R.id.debug_follow_velox);
		debugVeloYText = (TextView) panel.findViewById(R.id.debug_follow_veloy);
		pitchCompensText = (TextView) panel.findViewById(R.id.debug_follow_pitchcompens);
		rollCompensText = (TextView) panel.findViewById(R.id.debug_follow_rollcompens);
		maxCompensText = (TextView) panel.findViewById(R.id.follow_maxcompens_tv);
		maxCompensSeek = (SeekBar) panel.findViewById(R.id.follow_maxcompens_sb);


		pitchPlusBtn = (TextView) panel.findViewById(R.id.debug_follow_pitchplus);
		pitchMinusBtn = (TextView) panel.findViewById(R.id.debug_follow_pitchminus);
		rollPlusBtn = (TextView) panel.findViewById(R.id.debug_follow_rollplus);
		rollMinusBtn = (TextView) panel.findViewById(R.id.debug_follow_rollminus);
		yawMinusBtn = (TextView) panel.findViewById(R.id.debug_follow_yawminus);
		yawPlusBtn = (TextView) panel.findViewById(R.id.debug_follow_yawplus);

		ctrlModeSeek = (SeekBar) panel.findViewById(R.id.follow_ctrlmode_sb);
		ctrlModeText = (TextView) panel.findViewById(R.id.flw_ctrlmode_tv);
		veloXText = (TextView) panel.findViewById(R.id.follow_velx_tv);
		veloYText = (TextView) panel.findViewById(R.id.follow_vely_tv);

		veloMultSeek = (SeekBar) panel.findViewById(R.id.follow_velomult_sb);
		veloThreSeek = (SeekBar) panel.findViewById(R.id.follow_velothre_sb);
		veloThreText = (TextView) panel.findViewById(R.id.follow_velothre_tv);
		veloMultText = (TextView) panel.findViewById(R.id.follow_velomult_tv);

		// Listeners are bound only after every view field is assigned, because their callbacks use
		// those fields.
		bindListeners();
	}

	private void bindListeners() {

		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hiding the panel also ends the refresh thread, whose loop tests panel.isShown().
				panel.setVisibility(View.GONE);
			}
		});
		veloMultSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					VisionPlusActivity.settings.setFollowVeloMaxSpeedMult (progress);
					refreshUi();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Stores the final position once more when the drag ends, so the setting matches
				// where the thumb was released.
				VisionPlusActivity.settings.setFollowVeloMaxSpeedMult(seekBar.getProgress());
				refreshUi();
			}
		});

		veloThreSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					VisionPlusActivity.settings.setFollowVelThreshold (progress);
					refreshUi();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				VisionPlusActivity.settings.setFollowVelThreshold(seekBar.getProgress());
				refreshUi();
			}
		});

		ctrlModeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// The cast keeps the low 8 bits: progress 72 gives 0x48 and 74 gives 0x4A,
					// while 200 wraps to -56, which validCtrlMode later replaces with 0x0A.
					ctrlMode = (byte) progress;
					refreshUi();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ctrlMode = (byte) seekBar.getProgress();
				refreshUi();
			}
		});
		yawMultSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// refreshUi calls setProgress on this bar, which fires onProgressChanged with
				// fromUser false; this guard keeps that programmatic update from writing back into
				// settings and refreshing again.
				if (fromUser) {
					setYawSpeed(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setYawSpeed(seekBar.getProgress());
			}
		});

		yawMinusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each arrow button sends one axis at ±400 and zero on the others. The yaw buttons
				// use the first argument, which is scaled to ±60. The pitch and roll buttons are
				// scaled to ±12. No button sends a climb.
				sendVelocity(-400, 0,  0, 0);
			}
		});

		yawPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVelocity(400, 0,  0, 0);
			}
		});

		pitchMinusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVelocity(0, -400,  0, 0);
			}
		});

		pitchPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVelocity(0, 400,  0, 0);
			}
		});

		rollMinusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVelocity(0, 0,  -400, 0);
			}
		});

		rollPlusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendVelocity(0, 0,  400, 0);
			}
		});

		maxCompensSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Stored as a double from the integer progress; refreshUi shows it truncated
					// back to int.
					maxCompens = progress;
					refreshUi();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				maxCompens = seekBar.getProgress();
				refreshUi();
			}
		});

		horizontalSpeedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setHorizontalSpeed(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setHorizontalSpeed(seekBar.getProgress());
			}
		});

		sdkFixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// refreshUi then calls setChecked with the value the switch already has, which
				// does not fire this listener again, so there is no loop.
				sdkFixEnabled = isChecked;
				refreshUi();
			}
		});
		sdkFixVeloSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				sdkFixVeloEnabled = isChecked;
				refreshUi();
			}
		});

		followBaroText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recalibrates first, then posts to the main thread, so the toast, the refresh and
				// the thread check all run on the UI thread.
				altitudeManager.calibrate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "Altitude reference set", Toast.LENGTH_SHORT).show();
						refreshUi();
						// keep the readouts refreshed every 100 ms while the panel shows, in one thread
						if (refreshThread != null && refreshThread.isAlive()) return;
						refreshThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// isShown turns false once the panel or an ancestor is hidden,
								// which lets the thread finish; a later tap on the readout then
								// starts a new one, because isAlive is false.
								while (panel.isShown()) {
									try {
										Thread.sleep(100);
										refreshUi();
									} catch (InterruptedException e) {
										// An interrupt is only logged; the loop keeps running
										// while the panel is shown.
										e.printStackTrace();
									}
								}
							}
						});
						refreshThread.start();
					}
				});
			}
		});
	}

	// falls back to mode 0x0A unless one of the supported modes is selected
	byte validCtrlMode() {
		// Example: ctrlMode 0x4A (74) is returned as is, while 0x49 (73) yields 0x0A (10).
		return (ctrlMode == 0x4A || ctrlMode == 0x48|| ctrlMode == 0x0A)? ctrlMode : 0x0A;
	}


	/**
	 * Sets the control mode first, then the scaled axis values, then starts the command from the
	 * object returned by the yaw call. The first argument is scaled by 150/1000 and the second and
	 * third by 30/1000, so 400 becomes 60 and 12. climb is passed unscaled.
	 */
	private void sendVelocity(float yaw, float pitch, float roll, float climb){
		// Each command carries a mode checked by validCtrlMode, so a seek-bar value outside the
		// three accepted modes never reaches droneControl.
		droneControl.a(validCtrlMode());
		droneControl.c((float)(yaw*1.0/1000*150.0));
		droneControl.a((float)(pitch*1.0/1000*30.0));
		droneControl.b((float)(roll*1.0/1000*30.0));
		droneControl.d(climb).start();
	}
	
	/**
	 * Can be called from any thread, because all view work is posted to the main-looper handler.
	 */
	public void refreshUi() {
		
		if(!VisionPlusActivity.isLogEnabled()) return;
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				yawMultText.setText("Yaw Speed: " + String.valueOf((int) VisionPlusActivity.settings.followYawSpeedMult));
				yawMultSeek.setProgress((int) VisionPlusActivity.settings.followYawSpeedMult);
				horizontalSpeedSeek.setProgress((int) VisionPlusActivity.settings.followHorizonSpeedMult);
				// Values are truncated, so followHorizonSpeedMult 8.7 after a manual change shows
				// as "Pitch/Roll Speed: 8 (ON)".
				horizontalSpeedText.setText("Pitch/Roll Speed: " + String.valueOf((int) VisionPlusActivity.settings.followHorizonSpeedMult)+(manualSpeedSet? " (ON)":" (OFF)"));
				sdkFixSwitch.setChecked(sdkFixEnabled);
				sdkFixVeloSwitch.setChecked(sdkFixVeloEnabled);
				sdkFixText.setText("SDK Fix: " + (sdkFixEnabled? "ON":"OFF"));
				sdkFixVeloText.setText("SDK Fix Velo Body: " + (sdkFixVeloEnabled? "ON":"OFF"));
				// Shows relative, base and their sum: relative 12.3 with base 100.0 gives "12.3
				// (100.0) / (112.3)".
				followBaroText.setText(String.format("%.1f (%.1f) / (%.1f)", altitudeManager.getRelativeAltitude(), altitudeManager.getBaseAltitude(), altitudeManager.getRelativeAltitude() + altitudeManager.getBaseAltitude()));
				
				maxCompensText.setText("Max Compens: "+String.valueOf((int)maxCompens));

				// The byte is printed signed in decimal, so 0x48 shows as 72 and a wrapped value
				// as, for example, -56.
				ctrlModeText.setText(String.format("Ctrl mode: %d", ctrlMode));
				veloMultText.setText(String.format("Velo Mult: %d", (int)VisionPlusActivity.settings.followVeloMaxSpeedMult));
				veloThreText.setText(String.format("Velo Thre: %d", (int)VisionPlusActivity.settings.followVelThreshold));
			}
		});
	}

	private void setHorizontalSpeed(int progress) {
		// Set before the setting is stored, so the refresh that follows already shows (ON).
		manualSpeedSet = true;
		VisionPlusActivity.settings.setFollowHorizonSpeedMult(progress);
		refreshUi();
	}

	/**
	 * Unlike setHorizontalSpeed, it leaves manualSpeedSet unchanged.
	 */
	private void setYawSpeed(int progress) {
		VisionPlusActivity.settings.setFollowYawSpeedMult(progress);
		refreshUi();
	}
}
