/*
 * This is a VR settings panel that reads and writes the shared static VisionPlusActivity.settings
 * object. onFinishInflate looks up every child widget and then wires their listeners, so the
 * fields are null until inflation has finished. updateValues copies the current settings back into
 * the labels and switches. Depth and UI-enable changes post a VrSettingsChangedEvent on the
 * greenrobot EventBus, and the exit title posts an ExitVrEvent. Head-tracking, gimbal-speed and
 * aspect changes only write settings.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;

public class CardboardOverlaySettingsView extends LinearLayout {

    private ImageView settingsButton;

    private LinearLayout controlsLayout;

    private ImageView depthMinusButton;
    private ImageView depthPlusButton;
    private TextView depthText;

    private Switch headTrackingSwitch;

    private ImageView gimbalMinusButton;
    private ImageView gimbalPlusButton;
    private TextView gimbalSpeedText;

    private Switch enableUiSwitch;

    private TextView exitVrTitle;

    private Switch aspectSwitch;
    private TextView aspectTitle;

    /**
     * Format for the aspect title. It receives one string argument, either the immersive or the
     * 16:9 text, in updateValues.
     */
    private final String aspectFormat;
    private final String aspectWideText;
    private final String aspectImmersiveText;

    public CardboardOverlaySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All three strings are resolved once here, so updateValues can build the title without
        // further resource lookups.
        aspectFormat = context.getResources().getString(R.string.vr_aspect_format);
        aspectWideText = context.getResources().getString(R.string.vr_aspect_16_9);
        aspectImmersiveText = context.getResources().getString(R.string.vr_aspect_immersive);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview, lookups and listeners are skipped and every widget field
        // stays null, so updateValues cannot run there.
        if (isInEditMode()) {
            return;
        }

        settingsButton = (ImageView)findViewById(R.id.cardboard_settings_btn);
        controlsLayout = (LinearLayout)findViewById(R.id.cardboard_settings_controls);

        depthMinusButton = (ImageView)findViewById(R.id.depthminus);
        depthPlusButton = (ImageView)findViewById(R.id.depthplus);
        depthText = (TextView)findViewById(R.id.depthtext);

        headTrackingSwitch = (Switch)findViewById(R.id.vr_headtracking_sw);

        gimbalMinusButton = (ImageView)findViewById(R.id.gimbalminus);
        gimbalPlusButton = (ImageView)findViewById(R.id.gimbalplus);
        gimbalSpeedText = (TextView)findViewById(R.id.gimbalspeedtext);

        enableUiSwitch = (Switch)findViewById(R.id.vr_enableui_sw);

        exitVrTitle = (TextView)findViewById(R.id.exitvr_title);

        aspectSwitch = (Switch)findViewById(R.id.vr_aspect_sw);
        aspectTitle = (TextView)findViewById(R.id.vr_aspect_title);

        // Listeners are attached only after all fields are assigned, because the anonymous
        // listeners dereference those fields.
        setupListeners();
    }

    /**
     * Calling setChecked on a switch whose state differs fires its checked-change listener. That
     * listener writes the same value back into settings, and for enable-UI it also posts an event.
     * The aspect listener calls this method again, but the second pass finds the states already
     * set, so the recursion stops there.
     */
    public void updateValues() {
        // String.format without a locale uses the default locale, so the decimal separator may be
        // a comma; 0.016 shows as 0.016 or 0,016.
        depthText.setText(String.format("%.3f", VisionPlusActivity.settings.vrDepthOffset));

        // The float speed is truncated for display, so 2.0 shows as 2.
        gimbalSpeedText.setText(String.format("%d", (int)VisionPlusActivity.settings.vrGimbalSpeed));

        headTrackingSwitch.setChecked(VisionPlusActivity.settings.vrHeadTracking);
        enableUiSwitch.setChecked(VisionPlusActivity.settings.vrEnableUi);
        // Only vrAspect 1 counts as immersive, which means the switch is checked; any other value
        // shows unchecked with the 16:9 text.
        aspectSwitch.setChecked(VisionPlusActivity.settings.vrAspect == 1);
        aspectTitle.setText(String.format(aspectFormat,
            VisionPlusActivity.settings.vrAspect == 1 ? aspectImmersiveText : aspectWideText));
    }

    private void setupListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles between VISIBLE and INVISIBLE, so the hidden panel keeps its space
                // in the layout. If the panel starts GONE, the first tap makes it VISIBLE.
                controlsLayout.setVisibility(
                    controlsLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                controlsLayout.requestLayout();
            }
        });

        depthMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depth moves in steps of 0.005 and is shown with three decimals, e.g. 0.020
                // becomes 0.015. There is no bound here; any limit belongs to setVrDepthOffset.
                VisionPlusActivity.settings.setVrDepthOffset(VisionPlusActivity.settings.vrDepthOffset - 0.005f);
                // The label is refreshed from settings, so it shows whatever value the setter
                // actually stored.
                updateValues();
                // The event is posted so that other components can reapply the depth. The gimbal
                // buttons below post nothing.
                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VrSettingsChangedEvent());
            }
        });

        depthPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same 0.005 step upward, for example 0.015 becoming 0.020. Repeated
                // float steps can drift slightly, which the three-decimal display hides.
                VisionPlusActivity.settings.setVrDepthOffset(VisionPlusActivity.settings.vrDepthOffset + 0.005f);
                updateValues();
                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VrSettingsChangedEvent());
            }
        });

        headTrackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This only stores the value; no event is posted and no labels are refreshed.
                VisionPlusActivity.settings.setVrHeadTracking(isChecked);
            }
        });

        gimbalMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed is clamped to at least 1, so 3 becomes 2 and 1 stays 1.
                VisionPlusActivity.settings.setVrGimbalSpeed(Math.max(1.0f, VisionPlusActivity.settings.vrGimbalSpeed - 1.0f));
                updateValues();
            }
        });

        gimbalPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed is capped at 4, so the buttons keep it in the range 1 to 4.
                VisionPlusActivity.settings.setVrGimbalSpeed(Math.min(4.0f, VisionPlusActivity.settings.vrGimbalSpeed + 1.0f));
                updateValues();
            }
        });

        enableUiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VisionPlusActivity.settings.setVrEnableUi(isChecked);
                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.VrSettingsChangedEvent());
            }
        });

        exitVrTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit itself is left to subscribers of ExitVrEvent; this view changes no
                // state.
                de.greenrobot.event.EventBus.getDefault().post(new VisionPlusActivity.ExitVrEvent());
            }
        });

        aspectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to 1 (immersive) and unchecked to 0. updateValues then rewrites the
                // title to match.
                VisionPlusActivity.settings.setVrAspect(isChecked ? 1 : 0);
                updateValues();
            }
        });
    }
}
