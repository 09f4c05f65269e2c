/*
 * Edits the point-of-interest mission settings held in VisionPlusActivity.settings through seek
 * bars, plus/minus buttons, spinners and switches. onCreateView inflates the layout and caches
 * every widget. onStart then runs refreshViews to set the seek bar ranges and load the stored
 * values, and only after that attaches the listeners. Each value setter clamps its input, writes
 * it to the settings, and pushes the clamped value back into its seek bar and label, so the
 * widgets show what was stored. A radius change also narrows the speed range, re-clamps the speed
 * and tells the activity to redraw its circle.
 */
package com.alnetra.visionplus2;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.alnetra.visionplus2.touch.RepeatingTouchListener;

import dji.sdk.api.GroundStation.DJIHotPointInitializationInfo;

import java.util.Locale;

/**
 * The fragment is its own click listener so the close icon and the root layout share onClick.
 * Several handlers cast getActivity() to VisionPlusActivity, so the host must be that activity.
 */
public class PoiSettingsDialog extends DialogFragment implements View.OnTouchListener, View.OnClickListener {

    private TextView altitudeText;
    private TextView radiusText;
    private TextView speedText;
    private TextView gimbalAltitudeText;
    private TextView gimbalControlText;

    private SeekBar altitudeSeekBar;
    private SeekBar radiusSeekBar;
    private SeekBar speedSeekBar;
    private SeekBar gimbalAltitudeSeekBar;
    private Spinner interestDirectionSpinner;
    private Spinner navigationModeSpinner;
    private Spinner surroundDirectionSpinner;

    private Switch ascentFirstSwitch;
    private RelativeLayout ascentFirstLayout;
    private RelativeLayout gimbalControlLayout;
    private LinearLayout gimbalAltitudeLayout;

    private Switch gimbalControlSwitch;
    private ImageView gimbalAltitudeMinus;
    private ImageView gimbalAltitudePlus;
    private ImageView altitudeMinus;
    private ImageView altitudePlus;
    private ImageView radiusMinus;
    private ImageView radiusPlus;
    private ImageView speedMinus;
    private ImageView speedPlus;

    private ImageView closeImage;
    private ScrollView scrollView;
    private LinearLayout poiRootLayout;
    private Button playStopButton;

    /**
     * Optional and may stay null; dismiss() calls it before closing only when it has been set.
     */
    private DismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.poi_dlg, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Must run before refreshViews or any setter, since they all dereference these fields. The
     * casts assume each id in the layout is a widget of the cast type.
     */
    private void bindViews(View rootView) {
        poiRootLayout = (LinearLayout) rootView.findViewById(R.id.dlg_poi_ly);
        playStopButton = (Button) rootView.findViewById(R.id.poi_playstop_btn);
        radiusSeekBar = (SeekBar) rootView.findViewById(R.id.poi_radius_sb);
        altitudeSeekBar = (SeekBar) rootView.findViewById(R.id.poi_altitude_sb);
        gimbalAltitudeSeekBar = (SeekBar) rootView.findViewById(R.id.poi_gimbalalt_sb);
        speedSeekBar = (SeekBar) rootView.findViewById(R.id.poi_speed_sb);

        interestDirectionSpinner = (Spinner) rootView.findViewById(R.id.poi_intdir_sp);
        navigationModeSpinner = (Spinner) rootView.findViewById(R.id.poi_navmode_sp);
        surroundDirectionSpinner = (Spinner) rootView.findViewById(R.id.poi_surrdir_sp);
        ascentFirstSwitch = (Switch) rootView.findViewById(R.id.poi_ascentfirst_sw);
        ascentFirstLayout = (RelativeLayout) rootView.findViewById(R.id.poi_ascentfirst_ly);

        radiusText = (TextView) rootView.findViewById(R.id.poi_radius_tv);
        altitudeText = (TextView) rootView.findViewById(R.id.poi_altitude_tv);
        gimbalAltitudeText = (TextView) rootView.findViewById(R.id.poi_gimbalalt_tv);
        speedText = (TextView) rootView.findViewById(R.id.poi_speed_tv);

        closeImage = (ImageView) rootView.findViewById(R.id.dlg_poi_titlebar_close_img);
        scrollView = (ScrollView) rootView.findViewById(R.id.poi_scrollview);

        altitudeMinus = (ImageView) rootView.findViewById(R.id.poi_alt_minus);
        altitudePlus = (ImageView) rootView.findViewById(R.id.poi_alt_plus);
        radiusMinus = (ImageView) rootView.findViewById(R.id.poi_rad_minus);
        radiusPlus = (ImageView) rootView.findViewById(R.id.poi_rad_plus);
        speedMinus = (ImageView) rootView.findViewById(R.id.poi_spd_minus);
        speedPlus = (ImageView) rootView.findViewById(R.id.poi_spd_plus);

        gimbalControlLayout = (RelativeLayout) rootView.findViewById(R.id.poi_gimbalctrl_ly);
        gimbalControlSwitch = (Switch) rootView.findViewById(R.id.poi_gimbalctrl_sw);
        gimbalControlText = (TextView) rootView.findViewById(R.id.poi_gimbalctrl_tv);
        gimbalAltitudeLayout = (LinearLayout) rootView.findViewById(R.id.poi_gimbalalt_ly);
        gimbalAltitudeMinus = (ImageView) rootView.findViewById(R.id.poi_gimbalalt_minus);
        gimbalAltitudePlus = (ImageView) rootView.findViewById(R.id.poi_gimbalalt_plus);
    }

