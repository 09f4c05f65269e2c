/*
 * Shows a two-page dialog fragment that either edits the ground-station mission settings or checks
 * a planned route before flight. onStart fills every control from the shared
 * VisionPlusActivity.settings object and then attaches listeners. Each listener clamps its value,
 * writes it back to settings and updates its label, so settings is the state this dialog shares
 * with the activity. The host must call setWaypoints before the dialog starts, and may call
 * setPageMode, setVehicleStatus and setFilePath as well. On the report page, updateReport builds
 * the list shown in the RecyclerView, validates the waypoints, estimates flight time and distance,
 * and disables OK when a blocking check fails.
 */
package com.alnetra.visionplus2;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.visionplus2.touch.RepeatingTouchListener;
import com.google.android.gms.maps.model.LatLng;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-page dialog for a ground station mission. Page mode 0 edits the mission settings, and any
 * other page mode shows a pre-flight report. The report can enable OK, which calls
 * startGroundStation on the activity. Every control writes straight into
 * VisionPlusActivity.settings.
 */
public class GroundStationReportDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Callback the host registers to learn that the dialog is closing; dismiss invokes it before
	 * the fragment is removed.
	 */
	public interface DismissListener {
		void onDismiss(DialogFragment dialogFragment);
	}
	
	/**
	 * Optional; when null, dismiss skips the callback.
	 */
	private DismissListener dismissListener;
	
	private LinearLayout rootLayout;
	private LinearLayout reportContentsLayout;
	private Button okButton;
	private Button cancelButton;
	private ImageView closeButton;
	private RecyclerView reportRecyclerView;
	private TextView titleText;
	private TextView messageText;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private LinearLayout missionSettingsLayout;
	private Button nextButton;
	private Button cancelMissionButton;
	private Spinner movingModeSpinner, pathModeSpinner, finishActionSpinner;
	private Spinner gimbalPitchSpinner;
	private Spinner defaultRotaSpinner;
	private SeekBar curveSizeBar;
	private TextView curveSizeText;
	private TextView hSpeedText, rcSpeedText, aSpeedText;
	private SeekBar hSpeedBar, rcSpeedBar, aSpeedBar;
	private EditText repeatNumEdit;
	private RelativeLayout aSpeedLayout;
	private Switch autoGimbalSwitch;
	private TextView autoGimbalText;
	private ImageView curveSizeMinus;
	private ImageView curveSizePlus;
	private ImageView hSpeedMinus;
	private ImageView hSpeedPlus;
	private ImageView rcSpeedMinus;
	private ImageView rcSpeedPlus;
	private Switch speedControlSwitch;
	private TextView speedControlText;
	private RelativeLayout speedControlLayout;
	/**
	 * Path of the loaded mission file. Only its file name is appended to the settings page title,
	 * and null leaves the title without a suffix.
	 */
	private String filePath;

	/**
	 * Compared with 50 in the report; a lower value adds a warning but does not disable OK.
	 */
	private int batteryPercent;
	/**
	 * Compared with 6.0 in the report; a lower value blocks the mission.
	 */
	private double gpsSignal;
	/**
	 * LinkedHashMap iteration follows insertion order, and the report treats that order as the
	 * flight order. This must be set before onStart, because refreshUi reads its size.
	 */
	private LinkedHashMap<com.google.android.gms.maps.model.i, WaypointMarker> waypoints;
	/**
	 * 0 selects the settings page; any other value selects the report page and runs updateReport.
	 */
	private int pageMode;

	/**
	 * Only stored here; the values are read on the next refreshUi, so setting them after the
	 * dialog has started does not update the report.
	 */
	public void setVehicleStatus(int batteryPercent, double gpsSignal) {
		this.batteryPercent = batteryPercent;
		this.gpsSignal = gpsSignal;
	}
	
	public void setPageMode(int pageMode) {
		this.pageMode = pageMode;
	}
	
	public int getPageMode() {
		return pageMode;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v;

		v = inflater.inflate(R.layout.gs_report, container, false);
		bindViews(v);

		return v;
	}

	/**
	 * Keeps a reference to the caller's map, so the next refresh sees any changes the caller made
	 * to it.
	 */
	public void setWaypoints(LinkedHashMap<com.google.android.gms.maps.model.i, WaypointMarker> waypoints) {
		this.waypoints = waypoints;
	}
	
	/**
	 * Both pages live in the single gs_report layout; refreshUi decides which of the two content
	 * layouts is visible.
	 */
	private void bindViews(View v) {
		rootLayout = (LinearLayout) v.findViewById(R.id.dlg_gs_report_ly);
		reportContentsLayout = (LinearLayout) v.findViewById(R.id.gs_report_contents_ly);
		missionSettingsLayout = (LinearLayout) v.findViewById(R.id.gs_missionsettings_contents_ly);
		okButton = (Button) v.findViewById(R.id.gsreport_ok_btn);
		cancelButton = (Button) v.findViewById(R.id.gsreport_cancel_btn);
		closeButton = (ImageView) v.findViewById(R.id.dlg_gsreport_titlebar_close_img);
		titleText = (TextView)v.findViewById(R.id.dlg_gsreport_titlebar_title_tv);
		nextButton = (Button)v.findViewById(R.id.gs_missionsettings_next_btn);
		cancelMissionButton = (Button)v.findViewById(R.id.gs_missionsettings_cancel_btn);
		movingModeSpinner = (Spinner)v.findViewById(R.id.gs_missionsettings_movingmode_sp);
		finishActionSpinner = (Spinner)v.findViewById(R.id.gs_missionsettings_finishaction_sp);
		pathModeSpinner = (Spinner)v.findViewById(R.id.gs_missionsettings_pathmode_sp);
		speedControlSwitch = (Switch)v.findViewById(R.id.gs_speedcontrol_sw);
		speedControlText = (TextView)v.findViewById(R.id.gs_speedcontrol_tv);
		speedControlLayout = (RelativeLayout)v.findViewById(R.id.gs_speedcontrol_ly);
		aSpeedLayout = (RelativeLayout)v.findViewById(R.id.gs_aspeed_ly);
		reportRecyclerView = (RecyclerView)v.findViewById(R.id.gsreport_recyclerview);
		messageText = (TextView)v.findViewById(R.id.gsreport_message);
		hSpeedText = (TextView)v.findViewById(R.id.gs_hspeed_tv);
		rcSpeedText = (TextView)v.findViewById(R.id.gs_rcspeed_tv);
		aSpeedText = (TextView)v.findViewById(R.id.gs_aspeed_tv);
		hSpeedBar = (SeekBar)v.findViewById(R.id.gs_hspeed_sb);
		rcSpeedBar = (SeekBar)v.findViewById(R.id.gs_rcspeed_sb);
		aSpeedBar = (SeekBar)v.findViewById(R.id.gs_aspeed_sb);
		repeatNumEdit = (EditText)v.findViewById(R.id.gs_repeatnum_et);
		autoGimbalSwitch = (Switch)v.findViewById(R.id.gs_autogimbal_sw);
		autoGimbalText = (TextView)v.findViewById(R.id.gs_autogimbal_tv);
		curveSizeBar = (SeekBar)v.findViewById(R.id.gs_defaultcurvesize_sb);
		curveSizeText = (TextView)v.findViewById(R.id.gs_defaultcurvesize_tv);
		curveSizeMinus = (ImageView)v.findViewById(R.id.gs_defaultcurvesize_minus);
		curveSizePlus = (ImageView)v.findViewById(R.id.gs_defaultcurvesize_plus);
		hSpeedMinus = (ImageView)v.findViewById(R.id.gs_hspeed_minus);
		hSpeedPlus = (ImageView)v.findViewById(R.id.gs_hspeed_plus);
		rcSpeedMinus = (ImageView)v.findViewById(R.id.gs_rcspeed_minus);
		rcSpeedPlus = (ImageView)v.findViewById(R.id.gs_rcspeed_plus);
		gimbalPitchSpinner = (Spinner)v.findViewById(R.id.gs_missionsettings_defgpitch_sp);
		defaultRotaSpinner = (Spinner)v.findViewById(R.id.gs_missionsettings_defrota_sp);
		
		
		// The RecyclerView's size does not depend on its items, and the waypoint cards scroll
		// horizontally.
		reportRecyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
		reportRecyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * refreshUi runs before setListeners, so on the first start the controls are filled from
	 * settings while no listener is attached yet.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.refreshUi();
		this.setListeners();
	}	
	
	/**
	 * Only the title-bar close icon acts here. Clicks on the root layout also reach this method,
	 * and they are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.dlg_gsreport_titlebar_close_img:
			this.dismiss();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Attaches all handlers each time onStart runs. Seek bars write on every user move and again
	 * on release. Each minus or plus icon has a click handler for a single step and a
	 * RepeatingTouchListener whose onRepeat performs the same step.
	 */
	private void setListeners() {
		rootLayout.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		// Hands off to the activity to start the mission, then closes. updateReport may already
		// have disabled this button.
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((VisionPlusActivity)getActivity()).startGroundStation();
				dismiss();
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { dismiss(); }
		});
		// Opens the waypoint dialog in mode 1 on the first waypoint in map order. refreshUi
		// disables this button when the map is empty, so iterator.next is not reached on an empty
		// map.
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Iterator<Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker>> iterator = waypoints.entrySet().iterator();
				Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker> entry = iterator.next();
				((VisionPlusActivity)getActivity()).showWaypointDialog(1, entry.getValue());
			}
		});
		this.cancelMissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { dismiss(); }
		});
		this.pathModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				VisionPlusActivity.settings.setGsPathMode(pos);
				
				// curve size is only adjustable in path mode 1
				curveSizeBar.setEnabled(pos == 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The spinner position is stored unchanged as the heading mode index.
		this.movingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				VisionPlusActivity.settings.setGsHeadingMode(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The finish action changes the route's last leg, so after storing it the activity is
		// asked to refresh the route and recompute its stats.
		this.finishActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// remember flight finish action
				VisionPlusActivity.settings.setGsFinishAction(pos);
				
				((VisionPlusActivity)getActivity()).refreshRoute();

				((VisionPlusActivity)getActivity()).updateRouteStats();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Default rotation direction, and the default gimbal control below, are stored as raw
		// spinner positions with no other UI change.
		this.defaultRotaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VisionPlusActivity.settings.setGsDefRotaDir(position);
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		this.gimbalPitchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				VisionPlusActivity.settings.setGsDefGimbalCtrl(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The horizontal speed bar maps progress 0..300 to -15..15 using speed = (progress - 150)
		// / 10, so progress 175 gives 2.5 and 100 gives -5.0. The current RC speed is passed
		// through unchanged, because applySpeeds writes both values.
		hSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float progress = seekBar.getProgress();
				applySpeeds((progress - 150) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			// applySpeeds calls setProgress, which also triggers this callback. The fromUser test
			// stops that programmatic change from writing the value a second time.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					applySpeeds((progress - 150) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
				}
			}
		});
		
		hSpeedMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// One tap moves one progress unit, which is 0.1 in speed. From progress 175 the
				// new value is (175 - 150 - 1) / 10 = 2.4.
				applySpeeds((hSpeedBar.getProgress() - 150 - 1) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
			}
		});
		
		// The step touches views, so it is posted with runOnUiThread. isAdded skips the step once
		// the fragment is detached, because getActivity then returns null.
		hSpeedMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded())
            	{
		            getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		applySpeeds((hSpeedBar.getProgress() - 150 - 1) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
		            	}
		            });
            	}
			}
        }));
		
		hSpeedPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				applySpeeds((hSpeedBar.getProgress() - 150 + 1) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
			}
		});
		
		hSpeedPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded())
            	{
	                getActivity().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                		applySpeeds((hSpeedBar.getProgress() - 150 + 1) / 10.0f, VisionPlusActivity.settings.gsRcSpeed);
	                    }
	                });
            	}
			}
		}));
		
		// Curve size bar progress is the size itself, 0..100, so no offset is applied.
		curveSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setCurveSize(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					setCurveSize(progress);
				}
			}
		});

		curveSizeMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurveSize(curveSizeBar.getProgress() - 1);
			}
		});

		curveSizeMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded()) {
		            getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		setCurveSize(curveSizeBar.getProgress() - 1);
		            	}
		            });
            	}
			}
        }));

		curveSizePlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurveSize(curveSizeBar.getProgress() + 1);
			}
		});

		curveSizePlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded()) {
		            getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		setCurveSize(curveSizeBar.getProgress() + 1);
		            	}
		            });
            	}
			}
        }));
		
		// setSpeedControl stores 1 or 0. refreshUi hides the layout that holds this switch.
		speedControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSpeedControl(isChecked);
			}
		});
		
		// The RC speed bar maps progress 0..130 to 2.0..15.0 using speed = (progress + 20) / 10,
		// so progress 80 gives 10.0. The horizontal speed is passed through unchanged.
		rcSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (progress + 20) / 10.0f);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (progress + 20) / 10.0f);
				}
			}
		});
		
		rcSpeedMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Steps by 0.1. At progress 0 this asks for 1.9, which applySpeeds clamps back to
				// 2.0.
				applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (rcSpeedBar.getProgress() + 20 - 1) / 10.0f);
			}
		});
		rcSpeedMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded()) {
		            getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (rcSpeedBar.getProgress() + 20 - 1) / 10.0f);
		            	}
		            });
            	}
			}
        }));
		
		rcSpeedPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (rcSpeedBar.getProgress() + 20 + 1) / 10.0f);
			}
		});
		rcSpeedPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
			@Override
			public void onRepeat() {
            	if (isAdded()) {
		            getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {
		            		applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, (rcSpeedBar.getProgress() + 20 + 1) / 10.0f);
		            	}
		            });
            	}
			}
        }));
		
		// Progress is used directly as the angle speed; setAutoSpeed raises 0 to 1.
		aSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setAutoSpeed(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setAutoSpeed(progress);
				}
			}
		});
		
		autoGimbalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setAutoGimbal(isChecked);
			}
		});
		
		// Only the Done action is handled. It returns true to consume the action when the value is
		// accepted, and false otherwise so the default handling still runs.
		repeatNumEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Text that does not parse, including empty text, leaves val at 0. That passes
					// the range check and is stored as 0.
					int val = 0;
					try{
						val = Integer.parseInt(v.getText().toString());
					}catch (NumberFormatException e){}
					
					// Accepted repeat counts are 0..100 inclusive, and the soft keyboard is hidden
					// only after a value is accepted.
					if (val >= 0 && val <= 100) {
						VisionPlusActivity.settings.setGsRepeatNum(val);
					
						InputMethodManager imm = getActivity() != null ?
								(InputMethodManager)getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
						
						if (imm != null) imm.hideSoftInputFromWindow(
								(getActivity().getCurrentFocus() != null) ? getActivity().getCurrentFocus().getWindowToken() : null,
										InputMethodManager.HIDE_NOT_ALWAYS); 
						return true;
					} else {
						((VisionPlusActivity) getActivity()).showMessageResource(R.string.setting_invalid_value, Toast.LENGTH_SHORT, Color.WHITE);
						// An out-of-range value shows a message and puts the stored count back
						// into the field.
						repeatNumEdit.setText(String.valueOf(VisionPlusActivity.settings.gsRepeatNum));
					}
				}
				return false;
			}
		});
	}

	/**
	 * Clamps to 0..100, so a minus step from 0 asks for -1 and stays at 0. The bar is set from the
	 * stored value and the label from the clamped size.
	 */
	private void setCurveSize(int size) {
		size = Math.max(0, Math.min(100, size));
		VisionPlusActivity.settings.setGsDefaultCurveSize(size);
		curveSizeBar.setProgress((int) VisionPlusActivity.settings.gsDefaultCurveSize);
		curveSizeText.setText(getString(R.string.gs_defaultcurvesize_fmt, size));
	}
	
	/**
	 * Stores the flag and labels it Auto or Manual. It does not move the switch, so refreshUi sets
	 * the switch separately.
	 */
	private void setAutoGimbal(boolean isChecked) {
		VisionPlusActivity.settings.setGsAutoGimbal(isChecked);
		autoGimbalText.setText(getString(R.string.follow_autogimbal_fmt,
				isChecked ? getString(R.string.auto)
				: getString(R.string.manual)));
	}
	
	/**
	 * Stores 1 when checked and 0 otherwise. Checked is labeled with the remote-control joysticks
	 * text and unchecked with the auto text.
	 */
	private void setSpeedControl(boolean isChecked) {
		VisionPlusActivity.settings.setGsSpeedControl(isChecked ? 1 : 0);
		speedControlText.setText(getString(R.string.gs_speedcontrol_fmt,
				getString(isChecked ? R.string.remote_control_joysticks
				: R.string.auto)));
	}
	
	/**
	 * Raises values below 1 to 1, so bar progress 0 stores 1.0. There is no upper clamp here;
	 * values coming from the bar are bounded by its max of 160. The label truncates to an int.
	 */
	private void setAutoSpeed(float speed) {
		speed = Math.max(speed, 1.0f);
		VisionPlusActivity.settings.setGsAngleSpeed(speed);
		aSpeedText.setText(getString(R.string.aspeed_fmt, (int)speed));
	}
	
	/**
	 * Builds the report page in four steps: the list shown in the RecyclerView, a range check on
	 * the waypoints, a leg-by-leg distance and time estimate starting at home, and a series of
	 * blocking checks followed by warnings. The messages are HTML lines joined into messageText.
	 * Red lines block the mission and amber lines are only warnings.
	 */
	private void updateReport() {
		ArrayList<DJIGroundStationWaypoint> wpList = new ArrayList<DJIGroundStationWaypoint>();
		DJIGroundStationWaypoint lastWp = null;
		DJIGroundStationWaypoint firstWp = null;
		// firstWp keeps the first waypoint in map order and lastWp ends as the last one; both stay
		// null for an empty map.
		for(Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker> entry: waypoints.entrySet()) {
			WaypointMarker item = entry.getValue();
			wpList.add(item.waypoint);
			lastWp = item.waypoint;
			firstWp = (firstWp == null ? item.waypoint : firstWp);
		}
		// Passed to the adapter; it is true only when the aircraft position was appended as the
		// final entry.
		boolean bReachHome = false;
		LatLng acLatLng = ((VisionPlusActivity) getActivity()).getAircraftLatLng();
		LatLng hLatLng = ((VisionPlusActivity) getActivity()).getHomeLatLng();
		
		// Add aircraft position as the final waypoint.
		if ((VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE || VisionPlusActivity.settings.gsFinishAction == 1)
				&& lastWp != null && acLatLng != null) {
			// This branch runs for any drone other than Inspire, or for Inspire with finish action
			// 1, and needs at least one waypoint and a known aircraft position. The appended entry
			// copies heading, altitude and speed from the last waypoint, with no stay time and
			// turn mode 0.
			DJIGroundStationWaypoint wp = new DJIGroundStationWaypoint(acLatLng.latitude, acLatLng.longitude);
			wp.stayTime = 0;
			wp.turnMode = 0;
			wp.heading = lastWp.heading;
			wp.altitude = lastWp.altitude;
			wp.speed = lastWp.speed;
			wpList.add(wp);
			bReachHome = true;
		} else if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings.gsFinishAction == 3
				&& firstWp != null) {
			// Inspire with finish action 3 instead appends a copy of the first waypoint, so the
			// shown list ends where it began; bReachHome stays false.
			DJIGroundStationWaypoint wp = new DJIGroundStationWaypoint(firstWp.latitude, firstWp.longitude);
			wp.stayTime = 0;
			wp.turnMode = 0;
			wp.heading = firstWp.heading;
			wp.altitude = firstWp.altitude;
			wp.speed = firstWp.speed;
			wpList.add(wp);
		}
		// A new adapter is created on every report refresh instead of updating the old one.
		adapter = new WaypointAdapter(wpList, getActivity(), bReachHome);
		reportRecyclerView.setAdapter(adapter);
		
		List<String> messageList = new ArrayList<String>();
		boolean hasError = false, oversizedAlt = false,
				finishCondition = true;
		// Stops at the first waypoint that breaks any limit, so at most one message comes from
		// this loop. The limits are: heading outside -180..360, altitude outside
		// gsMinAlt..gsMaxAlt, stay time outside 0..9999, turn mode other than 0 or 1, and, for
		// drones other than Inspire, speed outside 0..16.
		for(Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker> entry: waypoints.entrySet()) {
			WaypointMarker item = entry.getValue();
			if ((item.waypoint.heading < -180 || item.waypoint.heading > 360) ||
				(item.waypoint.altitude < VisionPlusActivity.settings.gsMinAlt) ||
				(item.waypoint.altitude > VisionPlusActivity.settings.gsMaxAlt) ||
				(VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE &&
				 (item.waypoint.speed < 0.0f  || item.waypoint.speed > 16.0f)) ||
				(item.waypoint.stayTime < 0 || item.waypoint.stayTime > 9999) ||
				(item.waypoint.turnMode < 0 || item.waypoint.turnMode > 1)) {
				hasError = true;
				// The altitude message is used only if that first failing waypoint is out of the
				// altitude range; any other broken limit gives the internal error message.
				if (item.waypoint.altitude > VisionPlusActivity.settings.gsMaxAlt ||
					item.waypoint.altitude < VisionPlusActivity.settings.gsMinAlt) {
					oversizedAlt = true;
				}
				break;
			}
		}
		if (hasError) {
			finishCondition = false;
			if (oversizedAlt)
				messageList.add("<font color=#ff0000>" + getString(R.string.gs_maxaltitude_error) + "</font>");
			else
				messageList.add("<font color=#ff0000>" + getString(R.string.gs_internalerror) + "</font>");
		}
		
		// Each index is the number of the leg where the condition first occurs, or -1 if it never
		// does. Leg 0 runs from home to the first waypoint, and leg i runs from waypoint i-1 to
		// waypoint i.
		int indexSmallDist = -1;
		int indexLargeDist = -1;
		double totalFlightTime = 0.0f;
		double totalFlightDistance = 0.0f;
		Iterator<Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker>> iterator = waypoints.entrySet().iterator();
		// The walk starts at the home position when it is known. Without home, the first waypoint
		// contributes no distance or time.
		WaypointMarker prevWp = (hLatLng != null) ?
				new WaypointMarker(hLatLng.latitude, hLatLng.longitude) : null;
		for (int i = 0; iterator.hasNext(); i++) {
			Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker> entry = iterator.next();
			WaypointMarker wp = entry.getValue();
			float[] dist = new float[1];
			if (prevWp != null) {
				Location.distanceBetween(prevWp.waypoint.latitude, prevWp.waypoint.longitude,
						wp.waypoint.latitude, wp.waypoint.longitude, dist);
				// A leg counts as too short only when it is under 2 m horizontally and its
				// altitude change is also under 2 m. A purely vertical move of 2 m or more is not
				// flagged.
				boolean isSameAltitude = (Math.abs(prevWp.waypoint.altitude - wp.waypoint.altitude) < 2.0f);
				if (indexSmallDist == -1 && dist[0] < 2.0f && isSameAltitude) {
					indexSmallDist = i;
				}
				// Legs of 2000 m or more are flagged as too long, whatever the altitude.
				if (indexLargeDist == -1 && dist[0] >= 2000.0f) {
					indexLargeDist = i;
				}
				totalFlightDistance += dist[0];
				// Inspire uses the global horizontal speed clamped to 1..15 for every leg; other
				// drones use the destination waypoint's own speed. gsHorizontalSpeed can be zero
				// or negative, so the clamp keeps the divisor at 1 or more.
				float speed = (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) ?
						Math.max(1.0f, Math.min(15.0f, VisionPlusActivity.settings.gsHorizontalSpeed)) : wp.waypoint.speed;
				float time = dist[0] / speed;
				// Leg time is scaled by 1.35, so a 300 m leg at speed 5 takes 60 s and is counted
				// as 81 s. For drones other than Inspire, the destination waypoint's stay time is
				// then added.
				totalFlightTime += time * 1.35;
				if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
					totalFlightTime += wp.waypoint.stayTime;
				}
			}

			// set previous point
			prevWp = wp;
		}
		
		// Short and long legs block only Inspire missions; for other drones they are ignored.
		if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE
				&& (indexSmallDist >= 0 || indexLargeDist >= 0)) {
			finishCondition = false;
			if (indexSmallDist >= 0) {
				// When both a short and a long leg occur, the short leg is reported, because its
				// index is copied into indexLargeDist, which the message uses. For example,
				// indexSmallDist 2 gives a message naming points 2 and 3 with the small wording.
				indexLargeDist = indexSmallDist;
			}
			String distanceMessage = getString(R.string.dist_between_x_and_y_too_z_format,
					indexLargeDist, indexLargeDist + 1,
					getString((indexSmallDist >= 0) ? R.string.small : R.string.large_no_caps));
			messageList.add("<font color=#ff0000>" + distanceMessage + "</font>");
		}
		
		// both positions are required
		if (finishCondition && (acLatLng == null || hLatLng == null)) {
			// From here on, each check runs only if no earlier check has failed. Once a blocking
			// message exists, no further position, GPS or waypoint-count message is added.
			finishCondition = false;
			messageList.add("<font color=#ff0000>" + getString(R.string.gs_takeoff_nohomelock) + "</font>");
		}
		// at least 6 satellites are required
		if (finishCondition && gpsSignal < 6.0) {
			finishCondition = false;
			messageList.add("<font color=#ff0000>" + getString(R.string.not_enough_gps) + "</font>");
		}
		
		// For Inspire, at least two waypoints must exist.
		if (finishCondition && VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE
				&& waypoints.size() <= 1) {
			// Inspire needs at least two waypoints; other drones can fly a single waypoint.
			finishCondition = false;
			messageList.add("<font color=#ff0000>" + getString(R.string.not_enough_waypoints) + "</font>");
		}
		
		// Reached only when every blocking check passed. That means acLatLng and hLatLng are
		// non-null here, and prevWp holds the last waypoint, or home if the map is empty.
		if (finishCondition) {
			
			// record the last waypoint after finish action
			LatLng finishPoint = null;
			// The final point is the aircraft position for non-Inspire drones and for Inspire with
			// finish action 1, and the first waypoint for Inspire with finish action 3. Other
			// Inspire finish actions add no closing leg. This mirrors the entry appended to the
			// list at the top of the method.
			if ((VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE
					&& VisionPlusActivity.settings.gsFinishAction != 1)) {
				if ((VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings.gsFinishAction == 3)) {
					if (firstWp != null) {
						finishPoint = new LatLng(firstWp.latitude, firstWp.longitude);
					}
				}
			} else {
				finishPoint = acLatLng;
			}
			
			// add the leg from the last waypoint to the final point
			if (finishPoint != null) {
				// The closing leg is costed like the others: Inspire uses the clamped global
				// speed, while other drones use prevWp's speed and add its stay time.
				float[] dist = new float[1];
				Location.distanceBetween(prevWp.waypoint.latitude, prevWp.waypoint.longitude,
						finishPoint.latitude, finishPoint.longitude, dist);
				totalFlightDistance += dist[0];
				float speed = (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) ?
						Math.max(1.0f, Math.min(15.0f, VisionPlusActivity.settings.gsHorizontalSpeed)) : prevWp.waypoint.speed;
				float time = dist[0] / speed;
				totalFlightTime += time * 1.35;
				if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
					totalFlightTime += prevWp.waypoint.stayTime;
				}
			}

			// add summary to list
			String timeStr = (totalFlightTime > 60.0 ?
					String.format("%dmin", (int)totalFlightTime / 60) :
					String.format("%ds", (int)totalFlightTime));
			// Times above 60 s are shown in whole minutes by integer division, so both 81 s and
			// 119 s read 1min; exactly 60 s reads 60s.
			messageList.add(String.format(getString(R.string.gs_totalflighttime), timeStr));
			messageList.add(String.format(getString(R.string.gsreport_total_distance_fmt),
					Tools.formatDistanceMetersWhole(totalFlightDistance)));
			
			// These distances are measured from the aircraft, not from home. minDist holds only
			// the first waypoint's distance. maxDist is the largest distance of at least 500 m,
			// and stays 0 if no waypoint is that far.
			double minDist = -1.0, maxDist = 0.0;
			for(Map.Entry<com.google.android.gms.maps.model.i, WaypointMarker> entry: waypoints.entrySet()) {
				WaypointMarker item = entry.getValue();
				float[] dist = new float[1];
				Location.distanceBetween(acLatLng.latitude,
					acLatLng.longitude, item.waypoint.latitude, item.waypoint.longitude, dist);
				minDist = (minDist == -1.0) ? dist[0] : minDist;
				if (dist[0] >= 500.0 && dist[0] > maxDist)
					maxDist = dist[0];
			}
			// The far-waypoint warning needs 500 m or more, and the first-waypoint warning below
			// needs more than 100 m. Neither affects OK.
			if (maxDist > 0.0) {
				messageList.add("<font color=#CC9900>" + String.format(getString(R.string.gs_takeoff_pointfar_fmt),
										Tools.formatDistanceMetersWhole(maxDist)) + "</font>");
			}
			if (minDist > 100.0) {
				messageList.add("<font color=#CC9900>" + String.format(getString(R.string.gs_takeoff_firstpointfar_fmt),
										Tools.formatDistanceMetersWhole(minDist)) + "</font>");
			}
			// 50% alert
			if (batteryPercent < 50) {
				messageList.add("<font color=#CC9900>" + getString(R.string.gs_takeoff_batterylow) + "</font>");
			}
		}

		// The button is only ever disabled here; passing every check leaves its state unchanged.
		if (!finishCondition) {
			this.okButton.setEnabled(false);
		}

		// The lines are joined with <br> and rendered as HTML, so the font color tags take effect.
		messageText.setText(Html.fromHtml(TextUtils.join("<br>", messageList.toArray())));
	}

	/**
	 * Rebuilds each spinner adapter from its array resource and selects the stored index with
	 * animation off, then sets up the page, switches and bars from settings.
	 */
	public void refreshUi() {
		
		// The angle speed and speed control rows are always hidden, although their values are
		// still loaded further down.
		this.aSpeedLayout.setVisibility(View.GONE);
		this.speedControlLayout.setVisibility(View.GONE);
		ArrayAdapter<CharSequence> movingModeadapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.mission_movingmode_array,
						R.layout.custom_spinner_item);
		movingModeadapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		movingModeSpinner.setAdapter(movingModeadapter);
		movingModeSpinner.setSelection(VisionPlusActivity.settings.gsHeadingMode, false);
		ArrayAdapter<CharSequence> pathModeadapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.mission_pathmode_array,
						R.layout.custom_spinner_item);
		pathModeadapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		pathModeSpinner.setAdapter(pathModeadapter);
		pathModeSpinner.setSelection(VisionPlusActivity.settings.gsPathMode, false);
		ArrayAdapter<CharSequence> finishActionadapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.mission_finishaction_array,
						R.layout.custom_spinner_item);
		finishActionadapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		finishActionSpinner.setAdapter(finishActionadapter);
		finishActionSpinner.setSelection(VisionPlusActivity.settings.gsFinishAction, false);
		
		this.missionSettingsLayout.setVisibility(this.pageMode == 0 ? View.VISIBLE : View.GONE);
		this.reportContentsLayout.setVisibility(this.pageMode != 0 ? View.VISIBLE : View.GONE);
		// Next needs at least one waypoint, because its handler reads the first entry.
		this.nextButton.setEnabled(waypoints.size() > 0);
		
		curveSizeBar.setEnabled((VisionPlusActivity.settings.gsPathMode == 1));

		ArrayAdapter<CharSequence> gimbalPitchadapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.gs_gimbalctrl_array,
						R.layout.custom_spinner_item);
		gimbalPitchadapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		gimbalPitchSpinner.setAdapter(gimbalPitchadapter);
		gimbalPitchSpinner.setSelection(VisionPlusActivity.settings.gsDefGimbalCtrl, false);
       
		ArrayAdapter<CharSequence> defaultRotaAdapter =
				ArrayAdapter.createFromResource(getActivity(), R.array.gs_defrota_array,
						R.layout.custom_spinner_item);
		defaultRotaAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		defaultRotaSpinner.setAdapter(defaultRotaAdapter);
		defaultRotaSpinner.setSelection(VisionPlusActivity.settings.gsDefRotaDir, false);
		
		// The settings page title carries the mission file name when one was set; the report page
		// runs the full check instead.
		if (this.pageMode == 0) {
			this.titleText.setText(getString(R.string.gs_missionsettings_title_tv)
									+ (filePath != null ? (" (" + new File(filePath).getName() + ")") : ""));
		} else {
			// report page
			updateReport();
		}
		
		// show auto gimbal setting
		this.autoGimbalSwitch.setChecked(VisionPlusActivity.settings.gsAutoGimbal);
		// setChecked fires its listener only when the state changes, and on the first start no
		// listener is attached yet, so the label is set directly.
		this.setAutoGimbal(VisionPlusActivity.settings.gsAutoGimbal);
		
		// The maxima must be set before applySpeeds writes progress; otherwise setProgress would
		// clamp values such as 250 to the bar's previous max.
		hSpeedBar.setMax(300);
		rcSpeedBar.setMax(130);
		applySpeeds(VisionPlusActivity.settings.gsHorizontalSpeed, VisionPlusActivity.settings.gsRcSpeed);
		
		curveSizeBar.setMax(100);
		setCurveSize((int)VisionPlusActivity.settings.gsDefaultCurveSize);

		// show angle speed setting
		setAutoSpeed(VisionPlusActivity.settings.gsAngleSpeed);
		// setAutoSpeed only updates settings and the label, and the max is raised before
		// setProgress, so a stored speed up to 160 is kept on the bar.
		aSpeedBar.setMax(160);
		aSpeedBar.setProgress((int)VisionPlusActivity.settings.gsAngleSpeed);
		// show repeat num
		repeatNumEdit.setText(String.valueOf(VisionPlusActivity.settings.gsRepeatNum));
		
		// show speed control setting
		speedControlSwitch.setChecked(VisionPlusActivity.settings.gsSpeedControl == 1);
		setSpeedControl(VisionPlusActivity.settings.gsSpeedControl == 1);
	}
	
	/**
	 * Writes both speeds, so callers pass the unchanged one straight from settings. Horizontal
	 * speed is clamped to -15..15 and RC speed to 2..15. Each bar is then set from the stored
	 * value with the inverse mapping: horizontal 2.5 gives progress 175, and RC 10.0 gives
	 * progress 80. Route stats are refreshed only while the fragment is attached, when getActivity
	 * is non-null.
	 */
	private void applySpeeds(float hSpeed, float rcSpeed) {
		float hSpeedClamped = Math.max(Math.min(15.0f, hSpeed), -15.0f);
		VisionPlusActivity.settings.setGsHorizontalSpeed(hSpeedClamped);
		hSpeedText.setText(getString(R.string.hspeed_fmt, Tools.formatSpeedKmh(hSpeedClamped)));
		hSpeedBar.setProgress((int)(VisionPlusActivity.settings.gsHorizontalSpeed * 10.0f + 150.0f));
		
		float rcSpeedClamped = Math.max(Math.min(15.0f, rcSpeed), 2.0f);
		VisionPlusActivity.settings.setGsRcSpeed(rcSpeedClamped);
		rcSpeedText.setText(getString(R.string.rcspeed_fmt, Tools.formatSpeedKmh(rcSpeedClamped)));
		rcSpeedBar.setProgress((int)(VisionPlusActivity.settings.gsRcSpeed * 10.0f - 20.0f));
		
		if (isAdded()) {
			((VisionPlusActivity)getActivity()).updateRouteStats();
		}
	}
	
	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}
	
	/**
	 * Notifies the listener first, then removes the dialog with dismissAllowingStateLoss, which
	 * works even after state has been saved, then pops the back stack. An IllegalStateException
	 * from popping, as thrown after state save, is swallowed.
	 */
	@Override
	public void dismiss() {
		if (this.dismissListener != null) dismissListener.onDismiss(this);
		super.dismissAllowingStateLoss();
		try {
			getFragmentManager().popBackStack();
		} catch (IllegalStateException e) {
			//ignore
		}
	}

	// Touches are not consumed, so click events still get through.
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		return false;
	}
}
