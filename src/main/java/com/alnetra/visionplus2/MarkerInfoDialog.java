/*
 * Edits one waypoint marker, or in batch mode (waypointIndex -1) a template marker plus the shared
 * minimum draw distance, inside a dialog fragment. onCreateView inflates the layout and caches
 * widgets. onStart then runs refreshViews, which copies the marker's values into the widgets, and
 * after it setupListeners. Each setter clamps its input, writes it straight into marker or
 * marker.waypoint, updates its seek bar and label, and calls back into VisionPlusActivity to
 * refresh route statistics or map drawing. The flags modified, confirmed, deleted and inserted
 * record how the dialog was used, and the DismissListener reads them from inside dismiss().
 * Visibility and value rules depend on the static VisionPlusActivity.settings and droneModel.
 */
package com.alnetra.visionplus2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.visionplus2.touch.RepeatingTouchListener;
import com.alnetra.visionplus2.touch.RepeatingTouchListener.RepeatListener;
import com.alnetra.visionplus2.view.SilentSwitch;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationOnWayPointAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * onClick handles only the close, delete and insert images; every other control gets its own
 * anonymous listener in setupListeners.
 */
public class MarkerInfoDialog extends DialogFragment implements OnClickListener, OnTouchListener {
	/**
	 * 1-based position of the edited waypoint. It is compared with waypointCount to find the last
	 * waypoint, and the value -1 switches the dialog to batch mode through setWaypointIndex.
	 */
	public int waypointIndex;
	/**
	 * Changed in place: each control writes into this object as soon as the user changes it, so
	 * the marker already holds the new values when the dialog closes.
	 */
	public WaypointMarker marker;
	/**
	 * Set by user changes to altitude, speed, stay time, heading and turn type, and by damping
	 * changes on waypoints where damping is editable. Gimbal, focus target, action, coordinate and
	 * minimum-distance edits leave it unchanged.
	 */
	public boolean modified = false;
	/**
	 * waypointIndex == waypointCount marks the last waypoint: Next is disabled, Insert is hidden,
	 * damping is locked and the Inspire turn direction shows as not applicable.
	 */
	private int waypointCount = 0;
	private Button prevButton, nextButton, batchOkButton;
	private ImageView closeImage, deleteImage, insertImage;
	private TextView titleText,
		speedText,
		altitudeText,
		staytimeText,
		headingText,
		minDrawDistText,
		turnTypeText,
		dampingText;
	private TextView actionsText;
	private ImageView altMinus, altPlus, speedMinus,
			speedPlus, stayMinus, stayPlus, minDistMinus, minDistPlus,
			dampingMinus, dampingPlus;
	
	private EditText repeatEdit;
	private EditText gimbalEdit;
	private EditText latitudeEdit, longitudeEdit;
	private Spinner gimbalSpinner, focusNumSpinner;
	private SeekBar altitudeSeek, speedSeek, staytimeSeek, headingSeek, minDrawDistSeek, dampingSeek;
	private LinearLayout minDrawDistLayout, dialogLayout, headingLayout, speedLayout, staytimeLayout, dampingLayout, actionsLayout, actionsSubLayout;
	private RelativeLayout gimbalCtrlLayout, latitudeLayout, longitudeLayout, focusNumLayout;
	private ImageView headingCircle, headingCircleOverlay, premadePanoImage, actionsAddImage;
	private ScrollView scrollView;
	private GestureDetector gestureDetector;
	private GestureDetector.OnGestureListener gestureListener;
	private int headingCircleSize;
	/**
	 * Set to true only by the batch OK button, just before dismiss().
	 */
	public boolean confirmed = false;
	/**
	 * Upper bound for the damping distance. It stays at 1000 until updateDampingMax replaces it
	 * with the activity's limit for this waypoint's segment.
	 */
	private int dampingMax = 1000;
	
	/**
	 * Set just before dismiss(), which calls the DismissListener first, so the listener can tell
	 * that the delete image closed the dialog.
	 */
	public boolean deleted = false;
	/**
	 * Set the same way by the insert image.
	 */
	public boolean inserted = false;
	/**
	 * 0 edits a single waypoint and 1 is batch mode; only setWaypointIndex sets it to 1.
	 */
	public int mode = 0;
	private DismissListener dismissListener;
	private SilentSwitch turnTypeSwitch;
	
	/**
	 * Source of unique tags for action rows. It only grows between refreshes, so a deleted row's
	 * tag is never reused while later rows still hold theirs.
	 */
	private int actionRowCount = 0;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them. The
	 * inputs come later through setMarker and setWaypointIndex.
	 */
	public MarkerInfoDialog() {
		confirmed = false;
		deleted = false;
		inserted = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the DialogFragment places the returned view in its own
		// dialog window.
		View v = inflater.inflate(R.layout.marker_info_window, container, false);
		
		bindViews(v);
		
		return v;
	}
	