    @Override
    public void onStart() {
        // refreshViews runs before setupListeners so the initial setChecked calls on the two
        // switches fire no callbacks. onStart can run more than once; each run sets the listeners
        // again, replacing the old ones.
        super.onStart();
        refreshViews();
        setupListeners();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the close icon has a case. Clicks on the root layout are routed here as well but
        // match nothing, so they are absorbed without effect.
        switch (v.getId()) {
            case R.id.dlg_poi_titlebar_close_img:
                dismiss();
                break;
        }
    }

    private void setupListeners() {
        poiRootLayout.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        // The fromUser check matters because setAltitudeProgress ends by calling setProgress on
        // this same bar, and without the check that programmatic change would call back into the
        // setter. onStopTrackingTouch reapplies the final position once the drag ends.
        altitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setAltitudeProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setAltitudeProgress(seekBar.getProgress());
            }
        });
        // A tap moves one progress unit, which is one unit of altitude because progress and
        // altitude differ only by an offset. The setter clamps, so stepping past either end just
        // holds the limit.
        altitudeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAltitudeProgress(altitudeSeekBar.getProgress() - 1);
            }
        });
        altitudeMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                // The repeat callback moves to the UI thread before touching widgets. isAdded()
                // guards it because getActivity() returns null once the fragment is detached.
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAltitudeProgress(altitudeSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));
        altitudePlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setAltitudeProgress(altitudeSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));
        altitudePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAltitudeProgress(altitudeSeekBar.getProgress() + 1);
            }
        });

        // Same scheme as altitude, but progress maps to subject height with a fixed offset of 500.
        gimbalAltitudeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setGimbalAltitudeProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setGimbalAltitudeProgress(seekBar.getProgress());
            }
        });
        gimbalAltitudeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGimbalAltitudeProgress(gimbalAltitudeSeekBar.getProgress() - 1);
            }
        });
        gimbalAltitudeMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setGimbalAltitudeProgress(gimbalAltitudeSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));
        gimbalAltitudePlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setGimbalAltitudeProgress(gimbalAltitudeSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));
        gimbalAltitudePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGimbalAltitudeProgress(gimbalAltitudeSeekBar.getProgress() + 1);
            }
        });

        // Radius progress equals the radius directly. setRadius also resets the speed range and
        // re-clamps the speed, so dragging this bar can change the speed shown.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setRadius(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setRadius(seekBar.getProgress());
            }
        });
        radiusMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRadius(radiusSeekBar.getProgress() - 1);
            }
        });
        radiusMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRadius(radiusSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));
        radiusPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRadius(radiusSeekBar.getProgress() + 1);
            }
        });
        radiusPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRadius(radiusSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));

        // Speed progress is the stored speed truncated to an int, so the buttons step from the
        // truncated value: a stored 7.8 shows as 7, and minus gives 6. setSpeed clamps to bounds
        // that depend on the aircraft type and the radius.
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setSpeed(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setSpeed(seekBar.getProgress());
            }
        });
        speedMinus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSpeed(speedSeekBar.getProgress() - 1);
                        }
                    });
            }
        }));
        speedMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSpeed(speedSeekBar.getProgress() - 1);
            }
        });
        speedPlus.setOnTouchListener(new RepeatingTouchListener(new RepeatingTouchListener.RepeatListener() {
            @Override
            public void onRepeat() {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSpeed(speedSeekBar.getProgress() + 1);
                        }
                    });
            }
        }));
        speedPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSpeed(speedSeekBar.getProgress() + 1);
            }
        });

        // The spinner position is stored unchanged as the setting value, so the order of each
        // string array defines the meaning of the stored numbers.
        interestDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setInterestDirection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        navigationModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setNavigationMode(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        surroundDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSurroundDirection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The dialog passes nothing to the activity here; every value has already been written to
        // the shared settings by the setters.
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VisionPlusActivity) getActivity()).startPoiMission();
            }
        });

        // Ascent-first is written straight to the settings; refreshViews shows its row only for
        // aircraft other than INSPIRE.
        ascentFirstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                VisionPlusActivity.settings.setPoiAscentFirst(b);
            }
        });

        gimbalControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setAutoGimbal(b);
            }
        });
    }

    /**
     * Stores the choice and enables the subject-height bar only while follow is true. It then
     * labels the row auto or manual. refreshViews calls this directly after setChecked because no
     * listener is attached at that point.
     */
    private void setAutoGimbal (boolean follow) {
        VisionPlusActivity.settings.setPoiGimbalCtrl(follow);
        gimbalAltitudeSeekBar.setEnabled(follow);
        gimbalControlText.setText(getString(R.string.follow_autogimbal_fmt,
                follow ? getString(R.string.auto) : getString(R.string.manual)));
    }

    /**
     * This setter and the two below store the spinner index with no mapping.
     */
    private void setNavigationMode(int navMode) {
        VisionPlusActivity.settings.setPoiNavMode(navMode);
    }

    private void setSurroundDirection(int surroundDirection) {
        VisionPlusActivity.settings.setPoiSurrDir(surroundDirection);
    }

    private void setInterestDirection(int interestDirection) {
        VisionPlusActivity.settings.setPoiIntDir(interestDirection);
    }

    /**
     * Takes a float so the stored, possibly fractional speed can be passed back in from setRadius.
     * The default bounds are 1 to 16. For INSPIRE the lower bound is 0, and the upper bound is the
     * SDK's maximum angular velocity for settings.poiRadius, so setRadius must store the radius
     * before calling here.
     */
    private void setSpeed(float newSpeed) {
        int resId;
        double minSpeed = 1.0;
        double maxSpeed = 16.0;

        if (VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE) {
            maxSpeed = DJIHotPointInitializationInfo.maxAngularVelocityForRadius(VisionPlusActivity.settings.poiRadius);
            minSpeed = 0.0;
        }

        // The speed is clamped, then stored. The seek bar receives the stored value truncated, so
        // 7.8 becomes progress 7.
        newSpeed = Math.min((float) maxSpeed, Math.max(newSpeed, (float) minSpeed));
        VisionPlusActivity.settings.setPoiSpeed(newSpeed);
        speedSeekBar.setProgress((int) VisionPlusActivity.settings.poiSpeed);

        if (VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE) {
            String perRev;
            // Zero speed has no revolution time, and this branch also keeps 360/newSpeed from
            // dividing by zero.
            if (newSpeed == 0.0f) {
                perRev = getString(R.string.notapplicable);
            } else {
                // Gives the seconds per full circle at newSpeed degrees per second, truncated, so
                // 12 gives 30. The format strings below treat time[0] as seconds and time[1] as
                // minutes, and drop whichever part is zero or less. When time[1] is zero or less,
                // the seconds-only form is used whatever time[0] is.
                int seconds = (int) (360.0f /newSpeed);
                int[] time = Tools.splitSecondsToMinutes(seconds);

                if (time[1] <= 0)
                    perRev = String.format(Locale.US, "%ds/rev", time[0]);
                else if (time[0] <= 0)
                    perRev = String.format(Locale.US, "%dmin/rev", time[1]);
                else
                    perRev = String.format(Locale.US, "%1$dmin:%2$ds/rev", time[1], time[0]);
            }

            // Speed is shown truncated to whole degrees per second, next to the revolution time.
            speedText.setText(getString(R.string.speed_degpersec_fmt, (int) newSpeed, perRev));
        } else {
            // The 1 to 16 range is split into thirds at 5.33 and 10.66. For example, 8 is medium,
            // 5.33 itself is slow and 10.66 is fast.
            if (newSpeed > 5.33 && newSpeed < 10.66) {
                resId = R.string.speed_medium;
            } else if (newSpeed >= 10.66) {
                resId = R.string.speed_fast;
            } else {
                resId = R.string.speed_slow;
            }
            speedText.setText(getString(R.string.speed_fmt, getString(resId)));
        }
    }

    /**
     * Progress 0 to 1000 maps to subject height -500 to 500, so progress 700 gives 200.
     * Math.abs(Math.round(-500.0f)) is simply 500.
     */
    private void setGimbalAltitudeProgress(int progress) {
        setSubjectHeight(progress - Math.abs(Math.round(-500.0f)));
    }

    /**
     * Both branches add the rounded minimum altitude to the progress. With gsMinAlt -20 and
     * progress 0 the result is -20; with gsMinAlt 10 and progress 5 it is 15.
     */
    private void setAltitudeProgress(int progress) {
        // Progress 0 corresponds to the minimum altitude
        float altitude = VisionPlusActivity.settings.gsMinAlt < 0.0f
                ? progress - Math.abs(Math.round(VisionPlusActivity.settings.gsMinAlt))
                : Math.round(VisionPlusActivity.settings.gsMinAlt) + progress;
        setAltitude(altitude);
    }

    // Subject height ranges from -500 to 500; progress 0 corresponds to -500
    private float gimbalAltitudeToProgress(float gimbalAltitude) {
        return Math.abs(Math.round(-500.0f)) + gimbalAltitude;
    }

    /**
     * Inverse of setAltitudeProgress: it subtracts the rounded minimum, so with gsMinAlt -20 an
     * altitude of 100 becomes progress 120.
     */
    private float altitudeToProgress(float altitude) {
        return VisionPlusActivity.settings.gsMinAlt < 0.0f
                ? altitude + Math.abs(Math.round(VisionPlusActivity.settings.gsMinAlt))
                : altitude - Math.round(VisionPlusActivity.settings.gsMinAlt);
    }

    /**
     * Clamps to the rounded gsMinAlt..gsMaxAlt range before storing, so the stored altitude can
     * differ from the input. With limits -20 and 120, an input of 150 is stored as 120 and the bar
     * moves to progress 140.
     */
    private void setAltitude(float altitude) {
        float currentAltitude = Math.min(Math.max(altitude,
                Math.round(VisionPlusActivity.settings.gsMinAlt)), Math.round(VisionPlusActivity.settings.gsMaxAlt));
        VisionPlusActivity.settings.setPoiAlt(currentAltitude);

        // Progress comes from the clamped value, not the input, so dragging past a limit snaps the
        // bar back.
        altitudeSeekBar.setProgress((int) altitudeToProgress(currentAltitude));
        altitudeText.setText(getString(R.string.altitude_fmt, Tools.formatDistanceMetersWhole(currentAltitude)));
    }

    /**
     * Public so callers outside the dialog can set a subject height. The value is clamped to
     * -500..500 and stored, then the bar and label are updated; 650 is stored as 500 and shown at
     * progress 1000.
     */
    public void setSubjectHeight(float subjHeight) {
        float currentSubjHeight = Math.min(Math.max(subjHeight,
                Math.round(-500.0f)),
                Math.round(500.0f));
        VisionPlusActivity.settings.setPoiSubjAltitude(currentSubjHeight);

        gimbalAltitudeSeekBar.setProgress((int) gimbalAltitudeToProgress(currentSubjHeight));
        gimbalAltitudeText.setText(getString(R.string.subjheight_fmt, Tools.formatDistanceMetersWhole(currentSubjHeight)));
    }

    /**
     * Radius goes first because setRadius also re-limits the speed and updates the activity's
     * circle; altitude does not depend on it.
     */
    public void setRadiusAndAltitude (float radius, float altitude) {
        setRadius(radius);
        setAltitude(altitude);
    }

    /**
     * Clamps the radius to 5..500 for INSPIRE and 0..100 otherwise, matching the radius bar maxima
     * set in refreshViews.
     */
    private void setRadius(float radius) {
        float currentRadius = Math.max(VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE
                ? 5.0f : 0.0f, radius);
        currentRadius = Math.min(VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE
                ? 500.0f : 100.0f, currentRadius);
        VisionPlusActivity.settings.setPoiRadius(currentRadius);

        // The speed bar's maximum follows the radius. For INSPIRE it is the SDK angular-velocity
        // limit rounded half up, so 12.6 becomes 13; otherwise it is a fixed 16. setSpeed then
        // re-clamps the stored speed, because a new radius can lower the allowed maximum.
        float maxSpeed = VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE ?
                (float) DJIHotPointInitializationInfo.maxAngularVelocityForRadius(currentRadius) : 16.0f;
        speedSeekBar.setMax((int) Math.floor(maxSpeed + 0.5f));
        setSpeed(VisionPlusActivity.settings.poiSpeed);

        // Progress takes the stored radius truncated to an int. The activity is then given the new
        // radius for its circle, which needs the host to be a VisionPlusActivity.
        radiusSeekBar.setProgress((int) VisionPlusActivity.settings.poiRadius);
        radiusText.setText(getString(R.string.radius_fmt, Tools.formatDistanceMetersWhole(currentRadius)));

        ((VisionPlusActivity) getActivity()).updateCircle(VisionPlusActivity.settings.poiRadius);
    }

    /**
     * Pushes every stored setting into the widgets. Each bar's range is set before its value
     * because SeekBar.setProgress clamps to the current max. It runs from onStart and is public,
     * so it can also be called from outside.
     */
    public void refreshViews() {
        gimbalControlSwitch.setChecked(VisionPlusActivity.settings.poiGimbalCtrl);
        setAutoGimbal(VisionPlusActivity.settings.poiGimbalCtrl);

        // maxAltCalc is the negated, rounded minimum altitude, which shifts progress 0 to
        // gsMinAlt. The rounded gsMaxAlt, held between 50 and 2000, is added on top. With gsMinAlt
        // -20 and gsMaxAlt 120 the bar runs 0..140, meaning -20..120; with gsMinAlt 10 it runs
        // 0..110, meaning 10..120.
        int maxAltCalc = Math.round(VisionPlusActivity.settings.gsMinAlt < 0.0f
                ? Math.abs(VisionPlusActivity.settings.gsMinAlt)
                : (0 - VisionPlusActivity.settings.gsMinAlt));
        int maxAlt = maxAltCalc + Math.max(50, Math.min(2000, Math.round(VisionPlusActivity.settings.gsMaxAlt)));
        altitudeSeekBar.setMax(maxAlt);
        // setAltitude re-clamps and stores the altitude, so a value saved under other limits is
        // brought into the current range here.
        setAltitude(VisionPlusActivity.settings.poiAlt);

        // This always works out to 500 + 500 = 1000, which covers the -500..500 subject-height
        // range.
        int maxSubjHeightCalc = Math.round(Math.abs(-500));
        int maxSubjHeight = maxSubjHeightCalc + Math.max(500, Math.min(500, Math.round(500.0f)));
        gimbalAltitudeSeekBar.setMax(maxSubjHeight);
        setSubjectHeight(VisionPlusActivity.settings.poiSubjAltitude);

        radiusSeekBar.setMax(VisionPlusActivity.aircraftType == VisionPlusActivity.DroneModel.INSPIRE ? 500 : 100);
        // No separate speed call is needed: setRadius sets the speed bar's range and then its
        // value and label.
        setRadius(VisionPlusActivity.settings.poiRadius);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.poi_interestdirection_array, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interestDirectionSpinner.setAdapter(adapter);
        // animate is false, and the stored index is used directly as the list position.
        interestDirectionSpinner.setSelection(VisionPlusActivity.settings.poiIntDir, false);

        // Aircraft other than INSPIRE get a different navigation-mode list. Their selection is
        // capped at index 1 without changing the stored value.
        ArrayAdapter<CharSequence> navadapter = ArrayAdapter.createFromResource(getActivity(),
                VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE
                        ? R.array.poi_navigationmode_p2_array : R.array.poi_navigationmode_array, R.layout.custom_spinner_item);
        navadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        navigationModeSpinner.setAdapter(navadapter);
        navigationModeSpinner.setSelection(VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE
                ? Math.min(VisionPlusActivity.settings.poiNavMode, 1)
                : VisionPlusActivity.settings.poiNavMode, false);

        ArrayAdapter<CharSequence> surrAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.poi_surrounddirection_array, R.layout.custom_spinner_item);
        surrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surroundDirectionSpinner.setAdapter(surrAdapter);
        surroundDirectionSpinner.setSelection(VisionPlusActivity.settings.poiSurrDir, false);

        ascentFirstSwitch.setChecked(VisionPlusActivity.settings.poiAscentFirst);

        // Rows that do not apply to the aircraft are hidden: the gimbal rows for aircraft other
        // than INSPIRE, and ascent-first for INSPIRE. Their widgets are still loaded above.
        if (VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE) {
            gimbalAltitudeLayout.setVisibility(View.GONE);
            gimbalControlLayout.setVisibility(View.GONE);
        } else {
            ascentFirstLayout.setVisibility(View.GONE);
        }
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Notifies the listener before the dialog goes away. dismissAllowingStateLoss avoids the
     * exception a normal commit throws after the activity has saved its state. The back-stack pop
     * is then attempted, and an IllegalStateException from it is ignored.
     */
    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
        super.dismissAllowingStateLoss();
        try {
            getFragmentManager().popBackStack();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Callback for code that must know when this dialog closes; it receives the dialog itself.
     */
    public interface DismissListener {
        void onDismissed(DialogFragment dialog);
    }
}
