/*
 * Runs a dialog for setting up and starting or stopping a subject-tracking mission. It edits
 * values kept in the host activity's static settings: subject height, maximum joystick speed, yaw
 * mode, course lock, RC mode and subject. It also shows the relay connection state and latency
 * that the host pushes in. onCreateView only looks up the views, and onStart fills them from
 * settings before attaching listeners. The listeners write changes back to settings and call into
 * the host, whose static focusState, droneModel and settings all code here shares; every
 * getActivity() result is cast to VisionPlusActivity, so only that activity can host the dialog.
 */
package com.alnetra.visionplus2;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.alnetra.visionplus2.touch.RepeatingTouchListener;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.RemoteController.DJIRemoteController;
import dji.sdk.api.RemoteController.DJIRemoteControllerCustomerPreference;
import dji.sdk.api.RemoteController.DJIRemoteControllerTypeDef;
import dji.sdk.interfaces.DJIRemoteControllerModeCallBack;

import java.util.ArrayList;

/**
 * Registered as the click listener for the panel and the close image. onTouch is part of the
 * interface but declines every event.
 */
public class FocusDialogFragment extends DialogFragment
            implements View.OnClickListener, View.OnTouchListener {
    /**
     * Optional callback, told before the dialog closes. Null means nobody is told.
     */
    private OnDismissListener dismissListener;
    public interface OnDismissListener {
        void onDismiss(DialogFragment dialogFragment);
    }
    public void setDismissListener (OnDismissListener listener) {
        dismissListener = listener;
    }
    /**
     * Overrides dismiss so that every close path, including startMission(true), notifies the
     * listener first and then removes the dialog.
     */
    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
        // The state-loss variant still closes the dialog after the activity has saved its state,
        // where a plain dismiss would throw.
        super.dismissAllowingStateLoss();
        // popBackStack throws IllegalStateException once state is saved. The exception is
        // swallowed because the dialog has already been dismissed above.
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException ignored) {}
    }

    private LinearLayout panel;

    private ImageView closeButton;

    private TextView latencyText, connectText;
    private ImageView connectIcon;

    /**
     * This row and the course-lock and RC-mode rows only become visible for the INSPIRE model with
     * auto yaw (see setYawMode).
     */
    private LinearLayout speedLayout;
    private TextView speedText;
    private SeekBar speedSeekBar;
    private ImageView speedMinusIcon, speedPlusIcon;

    /**
     * Seek bar progress runs from 0 to 1000 and maps to -500..500 through the 500 offset in
     * setAltitudeFromProgress.
     */
    private SeekBar altitudeSeekBar;
    private TextView altitudeText;
    private ImageView altitudeMinusIcon, altitudePlusIcon;

    private RelativeLayout yawLayout;
    private Switch     yawSwitch;
    private TextView yawText;

    private LinearLayout courseLockLayout;
    private LinearLayout rcModeLayout;

    private Spinner courseLockSpinner;
    private Spinner rcModeSpinner;
    private Spinner subjectSpinner;

    private Button playStopButton;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FocusDialogFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself. Filling the
        // views waits until onStart.
        View v = inflater.inflate(R.layout.focus_dlg, container, false);

        panel = (LinearLayout) v.findViewById(R.id.dlg_focus_ly);

        playStopButton=(Button)v.findViewById(R.id.focus_playstop_btn);

        altitudeSeekBar=(SeekBar)v.findViewById(R.id.focus_altitude_sb);
        altitudeText=(TextView)v.findViewById(R.id.focus_altitude_tv);

        connectIcon = (ImageView) v.findViewById(R.id.dlg_focus_titlebar_connect_img);
        connectText = (TextView)v.findViewById(R.id.dlg_focus_titlebar_connect_tv);
        latencyText = (TextView)v.findViewById(R.id.dlg_focus_titlebar_latency_tv);

        speedLayout = (LinearLayout)v.findViewById(R.id.focus_maxjoystickspeed_ly);
        speedSeekBar = (SeekBar)v.findViewById(R.id.focus_maxjoystickspeed_sb);

        yawLayout=(RelativeLayout)v.findViewById(R.id.focus_aircraftyaw_ly);
        yawSwitch=(Switch)v.findViewById(R.id.focus_aircraftyaw_sw);
        yawText=(TextView)v.findViewById(R.id.focus_aircraftyaw_tv);

        subjectSpinner=(Spinner)v.findViewById(R.id.focus_subject_sp);

        rcModeLayout = (LinearLayout)v.findViewById(R.id.focus_rcmode_ly);
        rcModeSpinner=(Spinner)v.findViewById(R.id.focus_rcmode_sp);

        courseLockLayout=(LinearLayout)v.findViewById(R.id.focus_courselock_ly);
        courseLockSpinner=(Spinner)v.findViewById(R.id.focus_courselock_sp);

        closeButton = (ImageView) v.findViewById(R.id.dlg_focus_titlebar_close_img);

        altitudeMinusIcon = (ImageView)v.findViewById(R.id.focus_alt_minus);
        altitudePlusIcon = (ImageView)v.findViewById(R.id.focus_alt_plus);
        speedText = (TextView)v.findViewById(R.id.focus_maxjoystickspeed_tv);
        speedMinusIcon = (ImageView)v.findViewById(R.id.focus_maxjoystickspeed_minus);
        speedPlusIcon = (ImageView)v.findViewById(R.id.focus_maxjoystickspeed_plus);

        return v;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Values are set before listeners are attached, so yawSwitch.setChecked in populateViews
        // does not yet run the yaw handler that can start or stop tracking. onStart runs each time
        // the dialog becomes visible, and each run replaces the listeners.
        populateViews();
        setupListeners();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed, so normal click handling still runs.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only the close image acts. Clicks on the panel fall to default and are consumed without
        // effect.
        switch (view.getId()){
            case R.id.dlg_focus_titlebar_close_img:
                dismiss();
                break;
            default:
                break;
        }
    }

    public void updateLatency(int latency) {
        // -1 or relayState 0 hides the latency text instead of showing a value.
        if (latency != -1 && ((VisionPlusActivity)getActivity()).relayState != 0) {
            if (latencyText.getVisibility() != View.VISIBLE) latencyText.setVisibility(View.VISIBLE);

            latencyText.setText(getString(R.string.latency_format, latency));

            // Colour bands: 0 or above 700 is red, 301..700 is yellow, 1..300 is white. For
            // example, 450 shows yellow.
            if (latency == 0 || latency > 700) {
                latencyText.setTextColor(Color.RED);
            } else if (latency > 300) {
                latencyText.setTextColor(Color.YELLOW);
            } else {
                latencyText.setTextColor(Color.WHITE);
            }
        } else {
            if (latencyText.getVisibility() != View.GONE) latencyText.setVisibility(View.GONE);
        }
    }
    /**
     * Can be called from any thread. The work is posted to the UI thread because it touches views.
     */
    public void updateConnectionState() {
        if (!isAdded()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment can detach between
                // posting and running, and getActivity() would then be null.
                if (!isAdded()) return;

                // Four relayState values are handled. Any other value leaves the views as they
                // are. In case 0 the latency text is hidden here too, matching updateLatency,
                // which hides it while relayState is 0.
                switch (((VisionPlusActivity)getActivity()).relayState) {
                    case 0:
                        connectIcon.clearAnimation();
                        connectText.setVisibility(View.GONE);
                        latencyText.setVisibility(View.GONE);
                        break;
                    case 1:
                        connectIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                        connectText.setText(R.string.connecting_ellipsis);
                        connectText.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        connectIcon.clearAnimation();
                        connectText.setText(R.string.paired);
                        connectText.setVisibility(View.VISIBLE);
                        break;
                    // Case 3 changes only the text and leaves the icon's current animation running
                    // or stopped.
                    case 3:
                        connectText.setText(R.string.auth_ellipsis);
                        connectText.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    private void setupListeners(){
        panel.setOnClickListener(this);

        closeButton.setOnClickListener(this);

        // The connection icon toggles tracking by relayState: 0 tries to start, and 1..3 stop.
        // Each change is announced on the default EventBus as a CountHolder of 1 or 0.
        connectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (((VisionPlusActivity)getActivity()).relayState) {
                    case 0:
                        // Tracking starts only when getGpsLatLng(-1) returns a position. Otherwise
                        // a short message is shown and nothing is posted.
                        if (((VisionPlusActivity)getActivity()).getGpsLatLng(-1) != null) {
                            ((VisionPlusActivity)getActivity()).startLocationTracking();
                            EventBus.getDefault().post(new VisionPlusActivity.CountHolder(1));
                        } else {
                            ((VisionPlusActivity)getActivity()).showMessageResource(R.string.gps_not_ready, Toast.LENGTH_SHORT, 1);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        ((VisionPlusActivity)getActivity()).stopLocationTracking();
                        EventBus.getDefault().post(new VisionPlusActivity.CountHolder(0));
                        break;
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setMaxJoystickSpeed itself calls setProgress, which reports fromUser false. The
                // guard stops that call from re-entering the handler.
                if (fromUser)
                    setMaxJoystickSpeed(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // Applies the value again on release, so the final thumb position is stored even if
            // the last change was not from the user.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                setMaxJoystickSpeed(seekBar.getProgress());
            }
        });

        // The minus and plus icons each get a click listener for one step and a
        // RepeatingTouchListener for repeated steps. Each step reads the current progress, so the
        // value moves by 1 per call.
        speedMinusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMaxJoystickSpeed(speedSeekBar.getProgress() - 1);
            }
        });
        speedMinusIcon.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener(){
            @Override
            public void onRepeat() {
                // The repeat callback posts its step to the UI thread and skips it once the
                // fragment is detached, because getActivity() would then be null.
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMaxJoystickSpeed(speedSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));

        speedPlusIcon.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener(){
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMaxJoystickSpeed(speedSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));

        speedPlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMaxJoystickSpeed(speedSeekBar.getProgress() + 1);
            }
        });

        // Same pattern as the speed bar, but progress goes through setAltitudeFromProgress so the
        // 500 offset is removed before storing.
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setAltitudeFromProgress(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                setAltitudeFromProgress(seekBar.getProgress());
            }
        });

        // One tap moves the height by 1. For example, progress 620 (height 120) becomes 619, which
        // stores 119.
        altitudeMinusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAltitudeFromProgress(altitudeSeekBar.getProgress() - 1);
            }
        });
        altitudeMinusIcon.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener(){
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAltitudeFromProgress(altitudeSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));

        altitudePlusIcon.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener(){
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAltitudeFromProgress(altitudeSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));

        altitudePlusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAltitudeFromProgress(altitudeSeekBar.getProgress() + 1);
            }
        });

        yawSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While running with yaw currently manual, switching to auto is refused if
                // canStartFocus() is false.
                if (VisionPlusActivity.focusState == VisionPlusActivity.RunState.RUNNING
                        && !VisionPlusActivity.settings.focusAcYaw && isChecked
                        && !((VisionPlusActivity)getActivity()).canStartFocus()) {
                    // Unchecking fires this listener again with false, so setYawMode(false) runs,
                    // and because the state is running, stopFocusTracking(true) is called from
                    // that nested call.
                    yawSwitch.setChecked(false);
                    return;
                }

                setYawMode(isChecked);

                // The switch also acts on a running mission: auto restarts through
                // startMission(false), which keeps the dialog open, and manual stops tracking.
                if (VisionPlusActivity.focusState == VisionPlusActivity.RunState.RUNNING) {
                    if (isChecked)
                        startMission(false);
                    else
                        ((VisionPlusActivity)getActivity()).stopFocusTracking(true);
                }
            }
        });

        // The chosen course-lock index goes straight to selectFocusMode, and is not stored here.
        courseLockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> av, View v, int position, long l) {
                ((VisionPlusActivity)getActivity()).selectFocusMode(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        // Stores the zero-based spinner index. The play button later compares it with the
        // controller's reported mode minus 1.
        rcModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> av, View v, final int position, long l) {
                VisionPlusActivity.settings.setFocusRcMode(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected (AdapterView<?> av, View v, int position, long l){
                VisionPlusActivity.settings.setFocusSubject(position);

                // Index 1 also asks the host to prepare the subject. The isAdded check avoids
                // calling a null activity.
                if (isAdded() && position == 1)
                    ((VisionPlusActivity)getActivity()).prepareFocusSubject();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The canStartTracking gate applies to stopping as well as starting, so a false
                // result leaves a running mission untouched.
                if (!((VisionPlusActivity)getActivity()).canStartTracking())
                    return;

                if (VisionPlusActivity.focusState == VisionPlusActivity.RunState.RUNNING) {
                    ((VisionPlusActivity)getActivity()).stopFocusTracking(true);
                    // Only this path sets READY and refreshes the button. startMission does not
                    // refresh the button text.
                    VisionPlusActivity.focusState = VisionPlusActivity.RunState.READY;

                    updateButtonText();
                } else {
                    // With the INSPIRE model and auto yaw, the controller's mode is checked
                    // against the saved RC mode before starting. Every other case starts right
                    // away.
                    if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings.focusAcYaw) {
                        final DJIRemoteController remoteController = DJIDrone.getDjiRemoteController();
                        // With no remote controller the tap is ignored silently.
                        if (remoteController == null)
                            return;

                        // The result arrives in an SDK callback, so the follow-up is posted to the
                        // UI thread before any dialog or view work.
                        remoteController.getMasterControlMode(new DJIRemoteControllerModeCallBack() {
                            @Override
                            public void onResult(final DJIRemoteControllerTypeDef.DJIRemoteControllerControlMode mode, ArrayList<DJIRemoteControllerCustomerPreference> preferences) {
                                if (!isAdded())
                                    return;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // checked again: the dialog may have closed before this runs
                                        if (!isAdded())
                                            return;
                                        int rcMode = mode.value();
                                        // Turns the saved zero-based index into the one-based
                                        // number shown in the warning.
                                        int savedRcMode = VisionPlusActivity.settings.focusRcMode + 1;
                                        // Example: saved index 1 (shown as 2) while the controller
                                        // reports 3 gives 3 - 1 = 2, which is not 1, so a confirm
                                        // dialog shows 2 and 3. OK starts the mission and closes
                                        // the dialog; cancel leaves it idle.
                                        if (rcMode - 1 != VisionPlusActivity.settings.focusRcMode) {
                                            Tools.createConfirmDialog(getActivity(),
                                                    getString(R.string.focus_warning_rcmode),
                                                    getString(R.string.focus_warning_rcmode_msg_fmt, savedRcMode, rcMode),
                                                    getString(R.string.btn_dlg_ok),
                                                    getString(R.string.btn_dlg_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            startMission(true);
                                                        }
                                                    },
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //Yeah, we do nothing.
                                                        }
                                                    }, false);
                                        } else {
                                            startMission(true);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        startMission(true);
                    }
                }
            }
        });
    }

    /**
     * Sets RUNNING before calling the host so the host sees the new state. closeAfter false keeps
     * the dialog open; the yaw switch uses this.
     */
    public void startMission(boolean closeAfter) {
        VisionPlusActivity.focusState = VisionPlusActivity.RunState.RUNNING;

        // Yaw-driven tracking starts only for INSPIRE with auto yaw. In every case the saved
        // course-lock index is then applied through selectFocusMode.
        if (VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE && VisionPlusActivity.settings.focusAcYaw)
            ((VisionPlusActivity)getActivity()).startFocusTracking();

        ((VisionPlusActivity)getActivity()).selectFocusMode(VisionPlusActivity.settings.focusCl2);

        if (closeAfter)
            dismiss();
    }

    // Seek bar progress is shifted by 500 so that it can represent negative heights.
    private void setAltitudeFromProgress (int progress) {
        // Math.abs(Math.round(-500.0F)) is 500. For example, progress 0 gives -500, 500 gives 0
        // and 1000 gives 500.
        setAltitude(progress - Math.abs(Math.round(-500.0F)));
    }
    /**
     * Inverse of setAltitudeFromProgress. For example, height -50 maps to progress 450.
     */
    private float progressFromAltitude (float alt) {
        return alt + Math.abs(Math.round(-500.0F));
    }

    /**
     * Single path for speed changes: it clamps the value, stores it, and updates the bar and
     * label.
     */
    public void setMaxJoystickSpeed(int speed) {
        // Clamps to 0..100, the range the bar is given in populateViews. Pressing plus at 100
        // computes 101, which clamps back to 100.
        speed = Math.min(Math.max(0, speed), 100);

        VisionPlusActivity.settings.setFocusJoySpeed(speed);

        speedSeekBar.setProgress(speed);
        speedText.setText(getString(R.string.maxjoyspeed_fmt, speed));
    }

    /**
     * Also the path populateViews uses to show the stored height, so a stored value outside range
     * is clamped and written back.
     */
    public void setAltitude(float altitude) {
        // Clamps to -500..500. For example, 620 becomes 500 and is stored as 500.
        float alt= Math.min(Math.max(altitude, Math.round(-500.0F)), Math.round(500.0F));

        VisionPlusActivity.settings.setFocusPoiAlt(alt);

        // The cast truncates. After clamping, the result lies in 0..1000.
        altitudeSeekBar.setProgress((int)progressFromAltitude(alt));
        altitudeText.setText(getString(R.string.subjheight_fmt, Tools.formatDistanceMetersWhole(alt)));
    }

    /**
     * Lets the host re-show the stored subject index after changing it outside the dialog.
     */
    public void syncSubjectSelection() {
        subjectSpinner.setSelection(VisionPlusActivity.settings.focusSubject, false);
    }
    /**
     * Stores the yaw mode, labels it auto or manual, and shows the three INSPIRE-only rows only
     * when yaw is auto on that model.
     */
    private void setYawMode(boolean isChecked) {
        VisionPlusActivity.settings.setFocusAcYaw(isChecked);

        yawText.setText(getString(R.string.focus_aircraftyaw_fmt, isChecked ? getString(R.string.auto) : getString(R.string.manual)));

        if (isChecked && VisionPlusActivity.droneModel == VisionPlusActivity.DroneModel.INSPIRE) {
            courseLockLayout.setVisibility(View.VISIBLE);
            rcModeLayout.setVisibility(View.VISIBLE);
            speedLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the rows' space, so the layout does not shift when
            // the switch flips.
            courseLockLayout.setVisibility(View.INVISIBLE);
            rcModeLayout.setVisibility(View.INVISIBLE);
            speedLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the shared static focusState, so any caller that changes that state must call this to
     * keep the label in step.
     */
    public void updateButtonText() {
        playStopButton.setText(VisionPlusActivity.focusState == VisionPlusActivity.RunState.RUNNING ? R.string.stop : R.string.btn_dlg_start);
    }

    /**
     * Copies every stored setting into the views. onStart calls it before setupListeners.
     */
    public void populateViews() {
        // Models other than INSPIRE lose the yaw row and the connection icon. setYawMode below
        // keeps the other three rows hidden for those models.
        if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
            yawLayout.setVisibility(View.INVISIBLE);
            courseLockLayout.setVisibility(View.INVISIBLE);
            rcModeLayout.setVisibility(View.INVISIBLE);
            speedLayout.setVisibility(View.INVISIBLE);
            connectIcon.setVisibility(View.GONE);
        }

        // Evaluates to 500 + 500 = 1000, so progress covers heights -500..500.
        int max = Math.round(Math.abs(-500)) + Math.max(500, Math.min(500, Math.round(500.0F)));
        altitudeSeekBar.setMax(max);

        setAltitude(VisionPlusActivity.settings.focusPoiAlt);

        speedSeekBar.setMax(100);
        // Goes through the clamping setter, so the stored value is shown within 0..100.
        setMaxJoystickSpeed((int) VisionPlusActivity.settings.focusJoySpeed);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.focus_subject_array, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpinner.setAdapter(adapter);
        // The subject spinner's adapter is created from resources each time onStart runs, then set
        // to the stored index without animation.
        subjectSpinner.setSelection(VisionPlusActivity.settings.focusSubject, false);

        // The switch is set before its listener is attached. setYawMode is then called directly so
        // the label and row visibility match the stored value.
        yawSwitch.setChecked(VisionPlusActivity.settings.focusAcYaw);
        setYawMode(VisionPlusActivity.settings.focusAcYaw);

        ArrayAdapter<CharSequence> courseLockAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.focus_cl_array, R.layout.custom_spinner_item);
        courseLockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        courseLockSpinner.setAdapter(courseLockAdapter);
        // Course-lock and RC-mode spinners also show their stored indices. Those indices must lie
        // within their resource arrays.
        courseLockSpinner.setSelection(VisionPlusActivity.settings.focusCl2, false);

        ArrayAdapter<CharSequence> rcModeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.rcmode_array, R.layout.custom_spinner_item);
        rcModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        rcModeSpinner.setAdapter(rcModeAdapter);
        rcModeSpinner.setSelection(VisionPlusActivity.settings.focusRcMode, false);

        // Makes the button label match focusState, which may have changed while the dialog was
        // hidden.
        updateButtonText();
    }
}
