/*
 * Provides the panorama settings dialog: it shows seek bars, plus/minus buttons and spinners whose
 * values are written straight into the shared `VisionPlusActivity.settings` object, and a
 * play/stop button that starts or stops the panorama task on the host activity. `onCreateView`
 * inflates and caches the views, and `onStart` runs `loadSettings` and then `bindListeners`. So
 * every control is first filled from the stored settings and only then starts reacting to the
 * user. Each value change goes through one setter per control (photo count, two timers, three
 * rows), which clamps the value, stores it, moves the seek bar and refreshes the label and the
 * start button text. `updateProgress` and `showCoordinates` are meant to be called by the activity
 * while a task runs, and post their work to the UI thread.
 */
package com.alnetra.visionplus2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.alnetra.visionplus2.touch.RepeatingTouchListener;

/**
 * Dialog fragment that edits the panorama settings stored on `VisionPlusActivity` and starts or
 * stops the panorama task; it handles the close button through its own `onClick`.
 */
public class PanoDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Optional callback told about the dismissal in `dismiss()` before the fragment is removed;
	 * null means nobody is notified.
	 */
	private DismissListener dismissListener;
	private LinearLayout rootLayout;
	private LinearLayout settingsModeLayout;
	/**
	 * Row containers, shown only when the panorama type is 3 (see `updateRowVisibility`).
	 */
	private LinearLayout row1Layout, row2Layout, row3Layout;
	private LinearLayout timerAddLayout, timerBeforeLayout;
	private Button playStopButton;
	private ImageView closeButton;
	private ProgressBar progressBar;
	private Spinner typeSpinner, modeSpinner;
	/**
	 * Seek bar progress is an offset, not always the stored value: the photo count bar runs 0..14
	 * for 6..20 photos, the row bars are shifted by the gimbal pitch limit, and the timer bars
	 * hold milliseconds directly.
	 */
	private SeekBar numPhotosSeekBar, timerAddSeekBar, timerBeforeSeekBar, row1SeekBar, row2SeekBar, row3SeekBar;
	private TextView numPhotosText, timerAddText, timerBeforeText, row1Text, row2Text, row3Text;
	private ImageView numPhotosMinusButton, numPhotosPlusButton, timerAddMinusButton, timerAddPlusButton,
			timerBeforeMinusButton, timerBeforePlusButton, row1MinusButton, row1PlusButton,
			row2MinusButton, row2PlusButton, row3MinusButton, row3PlusButton;


	/**
	 * Empty public no-argument constructor, which the framework needs to re-create the fragment
	 * after a configuration change or process restore.
	 */
	public PanoDialog() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to `container`; the dialog machinery adds the view itself.
		View view = inflater.inflate(R.layout.pano_dlg, container, false);

		// Views are cached here once, so `loadSettings` and the listeners in `onStart` can use the
		// fields without looking them up again.
		findViews(view);

		return view;
	}

	/**
	 * Caches every view used later; all later methods assume these fields are non-null, so ids
	 * missing from `pano_dlg` would surface as a `NullPointerException` in `onStart`.
	 */
	private void findViews(View v)
	{
		rootLayout = (LinearLayout)v.findViewById(R.id.dlg_pano_ly);
		playStopButton = (Button)v.findViewById(R.id.pano_playstop_btn);
		progressBar = (ProgressBar)v.findViewById(R.id.pano_progress);
		typeSpinner = (Spinner)v.findViewById(R.id.pano_type_sp);
		modeSpinner = (Spinner)v.findViewById(R.id.pano_mode_sp);
		settingsModeLayout = (LinearLayout)v.findViewById(R.id.pano_settings_mode_ly);
		row1Layout = (LinearLayout)v.findViewById(R.id.pano_row1_ly);
		row2Layout = (LinearLayout)v.findViewById(R.id.pano_row2_ly);
		row3Layout = (LinearLayout)v.findViewById(R.id.pano_row3_ly);
		timerAddLayout = (LinearLayout)v.findViewById(R.id.pano_timeradd_ly);
		timerBeforeLayout = (LinearLayout)v.findViewById(R.id.pano_timerbefore_ly);

		// title bar
		closeButton = (ImageView) v.findViewById(R.id.dlg_pano_titlebar_close_img);

		//row spec
		numPhotosSeekBar = (SeekBar)v.findViewById(R.id.pano_numpic_sb);
		numPhotosText = (TextView)v.findViewById(R.id.pano_numpic_tv);
		numPhotosMinusButton = (ImageView)v.findViewById(R.id.pano_numpic_minus);
		numPhotosPlusButton = (ImageView)v.findViewById(R.id.pano_numpic_plus);

		timerAddSeekBar = (SeekBar)v.findViewById(R.id.pano_timeradd_sb);
		timerAddText = (TextView)v.findViewById(R.id.pano_timeradd_tv);
		timerAddMinusButton = (ImageView)v.findViewById(R.id.pano_timeradd_minus);
		timerAddPlusButton = (ImageView)v.findViewById(R.id.pano_timeradd_plus);

		timerBeforeSeekBar = (SeekBar)v.findViewById(R.id.pano_timerbefore_sb);
		timerBeforeText = (TextView)v.findViewById(R.id.pano_timerbefore_tv);
		timerBeforeMinusButton = (ImageView)v.findViewById(R.id.pano_timerbefore_minus);
		timerBeforePlusButton = (ImageView)v.findViewById(R.id.pano_timerbefore_plus);

		row1SeekBar = (SeekBar)v.findViewById(R.id.pano_row1_sb);
		row1Text = (TextView)v.findViewById(R.id.pano_row1_tv);
		row1MinusButton = (ImageView)v.findViewById(R.id.pano_row1_minus);
		row1PlusButton = (ImageView)v.findViewById(R.id.pano_row1_plus);

		row2SeekBar = (SeekBar)v.findViewById(R.id.pano_row2_sb);
		row2Text = (TextView)v.findViewById(R.id.pano_row2_tv);
		row2MinusButton = (ImageView)v.findViewById(R.id.pano_row2_minus);
		row2PlusButton = (ImageView)v.findViewById(R.id.pano_row2_plus);

		row3SeekBar = (SeekBar)v.findViewById(R.id.pano_row3_sb);
		row3Text = (TextView)v.findViewById(R.id.pano_row3_tv);
		row3MinusButton = (ImageView)v.findViewById(R.id.pano_row3_minus);
		row3PlusButton = (ImageView)v.findViewById(R.id.pano_row3_plus);
	}

	@Override
	public void onStart() {
		// Runs each time the dialog becomes visible, so the controls are refreshed from the
		// current settings and every listener is set again, replacing the earlier ones.
		super.onStart();

		// Settings are loaded before the listeners are bound, so the programmatic `setProgress`
		// and `setSelection` calls during loading do not reach this fragment's listeners.
		loadSettings();

		bindListeners();
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// Returns false so touch events are never consumed here.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only the close image acts; clicks on the root layout, which also use this listener, fall
		// to the default branch and do nothing.
		switch (v.getId()) {
			// Exit button
			case R.id.dlg_pano_titlebar_close_img:
				this.dismiss();
				break;

			default:
				break;
		}

	}

	/**
	 * Wires the seek bars, the plus/minus buttons, the spinners and the play/stop button. Each
	 * plus/minus button gets both a click listener for a single step and a
	 * `RepeatingTouchListener` that keeps stepping while it is held.
	 */
	private void bindListeners() {
		rootLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		numPhotosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled; programmatic `setProgress` calls from
				// `setPhotoCount` also fire this callback, with `fromUser` false, and are ignored
				// to avoid re-entering the setter.
				if(fromUser) {
					setPhotoCount(progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Applies the final position again when the drag ends, so the stored value matches
				// where the thumb was released.
				setPhotoCount(seekBar.getProgress(), true);
			}
		});
		numPhotosMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Progress is the offset form, and `setPhotoCount` adds 6 back; at progress 0 this
				// asks for 5 photos, which is clamped to 6.
				setPhotoCount(numPhotosSeekBar.getProgress() - 1, true);
			}
		});
		numPhotosMinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				// The repeat callback is posted to the UI thread because the setter touches views,
				// and `isAdded()` is checked first because `getActivity()` returns null once the
				// fragment is detached.
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setPhotoCount(numPhotosSeekBar.getProgress() - 1, true);
						}
					});
				}
			}
		}));
		numPhotosPlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setPhotoCount(numPhotosSeekBar.getProgress() + 1, true);
						}
					});
				}
			}
		}));
		numPhotosPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPhotoCount(numPhotosSeekBar.getProgress() + 1, true);
			}
		});

		timerBeforeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					setTimerBefore(progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setTimerBefore(seekBar.getProgress(), true);
			}
		});
		timerBeforeMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Timer buttons step by 50 ms; the setter clamps, so pressing minus at 20 ms gives
				// -30, which is stored as 0.
				setTimerBefore(timerBeforeSeekBar.getProgress() - 50, true);
			}
		});
		timerBeforeMinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTimerBefore(timerBeforeSeekBar.getProgress() - 50, true);
						}
					});
				}
			}
		}));
		timerBeforePlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTimerBefore(timerBeforeSeekBar.getProgress() + 50, true);
						}
					});
				}
			}
		}));
		timerBeforePlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimerBefore(timerBeforeSeekBar.getProgress() + 50, true);
			}
		});

		timerAddSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// `b` is the `fromUser` flag, used as in the other seek bars.
				if(b) {
					setTimerAdd(progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setTimerAdd(seekBar.getProgress(), true);
			}
		});
		timerAddMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimerAdd(timerAddSeekBar.getProgress() - 50, true);
			}
		});
		timerAddMinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTimerAdd(timerAddSeekBar.getProgress() - 50, true);
						}
					});
				}
			}
		}));
		timerAddPlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setTimerAdd(timerAddSeekBar.getProgress() + 50, true);
						}
					});
				}
			}
		}));
		timerAddPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTimerAdd(timerAddSeekBar.getProgress() + 50, true);
			}
		});

		row1SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					// Row 1 uses the shared row setter; the progress is an offset from the gimbal
					// pitch limit, which `setRowValue` adds back.
					setRowValue(1, progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setRowValue(1, seekBar.getProgress(), true);
			}
		});
		row1MinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(1, row1SeekBar.getProgress() - 1, true);
			}
		});
		row1MinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(1, row1SeekBar.getProgress() - 1, true);
						}
					});
				}
			}
		}));
		row1PlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(1, row1SeekBar.getProgress() + 1, true);
						}
					});
				}
			}
		}));
		row1PlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(1, row1SeekBar.getProgress() + 1, true);
			}
		});

		row2SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					setRowValue(2, progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setRowValue(2, seekBar.getProgress(), true);
			}
		});
		row2MinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(2, row2SeekBar.getProgress() - 1, true);
			}
		});
		row2MinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(2, row2SeekBar.getProgress() - 1, true);
						}
					});
				}
			}
		}));
		row2PlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(2, row2SeekBar.getProgress() + 1, true);
						}
					});
				}
			}
		}));
		row2PlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(2, row2SeekBar.getProgress() + 1, true);
			}
		});

		row3SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					setRowValue(3, progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setRowValue(3, seekBar.getProgress(), true);
			}
		});
		row3MinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(3, row3SeekBar.getProgress() - 1, true);
			}
		});
		row3MinusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(3, row3SeekBar.getProgress() - 1, true);
						}
					});
				}
			}
		}));
		row3PlusButton.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
				if(isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setRowValue(3, row3SeekBar.getProgress() + 1, true);
						}
					});
				}
			}
		}));
		row3PlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRowValue(3, row3SeekBar.getProgress() + 1, true);
			}
		});

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the spinner position as the type index; the row and timer visibility and
				// the start button text depend on it, so both are refreshed here.
				VisionPlusActivity.settings.setPanoType(position);
				updateRowVisibility();
				updateButtonText();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The mode index is only stored; it is read when the play button decides whether
				// to show the yaw warning.
				VisionPlusActivity.settings.setPanoMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		playStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens unless the activity allows a panorama. While one is running the
				// same button stops it with `stopTask(true)`.
				if (((VisionPlusActivity) getActivity()).canStartPano()) {
					if (VisionPlusActivity.panoState == VisionPlusActivity.TaskState.RUNNING) {
						((VisionPlusActivity) getActivity()).stopTask(true);
					} else {
						// On an `INSPIRE` aircraft, a warning is shown first unless
						// `settings.aircraftType` is 1 and `panoMode` is not 0. Example:
						// `aircraftType` 1 with mode 0 still triggers the warning.
						if (VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE &&
								(VisionPlusActivity.settings.aircraftType != 1 || VisionPlusActivity.settings.panoMode == 0)) {
							// Both warnings use the same title but different messages, and are
							// passed `false` as the last argument. The Cancel handlers are empty,
							// so cancelling leaves the dialog open and no task started.
							Tools.showConfirmDialog(getActivity(), R.string.pano_warning_aircraftyaw,
									R.string.pano_warning_aircraftyaw_msg,
									R.string.btn_dlg_go, R.string.btn_dlg_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//If altitude is below 3, show another warning.
											if(((VisionPlusActivity) getActivity()).altitude < 3.0) {
												// A second confirmation is needed when the
												// activity's altitude reads below 3.0. The task
												// starts and this dialog closes only after both
												// warnings are accepted.
												Tools.showConfirmDialog(getActivity(), R.string.pano_warning_aircraftyaw,
														R.string.pano_warning_aircraftyaw_msg_2,
														R.string.btn_dlg_go, R.string.btn_dlg_cancel,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																((VisionPlusActivity) getActivity()).startTask();
																dismiss();
															}
														}, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														}, false);
											} else {
												((VisionPlusActivity) getActivity()).startTask();
												dismiss();
											}
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) { }
									}, false);
						} else {
							((VisionPlusActivity) getActivity()).startTask();
							// Without the warning conditions the task starts at once, and the
							// dialog is closed through the overridden `dismiss()` so the dismiss
							// listener is notified.
							dismiss();
						}
					}
				}
			}
		});
	}

	/**
	 * All five optional layouts share one rule: visible only when `panoType` is 3, and otherwise
	 * `GONE` so they take no space.
	 */
	private void updateRowVisibility() {
		row1Layout.setVisibility(VisionPlusActivity.settings.panoType == 3 ? View.VISIBLE : View.GONE);
		row2Layout.setVisibility(VisionPlusActivity.settings.panoType == 3 ? View.VISIBLE : View.GONE);
		row3Layout.setVisibility(VisionPlusActivity.settings.panoType == 3 ? View.VISIBLE : View.GONE);

		timerAddLayout.setVisibility(VisionPlusActivity.settings.panoType == 3 ? View.VISIBLE : View.GONE);
		timerBeforeLayout.setVisibility(VisionPlusActivity.settings.panoType == 3 ? View.VISIBLE : View.GONE);
	}

	/**
	 * With `fromUser` true the value is a seek bar progress and gets the offset of 6; with false
	 * it is already a photo count. Example: progress 3 gives 9 photos, and a stored 25 is clamped
	 * to 20 and shown at progress 14.
	 */
	public void setPhotoCount(int value, boolean fromUser) {
		value = fromUser ? value+6 : value;
		value = Math.min(Math.max(value, 6), 20);
		VisionPlusActivity.settings.setNumPic(value);
		// Writing the clamped value back to the bar keeps the thumb in line with the stored
		// setting even when the request was out of range.
		numPhotosSeekBar.setProgress(value-6);
		numPhotosText.setText(getString(R.string.pano_numphotos_fmt, value));
		// The start button text includes a shot count, so it is refreshed after each change.
		updateButtonText();
	}

	/**
	 * The value is in milliseconds and `fromUser` has no effect here, since the bar progress
	 * equals the value. It is clamped to 0..30000 and shown in seconds, so 2500 displays as 2.5.
	 */
	public void setTimerAdd(int value, boolean fromUser) {
		value = Math.min(Math.max(value, 0), 30000);
		VisionPlusActivity.settings.setPanoTimerAdd(value);
		timerAddSeekBar.setProgress(value);
		timerAddText.setText(getString(R.string.pano_timeradd_v2_fmt, (float)value/1000));
	}

	/**
	 * Same scheme as `setTimerAdd`: milliseconds clamped to 0..30000, with bar progress equal to
	 * the value.
	 */
	public void setTimerBefore(int value, boolean fromUser) {
		value = Math.min(Math.max(value, 0), 30000);
		VisionPlusActivity.settings.setPanoTimerBefore(value);
		timerBeforeSeekBar.setProgress(value);
		timerBeforeText.setText(getString(R.string.pano_timerbefore_v2_fmt, (float)value/1000));
	}

	/**
	 * The allowed range runs from the activity's gimbal pitch limit up to 30 on `INSPIRE` and up
	 * to 0 otherwise. With `fromUser` the seek bar offset is converted back by adding the limit.
	 * Example: with a limit of -90 on `INSPIRE`, progress 0 gives -90 and progress 120 gives 30.
	 */
	public void setRowValue(int row, int value, boolean fromUser) {
		int max = VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ? 30 : 0;
		int min = ((VisionPlusActivity)getActivity()).getGimbalPitchLimit();

		// value must be within limits
		value = fromUser ? value+min : value;
		// Clamps after the offset is added, so both stored values and user positions end up inside
		// the range.
		value = Math.min(Math.max(value, min), max);

		// Row numbers other than 1..3 store nothing, but the button text is still refreshed below.
		switch(row) {
			case 1:
				VisionPlusActivity.settings.setPanoR1(value);
				row1SeekBar.setProgress(value-min);
				// A value equal to the lower limit is shown with the "disabled" string instead of
				// an angle; other values get a degree sign appended.
				row1Text.setText(getString(R.string.pano_row_fmt, row, value == min ? getString(R.string.disabled) : String.valueOf(value) + '\u00B0'));
				break;

			case 2:
				VisionPlusActivity.settings.setPanoR2(value);
				row2SeekBar.setProgress(value-min);
				row2Text.setText(getString(R.string.pano_row_fmt, row, value == min ? getString(R.string.disabled) : String.valueOf(value) + '\u00B0'));
				break;

			case 3:
				VisionPlusActivity.settings.setPanoR3(value);
				row3SeekBar.setProgress(value-min);
				row3Text.setText(getString(R.string.pano_row_fmt, row, value == min ? getString(R.string.disabled) : String.valueOf(value) + '\u00B0'));
				break;
		}
		updateButtonText();
	}

	/**
	 * Can be called from any thread. The activity is checked for null before posting, and
	 * `isAdded()` is checked again inside the runnable because the fragment may detach before it
	 * runs.
	 */
	public void updateProgress(int progress)
	{
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					progressBar.setProgress(progress);
				}
			}
		});
	}

	/**
	 * Shows the three angles, with two decimals each, on the play/stop button, replacing its label
	 * until `updateButtonText` runs again.
	 */
	public void showCoordinates(float yaw, float pitch, float roll)
	{
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					playStopButton.setText(String.format("%.2f %.2f %.2f", yaw, pitch, roll));
				}
			}
		});
	}

	/**
	 * Posts the text change to the UI thread. While the panorama runs the button reads stop;
	 * otherwise it shows the start text with the activity's shot count.
	 */
	public void updateButtonText()
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playStopButton.setText(
					VisionPlusActivity.panoState == VisionPlusActivity.TaskState.RUNNING ? getString(R.string.stop) :
					getString(R.string.pano_start_fmt, ((VisionPlusActivity) getActivity()).getShotCount()));
			}
		});
	}

	public void loadSettings()
	{
		// Each bar's maximum is set before its value is applied, because `setProgress` clamps to
		// the current maximum. A max of 14 matches photo counts 6..20.
		numPhotosSeekBar.setMax(14);
		// Stored settings are passed with `fromUser` false, so they are treated as real values
		// rather than bar offsets.
		setPhotoCount(VisionPlusActivity.settings.numPic, false);

		timerAddSeekBar.setMax(30000);
		setTimerAdd(VisionPlusActivity.settings.panoTimerAdd, false);

		timerBeforeSeekBar.setMax(30000);
		setTimerBefore(VisionPlusActivity.settings.panoTimerBefore, false);

		// Must match the range computed in `setRowValue`. The bar length is |min| + |max|; for
		// example, a limit of -90 with `INSPIRE` gives 120 steps.
		int max = VisionPlusActivity.aircraftType == VisionPlusActivity.AircraftType.INSPIRE ? 30 : 0;
		int min = ((VisionPlusActivity)getActivity()).getGimbalPitchLimit();

		row1SeekBar.setMax(Math.abs(min) + Math.abs(max));
		row2SeekBar.setMax(Math.abs(min) + Math.abs(max));
		row3SeekBar.setMax(Math.abs(min) + Math.abs(max));

		setRowValue(1, VisionPlusActivity.settings.panoR1, false);
		setRowValue(2, VisionPlusActivity.settings.panoR2, false);
		setRowValue(3, VisionPlusActivity.settings.panoR3, false);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.pano_settings_type, R.layout.custom_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		// Passing false turns off the selection animation. The listener is not yet bound on this
		// pass, so the visibility is updated by hand on the next line.
		typeSpinner.setSelection(VisionPlusActivity.settings.panoType, false);
		updateRowVisibility();

		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.pano_settings_mode, R.layout.custom_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeAdapter);
		modeSpinner.setSelection(VisionPlusActivity.settings.panoMode, false);
		// The mode row is shown only when the stored aircraft type setting is 1, the same value
		// that the play button's warning check uses.
		settingsModeLayout.setVisibility(VisionPlusActivity.settings.aircraftType == 1 ? View.VISIBLE : View.GONE);

		updateButtonText();

		// Asks the activity to refresh this dialog's progress, guarded so it is only done while
		// the fragment is attached.
		if (isAdded()) {
			((VisionPlusActivity) getActivity()).updatePanoProgress();
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns notification off.
	 */
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	@Override
	public void dismiss() {

		// The listener runs before the fragment is removed, so it still sees an attached fragment.
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
		// Dismissing while allowing state loss avoids the exception that a normal dismiss throws
		// after the activity has saved its state.
		super.dismissAllowingStateLoss();

		try {
			// Also pops the back stack entry in case the dialog was shown through a transaction
			// added to the back stack. An `IllegalStateException` from doing this at a bad time is
			// swallowed.
			getFragmentManager().popBackStack();
		} catch (IllegalStateException e) {
			// It is okay to ignore this exception.
		}

	}

	/**
	 * Callback invoked from `dismiss()` with this fragment, so the owner can react to the dialog
	 * closing.
	 */
	public interface DismissListener {
		public void onDismiss(DialogFragment f);
	}

}
