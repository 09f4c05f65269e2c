/*
 * Shows a follow-me settings dialog whose controls write straight into the shared static
 * VisionPlusActivity.settings and read live state from the hosting VisionPlusActivity.
 * onCreateView inflates and binds the views, then onStart fills each control from the settings
 * through refreshControls before setupListeners attaches handlers. Every value setter clamps its
 * input, stores it, and updates its own seek bar and label, so buttons, bars and refreshControls
 * share one path. State changes reach the view through messages to UiHandler via
 * notifyStateChanged, and relay changes arrive through updateConnectionStatus. Both of these run
 * on the handler's looper.
 */
package com.alnetra.visionplus2;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetra.visionplus2.manager.AltitudeManager;
import com.alnetra.visionplus2.touch.RepeatingTouchListener;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the close image and the dialog layout; onClick dismisses only
 * for the close image. onTouch never consumes an event.
 */
public class FollowDialog extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Called from dismiss() before the fragment is removed, with this dialog as the argument.
     */
    public interface DismissListener {
        void onDismissed(DialogFragment dialog);
    }

    private ImageView closeImage;
    private SeekBar distanceSeekBar;
    private SeekBar altitudeSeekBar;
    private SeekBar subjectHeightSeekBar;
    private SeekBar sensitivitySeekBar;
    private Switch autoGimbalSwitch;

    public Switch headingModeV2Switch;

    private Spinner headingModeSpinner;

    private Spinner altitudeRefSpinner;

    private Switch rcSticksSwitch;
    private Switch horizontalMovementsSwitch;

    private TextView latencyText;

    private TextView headingModeV2Text;
    private TextView autoGimbalText;
    private TextView rcSticksText;
    private TextView horizontalMovementsText;
    private TextView distanceText;
    private TextView altitudeText;
    private TextView subjectHeightText;
    private TextView sensitivityText;

    private TextView headingText;
    private LinearLayout headingLayout;
    private ImageView headingCircleImage;
    private ImageView headingCircleOverlayImage;
    private TextView setFromAircraftText;
    private ScrollView scrollView;
    private LinearLayout dialogLayout;
    private RelativeLayout sensitivityLayout;
    private LinearLayout headingModeLayout;
    private LinearLayout altitudeRefLayout;
    private RelativeLayout headingModeV2Layout;
    private RelativeLayout rcSticksLayout;
    private ImageView connectImage;
    private TextView connectText;

    private ImageView distanceMinusImage;
    private ImageView distancePlusImage;
    private ImageView altitudeMinusImage;
    private ImageView altitudePlusImage;
    private ImageView subjectMinusImage;
    private ImageView subjectPlusImage;
    private ImageView focusOffsetMinusImage;
    private ImageView focusOffsetPlusImage;
    private SeekBar focusOffsetSeekBar;
    private TextView focusOffsetText;
    private LinearLayout focusOffsetLayout;

    private Button playPauseButton;

    /**
     * Both labels are loaded in refreshControls; UiHandler appends one to three dots to them while
     * the button is disabled.
     */
    private String gpsWaitingText;
    private String initializingText;
    /**
     * Dot counters for the WAITING and INITIALIZING labels; UiHandler keeps each within 1..3.
     */
    private int waitingDots = 1;
    private int initializingDots = 1;

    /**
     * Set to true at the end of onStart, once listeners are attached; nothing in this class sets
     * it back to false.
     */
    private boolean started = false;
    /**
     * Set by dismiss() before the listener call and the removal, so it is already true when
     * onDismissed runs.
     */
    private boolean dismissed = false;

    /**
     * The altitude manager is only read in updateForState. When it is null, availability is not checked.
     */
    public void setAltitudeManager(AltitudeManager altitudeManager) {
        this.altitudeManager = altitudeManager;
    }

    private AltitudeManager altitudeManager;

    public boolean isStarted() {
        return started;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Built in the constructor; updateConnectionStatus and notifyStateChanged route their view
     * updates through it.
     */
    private Handler handler;

    public FollowDialog() {
        started = false;
        dismissed = false;
        // A Handler built with no Looper argument binds to the Looper of the thread that runs this
        // constructor.
        handler = new UiHandler(this);
    }

    /**
     * Called from refreshControls with the current static state and from UiHandler with the state
     * carried in the message. Example: RUNNING disables the spinner whatever the altitude manager
     * reports.
     */
    private void updateForState(VisionPlusActivity.InitState state) {
        // Enabled when not RUNNING (null counts as not running) and the altitude manager is absent or
        // available.
        boolean enabled = ((state == null) || (state != VisionPlusActivity.InitState.RUNNING))
                && (altitudeManager == null || altitudeManager.isAvailable());
        // getSelectedView returns null when the spinner has no adapter or no selection, so the
        // shown item is only changed when one exists.
        View view = altitudeRefSpinner.getSelectedView();
        if (view != null) {
            view.setEnabled(enabled);
        }
        altitudeRefSpinner.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.follow_dlg, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Only looks up views. Listeners are attached later in onStart, so lookups must finish before
     * any setter touches a widget.
     */
    private void bindViews(View v) {
        // Follow Me dialog
        dialogLayout = (LinearLayout) v.findViewById(R.id.dlg_follow_ly);

        sensitivityLayout = (RelativeLayout) v.findViewById(R.id.follow_sensitivity_ly);
        headingModeLayout = (LinearLayout) v.findViewById(R.id.follow_headingmode_ly);
        headingModeV2Layout = (RelativeLayout) v.findViewById(R.id.follow_headingmodev2_ly);

        headingModeV2Text = (TextView) v.findViewById(R.id.follow_headingmodev2_tv);
        autoGimbalText = (TextView) v.findViewById(R.id.follow_autogimbal_tv);

        headingModeV2Switch = (Switch) v.findViewById(R.id.follow_headingmodev2_sw);

        playPauseButton = (Button) v.findViewById(R.id.follow_playpause_btn);

        connectImage = (ImageView) v.findViewById(R.id.dlg_follow_titlebar_connect_img);
        connectText = (TextView) v.findViewById(R.id.dlg_follow_titlebar_connect_tv);

        latencyText = (TextView) v.findViewById(R.id.dlg_follow_titlebar_latency_tv);

        distanceSeekBar = (SeekBar) v.findViewById(R.id.follow_dist_sb);
        altitudeSeekBar = (SeekBar) v.findViewById(R.id.follow_altitude_sb);
        sensitivitySeekBar = (SeekBar) v.findViewById(R.id.follow_sensitivity_sb);
        subjectHeightSeekBar = (SeekBar) v.findViewById(R.id.follow_subjheight_sb);
        autoGimbalSwitch = (Switch) v.findViewById(R.id.follow_autogimbal_sw);
        headingModeSpinner = (Spinner) v.findViewById(R.id.follow_headingmode_sp);

        distanceText = (TextView) v.findViewById(R.id.follow_dist_tv);
        altitudeText = (TextView) v.findViewById(R.id.follow_altitude_tv);
        sensitivityText = (TextView) v.findViewById(R.id.follow_sensitivity_tv);
        subjectHeightText = (TextView) v.findViewById(R.id.follow_subjheight_tv);

        headingLayout = (LinearLayout) v.findViewById(R.id.follow_heading_ly);
        headingCircleImage = (ImageView) v.findViewById(R.id.follow_heading_circle);
        headingCircleOverlayImage = (ImageView) v.findViewById(R.id.follow_heading_circle_overlay);
        headingText = (TextView) v.findViewById(R.id.follow_heading_tv);
        setFromAircraftText = (TextView) v.findViewById(R.id.follow_setfromaircraft_tv);
        scrollView = (ScrollView) v.findViewById(R.id.follow_scrollview);

        closeImage = (ImageView) v.findViewById(R.id.dlg_follow_titlebar_close_img);

        altitudeMinusImage = (ImageView) v.findViewById(R.id.follow_alt_minus);
        altitudePlusImage = (ImageView) v.findViewById(R.id.follow_alt_plus);
        distanceMinusImage = (ImageView) v.findViewById(R.id.follow_dist_minus);
        distancePlusImage = (ImageView) v.findViewById(R.id.follow_dist_plus);
        subjectMinusImage = (ImageView) v.findViewById(R.id.follow_subj_minus);
        subjectPlusImage = (ImageView) v.findViewById(R.id.follow_subj_plus);

        focusOffsetLayout = (LinearLayout) v.findViewById(R.id.follow_focusoffset_ly);
        focusOffsetMinusImage = (ImageView) v.findViewById(R.id.follow_focusoffset_minus);
        focusOffsetPlusImage = (ImageView) v.findViewById(R.id.follow_focusoffset_plus);
        focusOffsetSeekBar = (SeekBar) v.findViewById(R.id.follow_focusoffset_sb);
        focusOffsetText = (TextView) v.findViewById(R.id.follow_focusoffset_tv);

        altitudeRefLayout = (LinearLayout) v.findViewById(R.id.follow_altref_ly);
        altitudeRefSpinner = (Spinner) v.findViewById(R.id.follow_altref_sp);

        rcSticksLayout = (RelativeLayout) v.findViewById(R.id.follow_rcsticks_ly);
        rcSticksSwitch = (Switch) v.findViewById(R.id.follow_rcsticks_sw);
        rcSticksText = (TextView) v.findViewById(R.id.follow_rcsticks_tv);
        horizontalMovementsSwitch = (Switch) v.findViewById(R.id.follow_hmovements_sw);
        horizontalMovementsText = (TextView) v.findViewById(R.id.follow_hmovements_tv);
    }


    /**
     * refreshControls runs before setupListeners, so on the first start setChecked and
     * setSelection fire no listeners; the setters are called directly instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshControls();
        setupListeners();

        started = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.dlg_follow_titlebar_close_img:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Thresholds: 0 or above 700 ms shows red, 301..700 yellow, 1..300 white; e.g. 450 shows
     * yellow. Views are changed directly here, not through the handler, so callers must be on the
     * UI thread.
     */
    public void showLatency(int millis) {
        // -1 means no reading. The label is also hidden while relayState is 0.
        if (millis != -1 && ((VisionPlusActivity)getActivity()).relayState != 0) {
            if (latencyText.getVisibility() != View.VISIBLE) {
                latencyText.setVisibility(View.VISIBLE);
            }
            latencyText.setText(getString(R.string.latency_format, millis));
            // A reading of exactly 0 is shown in red, the same as a slow link.
            if (millis == 0 || millis > 700) {
                latencyText.setTextColor(Color.RED);
            } else if (millis > 300) {
                latencyText.setTextColor(Color.YELLOW);
            } else {
                latencyText.setTextColor(Color.WHITE);
            }
        } else {
            if (latencyText.getVisibility() != View.GONE) {
                latencyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted rather than run inline so any caller thread can use it. isAdded() is checked when the
     * runnable runs, because the fragment may have detached after posting and getActivity() would
     * then be null.
     */
    public void updateConnectionStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // Only states 0..3 change the views; any other value leaves them as they are.
                    // State 3 keeps whatever animation state 1 started, and state 0 also hides the
                    // latency label.
                    switch (((VisionPlusActivity) getActivity()).relayState) {
                        case 0://unpaired
                            connectImage.clearAnimation();
                            connectText.setVisibility(View.GONE);
                            latencyText.setVisibility(View.GONE);
                            break;
                        case 1://connecting
                            connectImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                            connectText.setText(R.string.connecting_ellipsis);
                            connectText.setVisibility(View.VISIBLE);
                            break;
                        case 2://paired
                            connectImage.clearAnimation();
                            connectText.setText(R.string.paired);
                            connectText.setVisibility(View.VISIBLE);
                            break;
                        case 3://authorizing
                            connectText.setText(R.string.auth_ellipsis);
                            connectText.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Called from onStart after refreshControls. Each plus or minus image gets a click listener
     * for single steps and a RepeatingTouchListener for steps repeated while held.
     */
    private void setupListeners() {
        dialogLayout.setOnClickListener(this);

        closeImage.setOnClickListener(this);

        // In state 0, tracking starts only when getGpsLatLng(-1) returns a fix; then
        // CountHolder(1) is posted on the default EventBus. In states 1..3, tracking stops and
        // CountHolder(0) is posted.
        connectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (((VisionPlusActivity) getActivity()).relayState) {
                    case 0://unpaired
                        if (((VisionPlusActivity) getActivity()).getGpsLatLng(-1) == null) {
                            ((VisionPlusActivity) getActivity()).showMessageResource(R.string.gps_not_ready, Toast.LENGTH_SHORT, 1);
                        } else {
                            ((VisionPlusActivity) getActivity()).startLocationTracking();
                            de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.CountHolder(1));
                        }
                        break;
                    case 1://connecting
                    case 2://paired
                    case 3://authorizing
                        ((VisionPlusActivity) getActivity()).stopLocationTracking();
                        de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.CountHolder(0));
                        break;
                }
            }
        });

        setFromAircraftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFromAircraft();
            }
        });


        // onDown returns true so the detector reports ACTION_DOWN as consumed. The overlay's touch
        // listener returns that result, which keeps the overlay receiving the MOVE and UP events
        // of the gesture.
        gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        };

        gestureDetector = new GestureDetector(getActivity(), gestureListener);


        // Circle size in pixels. updateHeading also reloads it when it is still 0, because it can
        // run from refreshControls before this line.
        headingCircleSize = (int)getResources().getDimension(R.dimen.marker_heading_circle_size);
        headingCircleOverlayImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){

                    case MotionEvent.ACTION_DOWN:
                        //dont allow scrolling container
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //allow scrolling again
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // ACTION_DOWN alone never changes the heading; only dragging or lifting the finger
                // sets it.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {

                    // Angle at the circle's center between its top point and the touch point
                    double x1 = headingCircleSize / 2;
                    double y1 = headingCircleSize / 2;
                    double x2 = event.getX();
                    double y2 = event.getY();
                    double x3 = headingCircleSize / 2;
                    double y3 = 0;

                    // Law of cosines on the triangle center, top point and touch point: a runs
                    // center to touch, b center to top (half the size), c top to touch. acos gives
                    // 0..180. Example: size 200, touch (200,100): a=100, b=100, c≈141.4, so the
                    // cosine is 0 and C=90.
                    double a = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
                    double b = Math.sqrt(Math.pow((x1 - x3), 2) + Math.pow((y1 - y3), 2));
                    double c = Math.sqrt(Math.pow((x3 - x2), 2) + Math.pow((y3 - y2), 2));
                    double C = Math.acos((a * a + b * b - c * c) / (2 * a * b)) * 180 / Math.PI;

                    // acos cannot tell left from right, so touches left of center are mirrored.
                    // The angle then runs clockwise from the top through 0..360; e.g. touch
                    // (0,100) gives 360-90=270.
                    if (event.getX() < headingCircleSize / 2) {
                        C = 360 - C;
                    }

                    // Course heading mode
                    if (VisionPlusActivity.settings.followHeadingModeV2 == 1f) {
                        // The cast applies to C+180 before the modulo, so the arithmetic is
                        // integer. Example: C=90 becomes 270, and C=270 becomes 450 % 360 = 90.
                        updateHeading((int)(C + 180) % 360);
                    } else {
                        updateHeading((int) C);
                    }
                }

                // The detector's result becomes this listener's return value, so DOWN is consumed
                // through onDown.
                return gestureDetector.onTouchEvent(event);
            }
        });


        // Each switch calls a setter that stores the value and rewrites the label. The same
        // setters run in refreshControls.
        headingModeV2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHeadingModeV2(isChecked);
            }
        });

        autoGimbalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoGimbalEnabled(isChecked);
            }
        });

        rcSticksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRcSticksEnabled(isChecked);
            }
        });

        horizontalMovementsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setHorizontalMovementsEnabled(isChecked);
            }
        });

        // While dragging, only the label changes, shown at 4 at the least. Settings are written
        // only when the drag ends, so the low-altitude check below can compare against the old
        // value.
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float altProgress = Math.max(4, progress);
                    altitudeText.setText(getString(R.string.altitude_fmt, Tools.formatDistanceMetersWhole(altProgress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Warns only while following is active, when the new value is lower than the
                // stored one and below 10. Example: stored 20, dragged to 6, gives a warning;
                // dragged to 12 it is applied at once.
                float altProgress = Math.max(4, seekBar.getProgress());
                boolean warn = ((VisionPlusActivity) getActivity()).followingActive
                               && VisionPlusActivity.settings.followAlt > altProgress && altProgress < 10;
                if (warn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                    builder.setTitle(R.string.follow_warning)
                            .setMessage(R.string.follow_warning_lowalt)
                            .setPositiveButton(R.string.btn_dlg_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK applies the bar's raw progress; setAltitude raises
                                    // anything under 4 to 4.
                                    setAltitude(seekBar.getProgress());
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.btn_dlg_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel moves the bar and label back to the stored altitude,
                                    // since onProgressChanged already showed the new value.
                                    seekBar.setProgress((int)VisionPlusActivity.settings.followAlt);
                                    altitudeText.setText(
                                            getString(R.string.altitude_fmt,
                                                Tools.formatDistanceMetersWhole(VisionPlusActivity.settings.followAlt)));
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    Tools.showImmersiveDialog(dialog, getActivity().getWindow());
                } else {
                    setAltitude(seekBar.getProgress());
                }
            }
        });
        altitudeMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus button for altitude
                setAltitude(altitudeSeekBar.getProgress() - 1);
            }
        });
        // onRepeat is sent to the UI thread with runOnUiThread and skipped once detached, when
        // getActivity() would be null. Stepping past a limit has no effect because setAltitude
        // clamps; e.g. 4 minus 1 stays 4.
        altitudeMinusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setAltitude(altitudeSeekBar.getProgress() - 1);
                        }
                    });
                }
            }
        }));
        altitudePlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus button for altitude
                setAltitude(altitudeSeekBar.getProgress() + 1);
            }
        });
        altitudePlusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setAltitude(altitudeSeekBar.getProgress() + 1);
                        }
                    });
                }
            }
        }));

        // Unlike altitude, distance is stored on every drag step and once more when the drag ends.
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setDistance(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setDistance(seekBar.getProgress());
            }
        });
        distanceMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus button for distance
                setDistance(distanceSeekBar.getProgress() - 1);
            }
        });
        distanceMinusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setDistance(distanceSeekBar.getProgress() - 1);
                        }
                    });
                }
            }
        }));
        distancePlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus button for distance
                setDistance(distanceSeekBar.getProgress() + 1);
            }
        });
        distancePlusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setDistance(distanceSeekBar.getProgress() + 1);
                        }
                    });
                }
            }
        }));

        // Focus offset follows the same pattern as distance; setFocusOffset clamps each step to
        // 0..359.
        focusOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setFocusOffset(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setFocusOffset(seekBar.getProgress());
            }
        });
        focusOffsetMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus button for focus offset
                setFocusOffset(focusOffsetSeekBar.getProgress() - 1);
            }
        });
        focusOffsetMinusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setFocusOffset(focusOffsetSeekBar.getProgress() - 1);
                        }
                    });
                }
            }
        }));
        focusOffsetPlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus button for focus offset
                setFocusOffset(focusOffsetSeekBar.getProgress() + 1);
            }
        });
        focusOffsetPlusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setFocusOffset(focusOffsetSeekBar.getProgress() + 1);
                        }
                    });
                }
            }
        }));

        // Progress counts half meters; setSubjectHeight turns it into meters.
        subjectHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setSubjectHeight(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSubjectHeight(seekBar.getProgress());
            }
        });
        subjectMinusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus button for subject height
                setSubjectHeight(subjectHeightSeekBar.getProgress() - 1);
            }
        });
        subjectMinusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setSubjectHeight(subjectHeightSeekBar.getProgress() - 1);
                        }
                    });
                }
            }
        }));
        subjectPlusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus button for subject height
                setSubjectHeight(subjectHeightSeekBar.getProgress() + 1);
            }
        });
        subjectPlusImage.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setSubjectHeight(subjectHeightSeekBar.getProgress() + 1);
                        }
                    });
                }
            }
        }));

        // Sensitivity has no plus or minus buttons; the bar's 0..50 range set in refreshControls
        // is its only limit.
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setSensitivity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSensitivity(seekBar.getProgress());
            }
        });

        // The spinner position is stored as the heading mode with no mapping.
        headingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setHeadingMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        altitudeRefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While follow mode is RUNNING a new pick is not stored; updateForState also
                // disables the spinner in that state.
                if (VisionPlusActivity.followMeState != VisionPlusActivity.InitState.RUNNING) {
                    VisionPlusActivity.settings.setFollowAltitudeRef(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the static followMeState at click time; UiHandler keeps the button
                // text in step with that state.
                if (VisionPlusActivity.followMeState == VisionPlusActivity.InitState.RUNNING) {
                    ((VisionPlusActivity) getActivity()).stopGroundStation();
                } else {
                    ((VisionPlusActivity) getActivity()).startFollowMe();
                }
            }
        });
    }

    /**
     * Copies altitude, subject distance and heading from the aircraft into the settings. It
     * requires a CONNECTED link, active following and an altitude above 0, and otherwise shows a
     * message and returns. Altitude and distance go through the clamping setters, so e.g. 150 m is
     * stored as 100.
     */
    public void setFromAircraft() {
        if (VisionPlusActivity.connectionState != VisionPlusActivity.ConnectionState.CONNECTED) {
            ((VisionPlusActivity) getActivity()).showMessageResource(R.string.cantset_fromaircraft_notconnected, Toast.LENGTH_SHORT, 1);
            return;
        }

        if (!((VisionPlusActivity) getActivity()).followingActive || ((VisionPlusActivity) getActivity()).altitude <= 0.0) {
            ((VisionPlusActivity) getActivity()).showMessageResource(R.string.cantset_fromaircraft_notflying, Toast.LENGTH_SHORT, 1);
            return;
        }

        // Altitude
        setAltitude((float)((VisionPlusActivity) getActivity()).altitude);

        // Distance
        setDistance((float)((VisionPlusActivity) getActivity()).subjectDistance);

        // Heading
        int angleDegrees = (int) ((VisionPlusActivity) getActivity()).heading;

        // When both positions are known, the heading becomes the bearing from home to the
        // aircraft. Location.distanceBetween puts the initial bearing in result[1], in -180..180
        // degrees, and it replaces the activity heading.
        LatLng homeLocation = ((VisionPlusActivity) getActivity()).getHomeLatLng();
        LatLng droneLocation = ((VisionPlusActivity) getActivity()).getGpsLatLng(-1);
        if (droneLocation != null && homeLocation != null) {
            float[] result = new float[2];
            Location.distanceBetween(homeLocation.latitude, homeLocation.longitude,
                    droneLocation.latitude, droneLocation.longitude, result);
            angleDegrees = (int)result[1];
        }

        // Maps a negative bearing into 0..360; e.g. -90 becomes 270, which updateHeading labels
        // west in north mode.
        angleDegrees = (int) normalizeAngle(angleDegrees);
        updateHeading(angleDegrees);
    }

    private void setRcSticksEnabled(boolean b) {
        VisionPlusActivity.settings.setFollowRcSticks(b);

        rcSticksText.setText(getString(R.string.rcsticks_fmt, b ? getString(R.string.enabled) : getString(R.string.disabled)));
    }

    private void setHorizontalMovementsEnabled(boolean b) {
        VisionPlusActivity.settings.setFollowEnableHorizontal(b);

        horizontalMovementsText.setText(getString(R.string.horizontalmovements_fmt, b ? getString(R.string.enabled) : getString(R.string.disabled)));
    }

    /**
     * The subject height bar is enabled only when auto gimbal is on.
     */
    private void setAutoGimbalEnabled(boolean b) {
        VisionPlusActivity.settings.setFollowAutoGimbal(b);

        subjectHeightSeekBar.setEnabled(b);
        autoGimbalText.setText(getString(R.string.follow_autogimbal_fmt, b ? getString(R.string.auto) : getString(R.string.manual)));
    }

    /**
     * After storing the mode, the stored heading is redrawn so the marker's position and label
     * match the new mode; the overlay background changes with it.
     */
    private void setHeadingModeV2(boolean b) {
        VisionPlusActivity.settings.setFollowHeadingModeV2(b ? 1 : 0);

        headingModeV2Text.setText(getString(R.string.follow_headingmodev2_fmt, b ? getString(R.string.headingmodev2_course) : getString(R.string.headingmodev2_north)));
        updateHeading((int)normalizeAngle((int) VisionPlusActivity.settings.followHeading));
        headingCircleOverlayImage.setBackgroundResource(b ? R.drawable.heading_course_bg : R.drawable.heading_bg);
    }

    private int headingCircleSize;
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;

    /**
     * Expects 0..360. Every path into it (touch, setFromAircraft, normalizeAngle callers) supplies
     * that range. The marker's rotation and label use this value; only the stored setting is
     * shifted.
     */
    public void updateHeading(int angleDegrees) {

        // The stored heading is kept within -180..180 (360 stays as is).
        int storedHeading = (angleDegrees > 180 && angleDegrees != 360) ? angleDegrees - 360 : angleDegrees;

        VisionPlusActivity.settings.setFollowHeading(storedHeading);

        // Course heading mode
        if (VisionPlusActivity.settings.followHeadingModeV2 == 1f) {

            if (headingCircleSize == 0) {
                headingCircleSize = (int) getResources().getDimension(R.dimen.marker_heading_circle_size);
            }
            // The orbit radius is half the circle size plus 8 dp, so the marker sits just outside
            // the circle.
            float radius = (headingCircleSize + Tools.dpToPx(getActivity(), 16)) / 2.0f;

            // With this sign choice, 0 puts the marker straight below the center, 90 to the left,
            // 180 above and 270 to the right. These positions match the leash, left, lead and
            // right labels below.
            float posY = (float) Math.cos(Math.toRadians(angleDegrees)) * radius;
            float posX = -(radius * (float) Math.sin(Math.toRadians(angleDegrees)));

            headingCircleImage.setTranslationX(posX);
            headingCircleImage.setTranslationY(posY);
        } else {
            //reset
            headingCircleImage.setTranslationX(0);
            headingCircleImage.setTranslationY(0);
        }

        headingCircleImage.setRotation(angleDegrees);

        // Angles within one degree of a cardinal point get a named label. Course mode uses leash,
        // left, lead and right; north mode uses north, east, south and west. Other angles show the
        // number.
        switch (angleDegrees) {
            case 0:
            case 1:
            case 359:
            case 360:
                headingText.setText(getString(R.string.heading_fmt_special, VisionPlusActivity.settings.followHeadingModeV2 == 1f ? getString(R.string.leash) : getString(R.string.north)));
                break;
            case 90:
            case 89:
            case 91:
                headingText.setText(getString(R.string.heading_fmt_special, VisionPlusActivity.settings.followHeadingModeV2 == 1f ? getString(R.string.left) : getString(R.string.east)));
                break;
            case 180:
            case 179:
            case 181:
                headingText.setText(getString(R.string.heading_fmt_special, VisionPlusActivity.settings.followHeadingModeV2 == 1f ? getString(R.string.lead) : getString(R.string.south)));
                break;
            case 270:
            case 269:
            case 271:
                headingText.setText(getString(R.string.heading_fmt_special, VisionPlusActivity.settings.followHeadingModeV2 == 1f ? getString(R.string.right) : getString(R.string.west)));
                break;
            default:
                headingText.setText(getString(R.string.heading_fmt, angleDegrees));
        }
    }

    /**
     * Clamped to 0..40 half meters, i.e. 0..20 m; e.g. 7 stores 3.5 m and 45 stores 20 m.
     */
    private void setSubjectHeight(int halfMeters) {

        halfMeters = Math.min(40, Math.max(0, halfMeters));

        float meters = halfMeters * 0.5f;

        VisionPlusActivity.settings.setFollowSubjHeight(meters);

        subjectHeightSeekBar.setProgress(halfMeters);
        subjectHeightText.setText(getString(R.string.subjheight_fmt, Tools.formatDistanceMeters(meters)));
    }

    public void setFocusOffset(int offsetDegrees) {

        // Keep the offset within 0..359.
        if (offsetDegrees > 359) {
            offsetDegrees = 359;
        }
        offsetDegrees = Math.max(0, offsetDegrees);

        VisionPlusActivity.settings.setFollowFocusOffset(offsetDegrees);

        // setProgress on the focus offset bar reports fromUser=false, so the bar's own listener
        // does not call back into this setter.
        focusOffsetSeekBar.setProgress(offsetDegrees);
        focusOffsetText.setText(getString(R.string.focusoffset_fmt, offsetDegrees));
    }

    private void setHeadingMode(int mode) {
        VisionPlusActivity.settings.setFollowHeadingMode(mode);
    }

    /**
     * No clamping here. The label shows the value cut to an int, e.g. 12.8 shows as 12.
     */
    private void setSensitivity(float sensi) {
        VisionPlusActivity.settings.setFollowSensi(sensi);

        sensitivityText.setText(getString(R.string.sensitivity_fmt, String.valueOf((int) sensi)));
    }

    /**
     * Clamped to 4..100; e.g. 3 becomes 4. The bar takes its position from the stored setting cut
     * to an int, while the label is formatted from the clamped float.
     */
    public void setAltitude(float altitude) {

        altitude = Math.min(100, Math.max(4, altitude));

        VisionPlusActivity.settings.setFollowAlt(altitude);

        altitudeSeekBar.setProgress((int) VisionPlusActivity.settings.followAlt);
        altitudeText.setText(getString(R.string.altitude_fmt, Tools.formatDistanceMetersWhole(altitude)));
    }

    /**
     * Clamped to 0..100, matching the bar maximum set in refreshControls.
     */
    public void setDistance(float distance) {

        distance = Math.min(100, Math.max(0, distance));

        VisionPlusActivity.settings.setFollowDist(distance);

        distanceSeekBar.setProgress((int) VisionPlusActivity.settings.followDist);
        distanceText.setText(getString(R.string.distance_fmt, Tools.formatDistanceMetersWhole(distance)));
    }

    /**
     * Adds 360 only once, so -90 becomes 270, while values at or below -360 stay negative and
     * values above 360 are returned unchanged.
     */
    public static float normalizeAngle(int angleDegrees) {
        return (angleDegrees < 0) ? angleDegrees + 360 : angleDegrees;
    }

    /**
     * Loads every control from the settings. Each bar's maximum is set before its setter runs,
     * because setProgress clamps to the current maximum; focus offset needs 359.
     */
    public void refreshControls() {

        gpsWaitingText = getResources().getString(R.string.follow_waiting_gpslock);
        initializingText = getResources().getString(R.string.follow_initializing);

        // These two sections are always hidden; their controls are still filled from the settings
        // below.
        sensitivityLayout.setVisibility(View.GONE);
        headingModeLayout.setVisibility(View.GONE);

        // Models other than INSPIRE lose the heading, heading mode, focus offset, relay connect,
        // altitude reference and RC sticks sections.
        if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
            headingLayout.setVisibility(View.GONE);
            headingModeV2Layout.setVisibility(View.GONE);
            focusOffsetLayout.setVisibility(View.GONE);
            connectImage.setVisibility(View.GONE);
            altitudeRefLayout.setVisibility(View.GONE);
            rcSticksLayout.setVisibility(View.GONE);
        }

        // The switch is set and the setter is also called directly, because on the first start no
        // listener exists yet to apply the change and write the label.
        autoGimbalSwitch.setChecked(VisionPlusActivity.settings.followAutoGimbal);
        setAutoGimbalEnabled(VisionPlusActivity.settings.followAutoGimbal);

        rcSticksSwitch.setChecked(VisionPlusActivity.settings.followRcSticks);
        setRcSticksEnabled(VisionPlusActivity.settings.followRcSticks);

        horizontalMovementsSwitch.setChecked(VisionPlusActivity.settings.followEnableHorizontal);
        setHorizontalMovementsEnabled(VisionPlusActivity.settings.followEnableHorizontal);

        headingModeV2Switch.setChecked(VisionPlusActivity.settings.followHeadingModeV2 == 1f);
        setHeadingModeV2(VisionPlusActivity.settings.followHeadingModeV2 == 1f);

        altitudeSeekBar.setMax(100);
        setAltitude(VisionPlusActivity.settings.followAlt);

        distanceSeekBar.setMax(100);
        setDistance(VisionPlusActivity.settings.followDist);

        subjectHeightSeekBar.setMax(40);
        // Settings keep meters and the bar counts half meters, so the value is doubled and
        // truncated; e.g. 1.75 m becomes 3, then 1.5 m when stored back.
        setSubjectHeight((int) (VisionPlusActivity.settings.followSubjHeight * 2f));

        focusOffsetSeekBar.setMax(359);
        setFocusOffset((int)VisionPlusActivity.settings.followFocusOffset);

        sensitivitySeekBar.setMax(50);
        setSensitivity(VisionPlusActivity.settings.followSensi);
        // setSensitivity does not move the bar, so its progress is set here separately.
        sensitivitySeekBar.setProgress((int) VisionPlusActivity.settings.followSensi);

        updateHeading((int)normalizeAngle((int) VisionPlusActivity.settings.followHeading));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.follow_headingmode_array, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        headingModeSpinner.setAdapter(adapter);
        // The second argument false selects without animating.
        headingModeSpinner.setSelection(VisionPlusActivity.settings.followHeadingMode, false);

        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.follow_altituderef_array, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        altitudeRefSpinner.setAdapter(adapter);
        altitudeRefSpinner.setSelection(VisionPlusActivity.settings.followAltitudeRef, false);

        // The spinner is enabled unless follow mode is running or the altitude manager reports it
        // unavailable.
        updateForState(VisionPlusActivity.followMeState);
        updateConnectionStatus();
    }

    /**
     * Reads the static state at call time and sends it as the message object. The update then runs
     * on the handler's looper whatever thread calls this.
     */
    public void notifyStateChanged() {
        handler.sendMessage(handler.obtainMessage(FOLLOWME_STATE, VisionPlusActivity.followMeState));
    }

    /**
     * The only message code UiHandler handles; other codes are ignored.
     */
    private static final int FOLLOWME_STATE = 1;
    /**
     * Static, and holds the dialog only through a WeakReference, so queued messages keep no strong
     * reference to the fragment.
     */
    public static class UiHandler extends Handler {
        private WeakReference<FollowDialog> owner;

        public UiHandler(FollowDialog owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            FollowDialog fd = owner.get();
            switch (msg.what)
            {
                case FOLLOWME_STATE:
                    fd.updateForState((VisionPlusActivity.InitState)msg.obj);
                    switch ((VisionPlusActivity.InitState)msg.obj)
                    {
                        case READY:
                            fd.playPauseButton.setEnabled(true);
                            fd.playPauseButton.setText(R.string.btn_dlg_followme);
                            break;
                        // Each WAITING message moves the dot count through 2, 3, 1, 2, and so on.
                        // Spaces pad the text to the same width: 1 dot gets 2 spaces, 2 dots get
                        // 1, 3 dots get none.
                        case WAITING:
                            fd.waitingDots++;
                            if (fd.waitingDots == 4) {
                                fd.waitingDots = 1;
                            }
                            // new char[n] holds n NUL characters; replacing "\0" turns them into n
                            // spaces or dots.
                            String spaces = (fd.waitingDots < 3) ? new String(new char[3 - fd.waitingDots]).replace("\0", " ") : "";
                            fd.playPauseButton.setEnabled(false);
                            fd.playPauseButton.setText(fd.gpsWaitingText +
                                    new String(new char[fd.waitingDots]).replace("\0", ".") + spaces);
                            break;
                        // Same cycling as WAITING, with its own counter so each label keeps its
                        // own place.
                        case INITIALIZING:
                            fd.initializingDots++;
                            if (fd.initializingDots == 4) {
                                fd.initializingDots = 1;
                            }
                            spaces = (fd.initializingDots < 3) ? new String(new char[3 - fd.initializingDots]).replace("\0", " ") : "";
                            fd.playPauseButton.setEnabled(false);
                            fd.playPauseButton.setText(fd.initializingText +
                                    new String(new char[fd.initializingDots]).replace("\0", ".") + spaces);
                            break;
                        // READY and RUNNING enable the button; WAITING and INITIALIZING disable it
                        // so it cannot be pressed before setup is done.
                        case RUNNING:
                            fd.playPauseButton.setEnabled(true);
                            fd.playPauseButton.setText(R.string.pause);
                            break;
                    }
                    break;
            }
        }
    }

    private DismissListener dismissListener;

    /**
     * Registers the listener called from dismiss().
     */
    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Order: set the flag, notify the listener, then remove the dialog. dismissAllowingStateLoss
     * lets it run even after the activity has saved its state.
     */
    @Override
    public void dismiss() {
        dismissed = true;
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
        super.dismissAllowingStateLoss();
        try {
            // Also pops the back stack. popBackStack throws IllegalStateException once the
            // fragment manager's state is saved, and that case is ignored here.
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

}