	/**
	 * Caches every widget that refreshViews and setupListeners use, so it must have run before
	 * onStart. The turn-type Switch is wrapped in a SilentSwitch, which refreshViews updates
	 * through setCheckedSilently.
	 */
	private void bindViews(View v) {
		dialogLayout = (LinearLayout) v.findViewById(R.id.dlg_marker_ly);
		prevButton = (Button) v.findViewById(R.id.marker_prev_btn);
		nextButton = (Button) v.findViewById(R.id.marker_next_btn);
		titleText = (TextView) v.findViewById(R.id.dlg_marker_titlebar_title_tv);
		speedSeek = (SeekBar) v.findViewById(R.id.marker_speed_sb);
		turnTypeSwitch = new SilentSwitch(getActivity(),
				(Switch) v.findViewById(R.id.marker_turntype_switch));
		altitudeSeek = (SeekBar) v.findViewById(R.id.marker_altitude_sb);
		staytimeSeek = (SeekBar) v.findViewById(R.id.marker_staytime_sb);
		headingSeek = (SeekBar) v.findViewById(R.id.marker_heading_sb);
		speedText = (TextView) v.findViewById(R.id.marker_speed_tv);
		altitudeText = (TextView) v.findViewById(R.id.marker_altitude_tv);
		staytimeText = (TextView) v.findViewById(R.id.marker_staytime_tv);
		headingText = (TextView) v.findViewById(R.id.marker_heading_tv);
		closeImage = (ImageView) v.findViewById(R.id.dlg_marker_titlebar_close_img);
		turnTypeText = (TextView) v.findViewById(R.id.marker_turntype_tv);
		actionsLayout = (LinearLayout) v.findViewById(R.id.marker_actions_ly);
		actionsSubLayout = (LinearLayout) v.findViewById(R.id.marker_actions_sub_ly);
		actionsAddImage = (ImageView) v.findViewById(R.id.marker_actions_add);
		scrollView = (ScrollView) v.findViewById(R.id.marker_scrollview);
		actionsText = (TextView) v.findViewById(R.id.marker_actions_tv);
		repeatEdit = (EditText) v.findViewById(R.id.marker_actions_repeat_et);
		headingLayout = (LinearLayout) v.findViewById(R.id.marker_heading_ly);
		speedLayout = (LinearLayout) v.findViewById(R.id.marker_speed_ly);
		
		latitudeLayout = (RelativeLayout) v.findViewById(R.id.marker_latitude_ly);
		latitudeEdit = (EditText) v.findViewById(R.id.marker_latitude_et);
		longitudeLayout = (RelativeLayout) v.findViewById(R.id.marker_longitude_ly);
		longitudeEdit = (EditText) v.findViewById(R.id.marker_longitude_et);
		
		staytimeLayout = (LinearLayout) v.findViewById(R.id.marker_staytime_ly);
		premadePanoImage = (ImageView) v.findViewById(R.id.marker_actions_premade_pano);

		headingCircle = (ImageView) v.findViewById(R.id.marker_heading_circle);
		headingCircleOverlay = (ImageView) v.findViewById(R.id.marker_heading_circle_overlay);

		minDrawDistLayout = (LinearLayout) v.findViewById(R.id.marker_mindrawdist_ly);
		minDrawDistText = (TextView) v.findViewById(R.id.marker_mindrawdist_tv);
		minDrawDistSeek = (SeekBar) v.findViewById(R.id.marker_mindrawdist_sb);
		batchOkButton = (Button) v.findViewById(R.id.marker_batch_ok);
		
		minDistMinus = (ImageView) v.findViewById(R.id.marker_mindist_minus);
		minDistPlus = (ImageView) v.findViewById(R.id.marker_mindist_plus);
		altMinus = (ImageView) v.findViewById(R.id.marker_alt_minus);
		altPlus = (ImageView) v.findViewById(R.id.marker_alt_plus);
		speedMinus = (ImageView) v.findViewById(R.id.marker_spd_minus);
		speedPlus = (ImageView) v.findViewById(R.id.marker_spd_plus);
		stayMinus = (ImageView) v.findViewById(R.id.marker_stay_minus);
		stayPlus = (ImageView) v.findViewById(R.id.marker_stay_plus);
		deleteImage = (ImageView) v.findViewById(R.id.dlg_marker_delete_img);
		insertImage = (ImageView) v.findViewById(R.id.dlg_marker_insert_img);
		dampingText = (TextView) v.findViewById(R.id.marker_damping_tv);
		dampingLayout = (LinearLayout) v.findViewById(R.id.marker_damping_ly);
		dampingSeek = (SeekBar) v.findViewById(R.id.marker_damping_sb);
		dampingMinus = (ImageView) v.findViewById(R.id.marker_damping_minus);
		dampingPlus = (ImageView) v.findViewById(R.id.marker_damping_plus);
		gimbalCtrlLayout = (RelativeLayout) v.findViewById(R.id.marker_gimbalctrl_ly);
		gimbalSpinner = (Spinner) v.findViewById(R.id.marker_gimbalctrl_sp);
		gimbalEdit = (EditText) v.findViewById(R.id.marker_gimbalctrl_et);
		focusNumLayout = (RelativeLayout) v.findViewById(R.id.marker_focusnum_ly);
		focusNumSpinner = (Spinner) v.findViewById(R.id.marker_focusnum_sp);
	}

	@Override
	public void onStart() {
		// refreshViews runs before setupListeners. On the first start, the values it writes into
		// the widgets therefore reach none of the listeners attached below.
		super.onStart();
		
		refreshViews();
		setupListeners();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Must be called before the dialog starts, because refreshViews and almost every listener use
	 * marker without a null check.
	 */
	public void setMarker(WaypointMarker m) {
		marker = m;
	}
	
	/**
	 * Only an index of -1 changes mode, setting it to 1. Any other index leaves mode as it was.
	 */
	public void setWaypointIndex(int i, int count) {
		waypointIndex = i;
		waypointCount = count;
		if (i == -1)
			mode = 1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dlg_marker_titlebar_close_img:
			dismiss();
			break;
		case R.id.dlg_marker_delete_img:
			((VisionPlusActivity) getActivity()).removeWaypoint(waypointIndex);
			deleted = true;
			dismiss();
			break;
		case R.id.dlg_marker_insert_img:
			((VisionPlusActivity) getActivity()).insertWaypointAfter(waypointIndex, marker);
			inserted = true;
			dismiss();
			break;
		}
	}
	
	/**
	 * Replaces all actions with a preset sequence of alternating yaw turns and single shots, and
	 * rebuilds the rows to match.
	 */
	private void resetActions() {
		marker.waypoint.removeAllAction();
		// The first two children of actionsSubLayout are fixed. Action rows start at child 2, the
		// offset that addActionRow's listeners subtract to get an action index.
		actionsSubLayout.removeViews(2, actionsSubLayout.getChildCount() - 2);
		// Yaw values are -180, -128, -76, -24, 28, 80 and 132; 184 ends the loop. That makes 7 yaw
		// and 7 shot actions, 14 in all, so after removeAllAction the 15-action checks do not cut
		// this loop short.
		for (int i = -180; i < 180; i += 52) {
			if (marker.waypoint.action.actionList.size() < 15) {
				marker.waypoint.addAction(GroundStationOnWayPointAction.Way_Point_Action_Craft_Yaw, i);
				// Spinner position 4 is the yaw row and position 1, below, the shot row. Each row
				// is added right after its action, so row order matches list order.
				addActionRow(4, i);
			}

			if (marker.waypoint.action.actionList.size() < 15) {
				marker.waypoint.addAction(GroundStationOnWayPointAction.Way_Point_Action_Simple_Shot, 1);
				addActionRow(1, 1);
			}
		}
		updateActionsText();
		// Posted so the scroll runs after the new rows have been laid out. Scrolling straight away
		// would stop short of them.
		scrollView.post(new Runnable() { 
			  public void run() { 
				  scrollView.fullScroll(View.FOCUS_DOWN);
			  } 
			});
	}

	/**
	 * When gsPathMode is 1, the preset button is hidden and a red HTML message replaces the action
	 * count.
	 */
	private void updateActionsText() {
		if (VisionPlusActivity.settings.gsPathMode == 1) {
			premadePanoImage.setVisibility(View.INVISIBLE);
			actionsText.setText(Html.fromHtml(getString(R.string.marker_actions_disabled, "<font color=#ff0000>" + getString(R.string.marker_actions_disabled_msg) + "</font>")));
		} else {
			premadePanoImage.setVisibility(View.VISIBLE);
			actionsText.setText(getString(R.string.marker_actions_fmt, marker.waypoint.action.actionNum));
		}
	}
	
	/**
	 * Attaches every control listener. headingCircleSize is computed here before the heading
	 * overlay's touch listener can use it.
	 */
	private void setupListeners() {
		dialogLayout.setOnClickListener(this);
		closeImage.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		insertImage.setOnClickListener(this);
		
		// onDown returns true, and the overlay's onTouch returns the detector's result. This makes
		// the overlay claim ACTION_DOWN, which it needs to receive the MOVE and UP events that set
		// the heading.
		gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
		};

