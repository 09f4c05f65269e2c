/*
 * Drop-down popup for choosing a flight mode or opening the account. Each icon tap posts an event
 * on the default EventBus and then usually dismisses the popup. Every dismissal also posts
 * ModePopupDismissedEvent. Selection is kept only as the icons' selected state: the click handler
 * sets it, and selectPoi, selectFocus and setAccountLabel set it without posting anything. The
 * constructor measures the content so that showAtAnchor can use its measured width.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.alnetra.visionplus2.Tools;
import de.greenrobot.event.EventBus;

/**
 * Flight-mode picker. Each icon posts its FlightMode through EventBus.getDefault().post, and at most one mode icon
 * shows as selected.
 */
public class ModeSwitchPopup extends PopupWindow {
    private View anchorView;
    private View contentView;
    private ImageView fpvIcon;
    private ImageView gsIcon;
    private ImageView followMeIcon;
    private TextView accountText;
    private ImageView panoIcon;
    private ImageView accountIcon;
    private ImageView poiIcon;
    private ImageView focusIcon;
    private LinearLayout poiLayout;
    private LinearLayout focusLayout;
    private LinearLayout modeLayout;
    public ModeSwitchPopup(Context context, View anchorView) {
        this.anchorView = anchorView;
        // The fresh LinearLayout only supplies layout parameters for inflation; with attachToRoot
        // false the inflated view is not added to it.
        this.contentView = LayoutInflater.from(context).inflate(R.layout.modeswitch,
                new LinearLayout(context), false);
        setContentView(this.contentView);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is set so that the outside-touch setting on the next line makes taps
        // outside the popup dismiss it.
        setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        setOutsideTouchable(true);
        this.fpvIcon = (ImageView) contentView.findViewById(R.id.modeswitch_fpv);
        this.gsIcon = (ImageView) contentView.findViewById(R.id.modeswitch_gs);
        this.followMeIcon = (ImageView) contentView.findViewById(R.id.modeswitch_followme);
        this.accountText = (TextView) contentView.findViewById(R.id.modeswitch_account_tv);
        this.panoIcon = (ImageView) contentView.findViewById(R.id.modeswitch_pano);
        this.accountIcon = (ImageView) contentView.findViewById(R.id.modeswitch_account);
        this.poiIcon = (ImageView) contentView.findViewById(R.id.modeswitch_poi);
        this.focusIcon = (ImageView) contentView.findViewById(R.id.modeswitch_focus);
        this.poiLayout = (LinearLayout) contentView.findViewById(R.id.modeswitch_poi_ly);
        this.focusLayout = (LinearLayout) contentView.findViewById(R.id.modeswitch_focus_ly);
        this.modeLayout = (LinearLayout) contentView.findViewById(R.id.modeswitch_ly);

        // The focus row is forced visible whatever the layout file declares.
        focusLayout.setVisibility(View.VISIBLE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.modeswitch_fpv) {
                    EventBus.getDefault().post(VisionPlusActivity.FlightMode.FPV);
                } else if (id == R.id.modeswitch_gs) {
                    EventBus.getDefault().post(VisionPlusActivity.FlightMode.GS);
                } else if (id == R.id.modeswitch_followme) {
                    EventBus.getDefault().post(VisionPlusActivity.FlightMode.FOLLOW_ME);
                } else if (id == R.id.modeswitch_poi) {
                    EventBus.getDefault().post(VisionPlusActivity.FlightMode.POI);
                } else if (id == R.id.modeswitch_focus) {
                    // On an INSPIRE the result depends on compact: when it is false the popup is
                    // dismissed first and the method returns before selection changes; when it is
                    // true the flow falls through to the selection reset below like the other
                    // modes.
                    if (VisionPlusActivity.droneModel != VisionPlusActivity.DroneModel.INSPIRE) {
                        EventBus.getDefault().post(VisionPlusActivity.FlightMode.FOCUS);
                    } else {
                        if (!VisionPlusActivity.compact) {
                            ModeSwitchPopup.this.dismiss();
                        }

                        EventBus.getDefault().post(VisionPlusActivity.FlightMode.FOCUS);

                        if (!VisionPlusActivity.compact) {
                            return;
                        }
                    }
                } else if (id == R.id.modeswitch_pano) {
                    EventBus.getDefault().post(VisionPlusActivity.FlightMode.PANO);
                } else if (id == R.id.modeswitch_account) {
                    EventBus.getDefault().post(new VisionPlusActivity.AccountClickedEvent());
                    ModeSwitchPopup.this.dismiss();
                    return;
                }
                // Clearing all six mode icons before selecting v keeps at most one mode marked.
                // The account icon is left out because it shows login state instead.
                ModeSwitchPopup.this.fpvIcon.setSelected(false);
                ModeSwitchPopup.this.gsIcon.setSelected(false);
                ModeSwitchPopup.this.followMeIcon.setSelected(false);
                ModeSwitchPopup.this.panoIcon.setSelected(false);
                ModeSwitchPopup.this.poiIcon.setSelected(false);
                ModeSwitchPopup.this.focusIcon.setSelected(false);

                v.setSelected(true);
                ModeSwitchPopup.this.dismiss();
            }
        };
        this.fpvIcon.setOnClickListener(clickListener);
        this.gsIcon.setOnClickListener(clickListener);
        this.followMeIcon.setOnClickListener(clickListener);
        this.panoIcon.setOnClickListener(clickListener);
        this.poiIcon.setOnClickListener(clickListener);
        this.focusIcon.setOnClickListener(clickListener);
        this.accountIcon.setOnClickListener(clickListener);

        // FPV starts selected until a click or selectPoi/selectFocus changes it.
        this.fpvIcon.setSelected(true);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The measurement is done here because showAtAnchor reads getMeasuredWidth before the
        // popup has been laid out.
        contentView.measure(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Every dismissal, including outside touches and those from the click handler, posts
     * ModePopupDismissedEvent.
     */
    public void dismiss() {
        // Super is called before posting, so subscribers see the popup already closed.
        super.dismiss();
        EventBus.getDefault().post(new VisionPlusActivity.ModePopupDismissedEvent());
    }

    /**
     * Marks POI as the only selected mode without posting a FlightMode event, so the popup can
     * mirror a mode change made elsewhere.
     */
    public void selectPoi() {
        this.gsIcon.setSelected(false);
        this.followMeIcon.setSelected(false);
        this.panoIcon.setSelected(false);
        this.poiIcon.setSelected(true);
        this.fpvIcon.setSelected(false);
        this.focusIcon.setSelected(false);
    }

    public void selectFocus() {
        this.gsIcon.setSelected(false);
        this.followMeIcon.setSelected(false);
        this.panoIcon.setSelected(false);
        this.poiIcon.setSelected(false);
        this.fpvIcon.setSelected(false);
        this.focusIcon.setSelected(true);
    }

    /**
     * When noAccount is true the label argument is ignored: the login string is shown and the icon
     * is unselected.
     */
    public void setAccountLabel(boolean noAccount, String label) {
        if (noAccount) {
            this.accountText.setText(R.string.login);
            this.accountIcon.setSelected(false);
        } else {
            this.accountText.setText(label);
            this.accountIcon.setSelected(true);
        }
    }

    public void showAtAnchor() {
        // The x offset is measured from the anchor's left edge, so the popup's right edge ends 100
        // px to the right of it. For example, a 400 px wide content gives an offset of -300.
        showAsDropDown(this.anchorView, 100 - this.contentView.getMeasuredWidth(), 0);
        Tools.hideSystemUi(this.contentView);
    }
}