		gestureDetector = new GestureDetector(getActivity(), gestureListener);
		// Diameter in pixels. Touch coordinates on the overlay are measured against a centre at
		// half this size.
		headingCircleSize = (int) getResources().getDimension(R.dimen.marker_heading_circle_size);

		headingCircleOverlay.setOnTouchListener(
				new View.OnTouchListener() {
			
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Stops the ScrollView from taking over vertical drags while a finger
							// is turning the heading circle. The UP and CANCEL cases hand
							// scrolling back.
							scrollView.requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							scrollView.requestDisallowInterceptTouchEvent(false);
							break;
						}
						
						if (event.getAction() == MotionEvent.ACTION_MOVE
								|| event.getAction() == MotionEvent.ACTION_UP) {
							// Angle between the top of the circle and the touch point, seen from the centre
							double i = Math.sqrt(Math.pow(headingCircleSize / 2 - event.getX(), 2) + Math.pow(headingCircleSize / 2 - event.getY(), 2));
							// j is the radius, the distance from the centre to the top of the
							// circle. i is the centre-to-touch distance and k the top-to-touch
							// distance.
							double j = Math.sqrt(Math.pow(0, 2) + Math.pow(headingCircleSize / 2, 2));
							double k = Math.sqrt(Math.pow(event.getX() - headingCircleSize / 2, 2) + Math.pow(event.getY() - 0, 2));
							// Law of cosines gives the angle at the centre, between 0 and 180
							// degrees. With size 200 and a touch at (200,100): i=100, j=100,
							// k≈141.4, cosine 0, so the angle is 90 (east).
							double angle = Math.acos((i*i + j*j - k*k) / (2*i*j));
							angle = angle * (180 / Math.PI);
							// The cosine cannot tell left from right, so touches on the left half
							// are mirrored. A touch at (0,100) also gives 90, which becomes 270
							// (west).
							if (event.getX() < headingCircleSize / 2)
								angle = 360 - angle;

							// setProgress from code reports fromUser false, so the seek listener
							// does not apply the heading again. targetLocked is set and setHeading
							// is called with userInput true, which drops the focus target if the
							// heading changes.
							headingSeek.setProgress((int) angle);
							modified = true;
							marker.targetLocked = true;
							setHeading((int) angle, true);
						}

						// The detector returns true for the down event and for scroll moves, which
						// keeps the touch stream coming to this overlay.
						return gestureDetector.onTouchEvent(event);
					}
		});
		
		premadePanoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first use shows an explanation dialog. Only its OK button records panoPreset
				// and continues, so later clicks go straight to confirmReset.
				if (!VisionPlusActivity.settings.panoPreset) {
					DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Cancel matches no case, so the existing actions stay as they
								// are.
								VisionPlusActivity.settings.setPanoPreset(true);
								confirmReset();
								break;
							}
						}
						};

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
					builder.setTitle(R.string.panorama_info)
						.setMessage(R.string.preset_pano_info_msg)
						.setPositiveButton(R.string.btn_dlg_ok, listener)
						.setNegativeButton(R.string.btn_dlg_cancel, listener);
					AlertDialog dialog = builder.create();
					Tools.showImmersiveDialog(dialog, getActivity().getWindow());
					
					((TextView) dialog.findViewById(android.R.id.message)).
						setMovementMethod(LinkMovementMethod.getInstance());
				} else
					confirmReset();
			}
		});
		
		actionsAddImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps the action list at 15, the same limit resetActions checks.
				if (marker.waypoint.action.actionList.size() >= 15) {
					((VisionPlusActivity) getActivity()).showMessageResource(
							R.string.wp_action_limitreached, Toast.LENGTH_SHORT, Color.WHITE);
					return;
				}
				
				// Adds the action type found for 0 with parameter 0, and a row at spinner position
				// 0. addActionRow shows that parameter as seconds divided by 1000, so the row
				// reads 0.0.
				marker.waypoint.addAction(
					GroundStationOnWayPointAction.find(0),
					0);
				addActionRow(0, 0);
				updateActionsText();
				
				scrollView.post(new Runnable() { 
					  public void run() { 
						  scrollView.fullScroll(View.FOCUS_DOWN);
					  } 
					});
			}
			
		});

		// Progress is an offset from the minimum altitude; setAltitudeProgress turns it back into
		// metres.
		altitudeSeek
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							setAltitudeProgress(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Releasing the bar marks the marker modified. Changes made while dragging
					// update the value but not the flag.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						modified = true;
						setAltitudeProgress(seekBar.getProgress());
					}
				});

		// A tap moves by one step. Holding the button repeats the step through the
		// RepeatingTouchListener attached below.
		altMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setAltitudeProgress(altitudeSeek.getProgress() - 1);
			}
		});
		
		// The repeat work is posted to the UI thread, and skipped once the fragment is detached,
		// when getActivity() returns null.
		altMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setAltitudeProgress(altitudeSeek.getProgress() - 1);
						}
					});
			}
				
		}));

		altPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setAltitudeProgress(altitudeSeek.getProgress() + 1);
			}
		});
		
		altPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setAltitudeProgress(altitudeSeek.getProgress() + 1);
						}
					});
			}
				
		}));
		
		// Same pattern as altitude, except that the progress is the speed itself.
		speedSeek
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							setSpeed(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						modified = true;
						setSpeed(seekBar.getProgress());
					}
				});
		
		speedMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setSpeed(speedSeek.getProgress() - 1);
			}
		});
		
		speedMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setSpeed(speedSeek.getProgress() - 1);
						}
					});
			}
				
		}));

		speedPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setSpeed(speedSeek.getProgress() + 1);
			}
		});
		
		speedPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setSpeed(speedSeek.getProgress() + 1);
						}
					});
			}
				
		}));

		// The damping handlers do not set modified themselves. setDampingDistance sets it when
		// modifiedByUser is true and the waypoint allows damping edits.
		dampingSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setDampingDistance(progress, true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setDampingDistance(seekBar.getProgress(), true);
			}
		});

		dampingMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDampingDistance(dampingSeek.getProgress() - 1, true);
			}
		});

		dampingMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setDampingDistance(dampingSeek.getProgress() - 1, true);
						}
					});
			}
		}));

		dampingPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDampingDistance(dampingSeek.getProgress() + 1, true);
			}
		});

		dampingPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setDampingDistance(dampingSeek.getProgress() + 1, true);
						}
					});
			}
		}));

		// Progress is the stay time in seconds, from 0 to 60.
		staytimeSeek
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							setStayTime(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						modified = true;
						setStayTime(seekBar.getProgress());
					}
				});
		
		stayMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setStayTime(staytimeSeek.getProgress() - 1);
			}
		});

		stayMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setStayTime(staytimeSeek.getProgress() - 1);
						}
					});
			}
		}));

		stayPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = true;
				setStayTime(staytimeSeek.getProgress() + 1);
			}
		});
		
		stayPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							modified = true;
							setStayTime(staytimeSeek.getProgress() + 1);
						}
					});
			}
		}));

		// Progress is the displayed heading from 0 to 360; setHeading converts it to the stored
		// form.
		headingSeek
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							setHeading(progress, true);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						modified = true;
						setHeading(seekBar.getProgress(), true);
					}
				});
		
		// Edits the global minimum draw distance in settings, not a value on the marker.
		minDrawDistSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					setMinDrawDistance(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setMinDrawDistance(seekBar.getProgress());
			}
			
		});

		// Steps from the stored setting, not from the seek bar. On the Inspire, minus from 3 gives
		// 2, which setMinDrawDistance turns into 0.
		minDistMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMinDrawDistance((int) VisionPlusActivity.settings.gsMinDist - 1);
			}
		});
		
		minDistMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setMinDrawDistance((int) (VisionPlusActivity.settings.gsMinDist - 1));
						}
					});
			}
		}));

		// On the Inspire, plus from 0 gives 1, which setMinDrawDistance raises to 3.
		minDistPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMinDrawDistance((int) VisionPlusActivity.settings.gsMinDist + 1);
			}
		});

		minDistPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatListener() {
			@Override
			public void onRepeat() {
				if (isAdded())
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setMinDrawDistance((int) (VisionPlusActivity.settings.gsMinDist + 1));
						}
					});
			}
		}));

		turnTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				modified = true;
				// The value is stored as turnMode 1 when checked. setTurnType also updates the
				// stay-time state and the label.
				setTurnType(isChecked);
			}
		});

		gimbalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Spinner position is used directly as the gimbal mode: 0, 1 or 2.
				setGimbalMode(position);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		focusNumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "None" entry, so the waypoint stops facing a target and its
				// current heading is kept.
				if (position == 0) {
					marker.target = null;
					marker.targetLocked = true;
					return;
				}
				// Positions from 1 up map in order to the entries of getPoints(), the same order
				// refreshViews used to build this list.
				int i = 1;
				for (java.util.Map.Entry<com.google.android.gms.maps.model.i, VisionPlusActivity.MapTarget> entry : ((VisionPlusActivity) getActivity()).getPoints().entrySet()) {
					// There is no break, so the loop runs to the end; at most one entry matches a
					// given position.
					if (position == i) {
						marker.targetLocked = false;
						marker.target = entry.getValue();
						// Points the heading at the chosen target and refreshes the gimbal field.
						// In computed mode (1) that recomputes the pitch for the new target.
						marker.waypoint.heading = ((VisionPlusActivity) getActivity()).computeHeading(marker, marker.target);
						setGimbalMode(marker.gimbalMode);
						((VisionPlusActivity) getActivity()).redrawWaypoints(false);
					}
					i++;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gimbalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					int pitch = 0;
					try {
						pitch = Integer.parseInt(v.getText().toString());
					} catch (NumberFormatException e) { }
					
					// The pitch range is -90..0, or -90..30 when settings.aircraftType is 1. Text that
					// does not parse leaves pitch at 0, which is in range and is stored.
					int maxGimbalPitch = (VisionPlusActivity.settings.aircraftType == 1) ? 30 : 0;
					// Out of range: shows a message with the allowed maximum and puts back the
					// last accepted pitch.
					if (pitch < -90 || pitch > maxGimbalPitch) {
						((VisionPlusActivity) getActivity()).showMessage(
								getString((R.string.setting_invalid_gimbalpitch_value_fmt), maxGimbalPitch),
								Toast.LENGTH_SHORT, Color.WHITE);
						gimbalEdit.setText(String.valueOf(marker.gimbalPitch));
						return false;
					}
					
					marker.gimbalPitch = pitch;
					// Hides the soft keyboard. With no focused view, a null window token is
					// passed.
					InputMethodManager mgr = (getActivity() != null) ? (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
					if (mgr != null)
						mgr.hideSoftInputFromWindow((getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});

		// Applies the pitch on every keystroke that forms a number within range, so the value is
		// stored even without pressing Done.
		gimbalEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					int pitch = 0;
					try {
						pitch = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						// Returning on a parse failure matters here: setGimbalMode writes the
						// not-applicable text into this field, and storing 0 for it would
						// overwrite the pitch.
						return;
					}
					
					int maxGimbalPitch = (VisionPlusActivity.settings.aircraftType == 1) ? 30 : 0;
					if (pitch < -90 || pitch > maxGimbalPitch)
						return;
					
					marker.gimbalPitch = pitch;
				}
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At waypoint 1 this opens mission dialog 0 instead of calling selectMarker.
				// refreshViews enables Prev at index 1 only on the Inspire, so only that model
				// reaches this branch.
				if (waypointIndex == 1)
					((VisionPlusActivity) getActivity()).showMissionDialog(0);
				else
					((VisionPlusActivity) getActivity()).selectMarker(-1);
			}			
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((VisionPlusActivity) getActivity()).selectMarker(1);
			}			
		});

		batchOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// confirmed is set before dismiss() so the DismissListener can see that the batch
				// values were accepted.
				confirmed = true;
				dismiss();
			}
		});

		repeatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					int repeat = 0;
					try {
						repeat = Integer.parseInt(v.getText().toString());
					} catch (NumberFormatException e) { }
					
					// Valid repeat counts are 1 to 15. Text that does not parse stays 0 and is
					// rejected, and the field gets back the stored count.
					if (repeat < 1 || repeat > 15) {
						((VisionPlusActivity) getActivity()).showMessageResource(
								R.string.setting_invalid_value, Toast.LENGTH_SHORT, Color.WHITE);
						repeatEdit.setText(String.valueOf(marker.waypoint.action.actionRepeat));
						return false;
					}

					marker.waypoint.action.actionRepeat = repeat;
					InputMethodManager mgr = (getActivity() != null) ?
							(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
					if (mgr != null)
						mgr.hideSoftInputFromWindow(
								(getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});

		repeatEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Text that does not parse falls through as 0, which the range check then rejects.
				if (s != null) {
					int repeat = 0;
					try {
						repeat = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) { }
					
					if (repeat < 1 || repeat > 15)
						return;

					marker.waypoint.action.actionRepeat = repeat;
				}
			}
		});

		latitudeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					double val = 0.0;
					try {
						val = Double.parseDouble(v.getText().toString());
					} catch (NumberFormatException e) {	}						
					// Text that does not parse is checked as 0.0.
					if (!Tools.isValidLatitude(val)) {
						((VisionPlusActivity) getActivity()).showMessageResource(
								R.string.setting_invalid_value, Toast.LENGTH_SHORT, Color.WHITE);
						// Rewrites both coordinate fields from the marker, discarding the rejected
						// text.
						updateLatLonText();
						return false;
					}

					marker.waypoint.latitude = val;
					InputMethodManager mgr = (getActivity() != null) ?
							(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
						if (mgr != null)
							mgr.hideSoftInputFromWindow(
									(getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						// Moves the waypoint on the map to the new coordinates, but only while the
						// fragment is attached.
						if (isAdded())
							((VisionPlusActivity) getActivity()).moveWaypoint(waypointIndex, marker);
					return true;
				}
				return false;
			}
		});

		// Moves the waypoint on every keystroke that forms a valid latitude. Text set by
		// updateLatLonText also reaches this watcher.
		latitudeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				double lat = 0.0;
				if (s != null) {
					try {
						lat = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) { }
					if (!Tools.isValidLatitude(lat))
						return;

					marker.waypoint.latitude = lat;
					if (isAdded())
						((VisionPlusActivity) getActivity()).moveWaypoint(waypointIndex, marker);
				}
			}
		});

		// Same handling as latitude, checked with Tools.isValidLongitude.
		longitudeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					double val = 0.0;
					try {
						val = Double.parseDouble(v.getText().toString());
					} catch (NumberFormatException e) {	}						
					if (!Tools.isValidLongitude(val)) {
						((VisionPlusActivity) getActivity()).showMessageResource(
								R.string.setting_invalid_value, Toast.LENGTH_SHORT, Color.WHITE);
						updateLatLonText();
						return false;
					}

					marker.waypoint.longitude = val;
					InputMethodManager mgr = (getActivity() != null) ?
							(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
						if (mgr != null)
							mgr.hideSoftInputFromWindow(
									(getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						if (isAdded())
							((VisionPlusActivity) getActivity()).moveWaypoint(waypointIndex, marker);
					return true;
				}
				return false;
			}
		});

		// Same live update as the latitude watcher.
		longitudeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				double lon = 0.0;
				if (s != null) {
					try {
						lon = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) { }
					if (!Tools.isValidLongitude(lon))
						return;

					marker.waypoint.longitude = lon;
					if (isAdded())
						((VisionPlusActivity) getActivity()).moveWaypoint(waypointIndex, marker);
				}
			}
		});
	}
	
	/**
	 * Mode 0 has no pitch control, mode 1 computes the pitch and shows it read-only, and mode 2
	 * lets the user type it. Setting the field's text also runs the gimbalEdit watcher.
	 */
	private void setGimbalMode(int mode) {
		marker.gimbalMode = mode;
		switch (mode) {
		case 0:
			gimbalEdit.setEnabled(false);
			gimbalEdit.setText(R.string.notapplicable);
			gimbalEdit.setTextColor(Color.GRAY);
			break;
		case 1:
			gimbalEdit.setEnabled(false);
			// In batch mode there is no single position to aim from, so the computed pitch is
			// shown as not applicable.
			if (this.mode != 1) {
				((VisionPlusActivity) getActivity()).computeGimbalPitch(marker);
				gimbalEdit.setText(String.valueOf(marker.gimbalPitch));
				gimbalEdit.setTextColor(Color.WHITE);
			} else {
				gimbalEdit.setText(R.string.notapplicable);
				gimbalEdit.setTextColor(Color.GRAY);
			}
			break;
		case 2:
			gimbalEdit.setEnabled(true);
			gimbalEdit.setText(String.valueOf(marker.gimbalPitch));
			gimbalEdit.setTextColor(Color.WHITE);
			break;
		}
	}
	
	/**
	 * Asks before overwriting a non-empty action list. An empty list is replaced without asking,
	 * and only OK runs resetActions.
	 */
	private void confirmReset() {
		if (marker.waypoint.action.actionList.size() > 0) {
			DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						resetActions();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(R.string.panorama_overwrite)
				.setMessage(R.string.preset_overwrite_msg)
				.setPositiveButton(R.string.btn_dlg_ok, listener)
				.setNegativeButton(R.string.btn_dlg_cancel, listener);
			AlertDialog dialog = builder.create();
			Tools.showImmersiveDialog(dialog, getActivity().getWindow());
			
			((TextView) dialog.findViewById(android.R.id.message)).
				setMovementMethod(LinkMovementMethod.getInstance());
		} else
			resetActions();
	}
	
	/**
	 * Adds one row for an action already in marker.waypoint's list, at spinner position action
	 * with parameter param. The row's listeners find its list index when they run, not when the
	 * row is created.
	 */
	private void addActionRow(int action, final int param) {
		// With actionsSubLayout as the root, the inflated row is attached and the container itself
		// is returned. So "layout" is actionsSubLayout, and the new row is its last
		// child.
		LinearLayout layout = (LinearLayout) View.inflate(getActivity().getApplicationContext(), R.layout.marker_action, actionsSubLayout);
		// The new row is the last child of the container.
		RelativeLayout actionLayout = (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
		Spinner spinner = (Spinner) actionLayout.findViewById(R.id.marker_action_sp);
		ArrayAdapter<CharSequence> actionAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.wp_actions,
				R.layout.custom_spinner_item);
		actionAdapter.setDropDownViewResource(R.layout.my_simple_spinner_dropdown_item);
		spinner.setAdapter(actionAdapter);
		// The spinner listener is attached further down. When it fires for this selection, it
		// rewrites the action with the same type and param.
		spinner.setSelection(action, false);

		// Each row gets a unique tag, so handlers can find their own row after rows above it have
		// been deleted.
		actionRowCount += 1;
		final int rowTag = actionRowCount;
		
		actionLayout.setTag(rowTag);
		
		ImageView deleteImage = (ImageView) actionLayout.findViewById(R.id.marker_action_delete);
		deleteImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Looks up the row's current position when clicked. With tags 1, 2, 3 at children
				// 2, 3, 4, deleting tag 1 moves tag 3 to child 3, which is action index 1.
				RelativeLayout rl = (RelativeLayout) layout.findViewWithTag(rowTag);
				int index = layout.indexOfChild(rl);
				// The index is read before removeView. Removing the view first would make
				// indexOfChild return -1.
				marker.waypoint.removeActionAtIndex(index - 2);
				layout.removeView(rl);
				updateActionsText();
				((VisionPlusActivity) getActivity()).updateRouteStats();
			}
			
		});
		
		final TextView unitText = (TextView) actionLayout.findViewById(R.id.marker_action_unit_tv);
		setUnitText(action, unitText);

		final EditText valueEdit = (EditText) actionLayout.findViewById(R.id.marker_action_et);
		int paramToShow = param;
		// Positions 1 to 3 take no value, so the field shows not applicable and cannot be focused.
		if (action == 1 || action == 2 || action == 3) {
			valueEdit.setText(R.string.notapplicable);
			valueEdit.setFocusable(false);
		} else {
			// Negative yaw is shown in the 0 to 360 range: -128 shows as 232.
			if (action == 4 && paramToShow < 0)
				paramToShow += 360;

			// Position 0 holds thousandths and is shown with one decimal: 2500 shows as 2.5.
			if (action == 0)
				valueEdit.setText(String.format(Locale.US, "%.1f", ((float) paramToShow) / 1000));
			else
				valueEdit.setText(String.valueOf(paramToShow));
			valueEdit.setFocusableInTouchMode(true);
		}

		valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					float val = 0;
					try {
						val = Float.parseFloat(v.getText().toString());
					} catch (NumberFormatException e) { }

					// Resolves the row's current list index the same way as the delete handler.
					RelativeLayout rl = (RelativeLayout) layout.findViewWithTag(rowTag);
					int index = layout.indexOfChild(rl);
					
					GroundStationOnWayPointAction actionType = marker.waypoint.getActionAtIndex(index - 2);
					// Type value 0 converts seconds back to thousandths: 2.5 becomes 2500. Other
					// types are truncated to an integer, so 232 is stored as 232.
					int intVal = (actionType.value() == 0) ? (int) (val * 1000) : (int) val;
					marker.waypoint.adjustActionAtIndex(index - 2, actionType, intVal);
					InputMethodManager mgr = (getActivity() != null) ?
						(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
					if (mgr != null)
						mgr.hideSoftInputFromWindow(
								(getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					((VisionPlusActivity) getActivity()).updateRouteStats();
					return true;
				}
				return false;
			}
		});

		valueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					float val = 0;
					try {
						val = Float.parseFloat(s.toString());
					} catch (NumberFormatException e) {
						// Text that does not parse, such as the not-applicable label, leaves the
						// stored parameter unchanged.
						return;
					}

					RelativeLayout rl = (RelativeLayout) layout.findViewWithTag(rowTag);
					int index = layout.indexOfChild(rl);
					
					GroundStationOnWayPointAction actionType = marker.waypoint.getActionAtIndex(index - 2);
					int intVal = (actionType.value() == 0) ? (int) (val * 1000) : (int) val;
					marker.waypoint.adjustActionAtIndex(index - 2, actionType, intVal);
					((VisionPlusActivity) getActivity()).updateRouteStats();
				}
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				RelativeLayout rl = (RelativeLayout) layout.findViewWithTag(rowTag);
				int index = layout.indexOfChild(rl);
				
				// Changing the type stores the parameter captured when the row was created, not
				// any value typed since.
				marker.waypoint.adjustActionAtIndex(index - 2, GroundStationOnWayPointAction.find(position), param);
				setUnitText(position, unitText);
				((VisionPlusActivity) getActivity()).updateRouteStats();

				// Refreshes the value field for the new type, with the same rules addActionRow
				// uses when it builds the row.
				int paramToShow = param;
				if (position == 1 || position == 2 || position == 3) {
					valueEdit.setText(R.string.notapplicable);
					valueEdit.setFocusable(false);
				} else {
					if (position == 4 && paramToShow < 0)
						paramToShow += 360;

					if (position == 0)
						valueEdit.setText(String.format(Locale.US, "%.1f", ((float) paramToShow) / 1000));
					else
						valueEdit.setText(String.valueOf(paramToShow));
					valueEdit.setFocusableInTouchMode(true);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Position 0 shows a seconds unit and positions 4 and 5 a degrees unit; every other position
	 * gets an empty label.
	 */
	private void setUnitText(int action, TextView text) {
		int textRes = 0;
		switch (action) {
		case 0:
			textRes = R.string.seconds_short;
			break;
		case 4:
			textRes = R.string.degrees_short;
			break;
		case 5:
			textRes = R.string.degrees_short;
			break;
		}
		
		if (textRes != 0)
			text.setText(textRes);
		else
			text.setText("");
	}
	
	/**
	 * On models other than the Inspire, a banked turn disables and greys out the stay time. On the
	 * Inspire the same turnMode is shown as the turn direction, with 1 meaning anticlockwise. It
	 * shows as "managed" when gsDefRotaDir is 0 and as "not applicable" on the last waypoint.
	 */
	private void setTurnType(boolean banked) {
		// turnMode 1 is the checked state: banked on most models, anticlockwise on the Inspire.
		marker.waypoint.turnMode = (banked) ? 1 : 0;
		
		if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
			staytimeSeek.setEnabled(!banked);
			staytimeSeek.setAlpha((banked) ? 0.5f : 1.0f);
			staytimeText.setTextColor((banked) ? Color.GRAY : getResources().getColor(R.color.white_dark));
			turnTypeText.setText(R.string.banked_turn);
		} else {
			if (VisionPlusActivity.settings.gsDefRotaDir == 0)
				turnTypeText.setText(getString(R.string.gs_wp_turndir_fmt, getString(R.string.gs_defrota_managed)));
			else {
				// The last waypoint shows not applicable, except in batch mode, where index -1
				// never equals the count.
				if (mode != 1 && waypointIndex == waypointCount)
					turnTypeText.setText(getString(R.string.gs_wp_turndir_fmt, getString(R.string.notapplicable)));
				else
					turnTypeText.setText(getString(R.string.gs_wp_turndir_fmt,
						(banked) ? getString(R.string.anticlockwise) : getString(R.string.clockwise)));
			}
		}
	}

	/**
	 * Progress becomes altitude as p + round(gsMinAlt). Both branches give this. With gsMinAlt
	 * -20, progress 0 is -20 m and progress 50 is 30 m.
	 */
	private void setAltitudeProgress(int p) {
		setAltitude((VisionPlusActivity.settings.gsMinAlt < 0) ?
				p - Math.abs(Math.round(VisionPlusActivity.settings.gsMinAlt)) :
				Math.round(VisionPlusActivity.settings.gsMinAlt) + p);
		if (getActivity() != null)
			((VisionPlusActivity) getActivity()).updateRouteStats();
	}

	/**
	 * Inverse of setAltitudeProgress: with gsMinAlt -20, an altitude of 30 gives progress 50.
	 */
	private float altitudeToProgress(float alt) {
		return (VisionPlusActivity.settings.gsMinAlt < 0) ?
				Math.abs(Math.round(VisionPlusActivity.settings.gsMinAlt)) + alt :
				alt - Math.round(VisionPlusActivity.settings.gsMinAlt);
	}

	private void setAltitude(float altitude) {
		// Clamps to the rounded range [gsMinAlt, gsMaxAlt] before storing. With a range of -20 to
		// 500, 600 becomes 500, shown at progress 520.
		altitude = Math.min(Math.max(altitude, Math.round(VisionPlusActivity.settings.gsMinAlt)), Math.round(VisionPlusActivity.settings.gsMaxAlt));

		marker.waypoint.altitude = altitude;
		altitudeSeek.setProgress((int) altitudeToProgress(marker.waypoint.altitude));
		altitudeText.setText(getString(R.string.altitude_fmt,
				Tools.formatDistanceMetersWhole(marker.waypoint.altitude)));
	}
	
	/**
	 * Damping applies only to Inspire waypoints strictly between the first and the last, outside
	 * batch mode. With 5 waypoints that means indexes 2 to 4.
	 */
	public boolean canEditDamping() {
		return waypointIndex > 1 && waypointIndex < waypointCount && mode != 1 && VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE;
	}
	
	/**
	 * Uses seven decimals and Locale.US so the text has a dot separator, which Double.parseDouble
	 * in the coordinate listeners reads back.
	 */
	public void updateLatLonText() {
		if (isAdded() && mode != 1) {
			latitudeEdit.setText(String.format(Locale.US, "%.7f", marker.waypoint.latitude));
			longitudeEdit.setText(String.format(Locale.US, "%.7f", marker.waypoint.longitude));
		}
	}
	
	public void updateDampingMax() {
		if (isAdded() && canEditDamping()) {
			// The segment limit comes from the activity for this waypoint's index.
			dampingMax = ((VisionPlusActivity) getActivity()).getSegmentLimit(waypointIndex);
			
			// setMax comes before the value is clamped again with modifiedByUser false, so a
			// smaller limit shrinks the stored distance without setting modified.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dampingSeek.setMax(dampingMax);
					setDampingDistance(marker.waypoint.dampingDistance, false);
				}				
			});
		}
	}

	private void setDampingDistance(float dampingDist, boolean modifiedByUser) {
		// Clamps to [0.2, dampingMax]. The seek bar gets the truncated integer, so 0.2 shows at
		// progress 0.
		dampingDist = Math.min(dampingMax, (float) Math.max(dampingDist, 0.2));
		
		// On waypoints that cannot take damping, the value is not stored; the bar is disabled and
		// the label shows not applicable.
		if (canEditDamping()) {
			if (modifiedByUser)
				modified = true;
			marker.waypoint.dampingDistance = dampingDist;
			dampingSeek.setProgress((int) (marker.waypoint.dampingDistance));
		}

		dampingSeek.setEnabled(canEditDamping());
		
		dampingText.setText(getString(R.string.dampingdist_fmt,
				(!canEditDamping()) ?
				getString(R.string.notapplicable) :
				Tools.formatDistanceMetersWhole(marker.waypoint.dampingDistance)));

		// Asks the activity to redraw the curve around this waypoint after each stored change.
		if (canEditDamping() && isAdded()) {
			((VisionPlusActivity) getActivity()).maybeDrawCurve(waypointIndex);
		}
	}
	
	private void setSpeed(float speed) {
		// Speed is clamped to [1, VisionPlusActivity.maxWaypointSpeed], which is also the seek bar
		// maximum set in refreshViews.
		speed = Math.min(VisionPlusActivity.maxWaypointSpeed, Math.max(speed, 1.0f));

		marker.waypoint.speed = speed;
		// The seek bar gets the truncated speed, so 7.6 shows at progress 7 while 7.6 is stored.
		speedSeek.setProgress((int) (marker.waypoint.speed));
		speedText.setText(getString(R.string.speed_fmt,
				Tools.formatSpeedKmhWhole(marker.waypoint.speed)));
		
		((VisionPlusActivity) getActivity()).updateRouteStats();
	}
	
	private void setStayTime(int seconds) {
		// Stay time is limited to 0 to 60 seconds, the same as the seek bar maximum set in
		// refreshViews.
		seconds = Math.min(60, Math.max(0, seconds));
		
		marker.waypoint.stayTime = (short) seconds;
		staytimeSeek.setProgress(marker.waypoint.stayTime);
		staytimeText.setText(getString(R.string.staytime_fmt, marker.waypoint.stayTime));
		
		((VisionPlusActivity) getActivity()).updateRouteStats();
	}
	
	/**
	 * Changes a shared setting that applies to the whole route, not just this marker.
	 */
	private void setMinDrawDistance(int dist) {
		dist = Math.min(500, Math.max(0, dist));
		
		if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
			// The Inspire skips the values 1 and 2
			if (dist == 2)
				dist = 0;
			else if (dist == 1)
				dist = 3;
		}
		
		// The seek bar is then updated from the stored setting, so it shows the value after the
		// Inspire remapping.
		VisionPlusActivity.settings.setGsMinDist(dist);
		minDrawDistSeek.setProgress((int) VisionPlusActivity.settings.gsMinDist);

		int pointCount = ((VisionPlusActivity) getActivity()).getWaypointCount();
		// A distance of 0 is labelled optimized. The label also shows the route's waypoint count
		// from the activity.
		minDrawDistText.setText(getString(R.string.mindist_fmt, (dist == 0) ? getString(R.string.optimized) : Tools.formatDistanceMetersWhole(dist), pointCount));
	}
	
	/**
	 * Turns a stored Inspire heading into the 0 to 360 scale: -90 becomes 270. Other models return
	 * the heading unchanged.
	 */
	public static float toDisplayHeading(int heading) {
		return (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE || heading >= 0) ? heading : heading + 360;
	}
	
	private void setHeading(int heading, boolean userInput) {
		// The Inspire stores headings above 180 as negatives, except 360: 270 becomes -90. Other
		// models store what they are given.
		int newHeading = (heading > 180 && VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && heading != 360) ? heading - 360 : heading;
		// A user heading that differs from the stored one clears the focus target, because the
		// waypoint no longer faces it.
		if (userInput && marker.waypoint.heading != (short) newHeading)
			marker.target = null;
		
		marker.waypoint.heading = (short) newHeading;
		// The circle image rotates by the display heading, not by the stored value.
		headingCircle.setRotation(heading);
		
		// The four compass values get named labels; all others show the number.
		switch (heading) {
		case 0:
		case 360:
			headingText.setText(getString(R.string.heading_fmt_special, getString(R.string.north)));
			break;
		case 90:
			headingText.setText(getString(R.string.heading_fmt_special, getString(R.string.east)));
			break;
		case 180:
			headingText.setText(getString(R.string.heading_fmt_special, getString(R.string.south)));
			break;
		case 270:
			headingText.setText(getString(R.string.heading_fmt_special, getString(R.string.west)));
			break;
		default:
			headingText.setText(getString(R.string.heading_fmt, heading));
			break;
		}
		
		// Waypoint indexes here are 1-based, and setMarkerHeading takes a 0-based index. In batch
		// mode there is no single marker to move.
		if (isAdded() && mode != 1) {
			((VisionPlusActivity) getActivity()).setMarkerHeading(waypointIndex - 1, marker.waypoint.heading);
		}
	}
	
	public void refreshViews() {
		// Restarts the tag counter, since the action rows are rebuilt further down.
		actionRowCount = 0;
		// Batch mode shows the minimum-distance control and OK button and hides navigation,
		// delete, insert, coordinates and focus target. The model check below can hide more.
		if (mode == 1) {
			minDrawDistLayout.setVisibility(View.VISIBLE);
			titleText.setText(getString(R.string.waypoint_infowindow_title_batch_fmt));
			batchOkButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			deleteImage.setVisibility(View.GONE);
			insertImage.setVisibility(View.GONE);
			latitudeLayout.setVisibility(View.GONE);
			longitudeLayout.setVisibility(View.GONE);
			focusNumLayout.setVisibility(View.GONE);
		} else {
			minDrawDistLayout.setVisibility(View.GONE);
			titleText.setText(String.format(getString(R.string.waypoint_infowindow_title_fmt), waypointIndex));
			batchOkButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			deleteImage.setVisibility(View.VISIBLE);
			insertImage.setVisibility(View.VISIBLE);
			latitudeLayout.setVisibility((VisionPlusActivity.settings.showGps) ? View.VISIBLE : View.GONE);
			longitudeLayout.setVisibility((VisionPlusActivity.settings.showGps) ? View.VISIBLE : View.GONE);
			focusNumLayout.setVisibility(View.VISIBLE);
		}

		// Seek range is |gsMinAlt| (or -gsMinAlt) plus gsMaxAlt clamped to 50 to 2000. With -20
		// and 500 that is 20 + 500 = 520, matching altitudeToProgress(500).
		int max = Math.round((VisionPlusActivity.settings.gsMinAlt < 0) ?
				Math.abs(VisionPlusActivity.settings.gsMinAlt) :
				-VisionPlusActivity.settings.gsMinAlt);
		max = max + Math.max(50, Math.min(2000, Math.round(VisionPlusActivity.settings.gsMaxAlt)));
		altitudeSeek.setMax(max);
		// setAltitude runs after setMax because SeekBar caps progress at its current maximum.
		setAltitude(marker.waypoint.altitude);
		
		updateLatLonText();
		
		// Maximum first, for the same reason.
		speedSeek.setMax(VisionPlusActivity.maxWaypointSpeed);
		setSpeed(marker.waypoint.speed);

		// updateDampingMax sets the bar's maximum and the value on damping waypoints. The
		// following call also sets the label and enabled state when damping is not editable.
		updateDampingMax();
		setDampingDistance(marker.waypoint.dampingDistance, false);
		
		staytimeSeek.setMax(60);
		setStayTime(marker.waypoint.stayTime);
		
		setHeading((int) toDisplayHeading(marker.waypoint.heading), false);
		// setMax comes before setProgress because of the same cap. setHeading above sets the
		// circle and label but not this bar.
		headingSeek.setMax(360);
		headingSeek.setProgress((int) toDisplayHeading(marker.waypoint.heading));
		minDrawDistSeek.setMax(500);
		setMinDrawDistance((int) VisionPlusActivity.settings.gsMinDist);

		setTurnType(marker.waypoint.turnMode == 1);
		// The switch is set silently after setTurnType has applied the same value.
		turnTypeSwitch.setCheckedSilently(marker.waypoint.turnMode == 1);

		nextButton.setEnabled((waypointIndex != waypointCount));
		// The Inspire keeps Prev enabled at waypoint 1, where it opens the mission dialog instead.
		prevButton.setEnabled((VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) || (waypointIndex != 1));
		
		if (waypointIndex == waypointCount)
			insertImage.setVisibility(View.GONE);

		updateActionsText();
		
		repeatEdit.setText(String.valueOf(marker.waypoint.action.actionRepeat));
		
		// A new gimbal adapter is built on each refresh. The selection is set without animation,
		// and then setGimbalMode updates the pitch field.
		ArrayAdapter<CharSequence> gimbalAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.gs_gimbalctrl_array,
				R.layout.custom_spinner_item);
		gimbalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gimbalSpinner.setAdapter(gimbalAdapter);

		gimbalSpinner.setSelection(marker.gimbalMode, false);
		setGimbalMode(marker.gimbalMode);

		// Builds the focus list as "None" followed by 1..n in map order, preselecting the entry
		// equal to marker.target. With no points, the focus row is hidden.
		LinkedHashMap<com.google.android.gms.maps.model.i, VisionPlusActivity.MapTarget> points = ((VisionPlusActivity) getActivity()).getPoints();
		if (points != null && points.size() != 0) {
			ArrayList<String> array = new ArrayList<>();
			array.add(getString(R.string.none));
			int selectedIndex = 0;
			int i = 1;
			for (java.util.Map.Entry<com.google.android.gms.maps.model.i, VisionPlusActivity.MapTarget> entry : points.entrySet()) {
				VisionPlusActivity.MapTarget target = entry.getValue();
				if (marker.target != null && marker.target.equals(target))
					selectedIndex = i;
				array.add(String.valueOf(i));
				i++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner_item, array);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			focusNumSpinner.setAdapter(adapter);
			focusNumSpinner.setSelection(selectedIndex, false);
		} else
			focusNumLayout.setVisibility(View.GONE);

		// Non-Inspire models edit speed and stay time. The Inspire edits heading, damping, gimbal
		// and actions instead.
		if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
			headingLayout.setVisibility(View.GONE);
			actionsLayout.setVisibility(View.GONE);
			speedLayout.setVisibility(View.VISIBLE);
			staytimeLayout.setVisibility(View.VISIBLE);
			dampingLayout.setVisibility(View.GONE);
			gimbalCtrlLayout.setVisibility(View.GONE);
			focusNumLayout.setVisibility(View.GONE);
		} else {
			staytimeLayout.setVisibility(View.GONE);
			actionsLayout.setVisibility(View.VISIBLE);
			speedLayout.setVisibility(View.GONE);
			headingLayout.setVisibility(View.VISIBLE);
			dampingLayout.setVisibility(View.VISIBLE);
			gimbalCtrlLayout.setVisibility(View.VISIBLE);
			
			// Removes the old action rows, keeping the two fixed children, and adds one row per
			// stored action. Each row takes the parameter at the same index in paramList.
			actionsSubLayout.removeViews(2, actionsSubLayout.getChildCount() - 2);
			actionsSubLayout.forceLayout();
			int index = 0;
			if (marker.waypoint.action.actionNum > 0) {
				for (GroundStationOnWayPointAction act : marker.waypoint.action.actionList) {
					addActionRow(act.value(), marker.waypoint.action.paramList.get(index));
					index++;
				}
			}
		}
	}
	
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	
	@Override
	public void dismiss() {
		if (dismissListener != null)
			dismissListener.onDismiss(this);
		// dismissAllowingStateLoss does not throw when the activity has already saved its state.
		super.dismissAllowingStateLoss();
		// popBackStack throws IllegalStateException once the fragment manager's state is saved,
		// and that case is ignored here.
		try {
			getFragmentManager().popBackStack();
		} catch (IllegalStateException e) { }
	}

	/**
	 * Called from dismiss() with this dialog, so the receiver can read confirmed, deleted,
	 * inserted, modified and marker.
	 */
	public interface DismissListener {
		void onDismiss(DialogFragment dialogFragment);
	}

}
