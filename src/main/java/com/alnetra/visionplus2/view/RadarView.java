/*
 * This radar places an aircraft icon and an optional anchor (rc) icon around a circle, rotated by
 * compass heading. updatePosition filters its GPS input and calls handleData, which computes
 * bearing and distance with computeBearing. updateLayout turns those results into image margins.
 * The farther of the target and the anchor, but never less than 400, maps to the circle's edge,
 * and the ring view receives the same distance. Compass events arrive through
 * onEventBackgroundThread and are batched into one delayed RadarHandler message.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.Tools;

import java.lang.ref.WeakReference;

public class RadarView extends RelativeLayout {

    private RelativeLayout leftLayout = null;
    private ImageView rcImage = null;
    private ImageView aircraftImage = null;
    private RadarAttitudeView attitudeView = null;

    /**
     * This is written by onEventBackgroundThread and read by updateLayout.
     */
    private int heading = 0;
    private Display display = null;

    private Context context;
    private Handler handler = null;
    private float aircraftRotation = 0;
    private boolean dataValid = false;
    private int lastHeading = 0;
    private int headingDegrees = 0;
    private int displayRotation = 0;

    private Drawable aircraftIcon = null;

    private double anchorLatitude = 0f;
    private double anchorLongitude = 0f;
    private double targetLatitude = 0f;
    private double targetLongitude = 0f;
    private double ownLatitude = 0f;
    private double ownLongitude = 0f;

    private boolean hasAnchor = false;
    private float targetBearing = 0f;
    private float targetDistance = 0f;
    private float anchorBearing = 0f;
    private float anchorDistance = 0f;
    /**
     * This is shared scratch space: computeBearing writes the bearing to [0] and the distance to
     * [1]. Callers must copy both before the next call.
     */
    private float[] result = new float[2];

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initResources();
    }

    private void initResources() {
        aircraftIcon = this.context.getResources().getDrawable(R.drawable.radar_aircraft_icon);
        handler = new RadarHandler(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftLayout = (RelativeLayout)findViewById(R.id.attitude_left_ly);
        rcImage = (ImageView)findViewById(R.id.attitude_rc_img);
        aircraftImage = (ImageView)findViewById(R.id.attitude_aircraft_img);
        attitudeView = (RadarAttitudeView)findViewById(R.id.attitude_radar_view);
        // 400 gives 4 ring lines of 100, matching the 400 minimum display distance used in
        // updateLayout.
        attitudeView.setLineDistance(400);
        reset();
    }

    private void reset() {
        updateLayout(true);
        clearPositions();
    }

    private void clearPositions() {
        anchorLatitude = 0f;
        anchorLongitude = 0f;
        targetLatitude = 0f;
        targetLongitude = 0f;
        ownLatitude = 0f;
        ownLongitude = 0f;
        hasAnchor = false;
        targetBearing = 0f;
        targetDistance = 0f;
        anchorBearing = 0f;
        anchorDistance = 0f;
    }

    private void updateLayout(boolean isInit) {
        // Before measurement the width is 0, which takes the centered branch below.
        int size = leftLayout.getMeasuredWidth();
        if (size <= 0 || isInit) {
            RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)aircraftImage.getLayoutParams();
            // Centering is added here and removed later with addRule(..., 0), so the explicit
            // margins can take effect.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            aircraftImage.setLayoutParams(params);
            aircraftImage.setRotation(0);
            aircraftImage.setScaleX(1.0f);
            aircraftImage.setScaleY(1.0f);

            params = (RelativeLayout.LayoutParams)rcImage.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rcImage.setLayoutParams(params);
            attitudeView.setDistance(0);
            return;
        }

        // displayDistance is the largest of the target distance, the anchor distance and 400. For
        // example, a target at 250 and an anchor at 900 give 900.
        float displayDistance = targetDistance;
        if (targetDistance < anchorDistance) {
            displayDistance = anchorDistance;
        }
        if (displayDistance < 400) {
            displayDistance = 400;
        }

        if (hasAnchor) {
            rcImage.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rcImage.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

            float margin = 0;
            int canvasSize = Math.round(size - margin);
            int contentWRC = rcImage.getWidth();
            int contentHRC = rcImage.getHeight();
            // Half the free space serves as both the center offset and the radius, so a point at
            // displayDistance lands on the circle's edge.
            int startXRC = Math.round((canvasSize - contentWRC) / 2f);
            int startYRC = Math.round((canvasSize - contentHRC) / 2f);
            int marginHalf = Math.round(margin / 2f);
            // With heading 0, a bearing of 270 gives angle 0, which puts the icon at the right
            // edge at mid-height. Screen y grows downward, so the sine term is subtracted.
            double angleRad = Math.toRadians(anchorBearing - 270 + heading);
            // The distances are equal exactly when the anchor is the farthest point, which places
            // it on the edge.
            if (anchorDistance == displayDistance)
            {
                params.leftMargin = (int)(marginHalf + startXRC + startXRC * Math.cos(angleRad));
                params.topMargin = (int)(marginHalf + startYRC - startYRC * Math.sin(angleRad));
            }
            else
            {
                // The offset is scaled by anchorDistance / displayDistance, so an anchor at 450 of
                // 900 sits halfway to the edge.
                params.leftMargin = (int)(marginHalf + startXRC + anchorDistance * Math.cos(angleRad) * startXRC / displayDistance);
                params.topMargin = (int)(marginHalf + startYRC - startYRC * (Math.sin(angleRad) * anchorDistance) / displayDistance);
            }

            rcImage.setLayoutParams(params);
        }
        else
        {
            // With no anchor, the rc icon is hidden and takes no space.
            rcImage.setVisibility(GONE);
        }

        float rate = computeScale(targetDistance);
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams)aircraftImage.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

        float margin = 0;
        int canvasSize = Math.round(size - margin);
        // The aircraft uses the drawable's intrinsic size, while the rc icon uses its current view
        // size, which is 0 before layout.
        int contentW = aircraftIcon.getIntrinsicWidth();
        int contentH = aircraftIcon.getIntrinsicHeight();
        int startX = Math.round((canvasSize - contentW) / 2f);
        int startY = Math.round((canvasSize - contentH) / 2f);
        int marginHalf = Math.round(margin / 2f);
        double angleRad = Math.toRadians(targetBearing - 270 + heading);
        if (targetDistance >= displayDistance){
            params.leftMargin = (int)(marginHalf + startX + startX * Math.cos(angleRad));
            params.topMargin = (int)(marginHalf + startY - startY * Math.sin(angleRad));
        }
        else{
            params.leftMargin = (int)(marginHalf + startX + targetDistance * Math.cos(angleRad) * startX / displayDistance);
            params.topMargin = (int)(marginHalf + startY - Math.sin(angleRad) * targetDistance * startY / displayDistance);
        }

        aircraftImage.setLayoutParams(params);
        // The icon is turned by its own rotation minus heading minus 90, the same heading offset
        // applied to its position.
        aircraftImage.setRotation(aircraftRotation - heading - 90);
        aircraftImage.setScaleX(rate);
        aircraftImage.setScaleY(rate);
        // The rings follow the same scale as the icon positions.
        attitudeView.setDistance(displayDistance);
    }

    /**
     * At 400 or less the result is 1.0, and at 2000 or more it is 0.6. In between the formula
     * applies, so 1200 gives 0.6 × 0.5 + 0.4 = 0.7.
     */
    private float computeScale(float targetDistance) {
        float rate = 0.6f;
        if (targetDistance >= 2000) {
            rate = 0.6f;
        }
        else if (targetDistance > 400) {
            rate = 0.6f * ((2000 - targetDistance) / (2000 - 400)) + 0.4f;
        }
        else {
            rate = 1.0f;
        }

        return rate;
    }

    private void handleData(int gpsCount, double targetLa, double targetLo, float aircraftRotation,boolean isChanged)
    {
        // This counts the four coordinates that are valid. Invalid target coordinates leave the
        // previously stored target in place.
        int count = 0;
        if (Tools.isValidLatitude(ownLatitude)) {
            count++;
        }
        if (Tools.isValidLongitude(ownLongitude)) {
            count++;
        }
        if (Tools.isValidLatitude(targetLa)) {
            targetLatitude = targetLa;
            count++;
        }
        if (Tools.isValidLongitude(targetLo)) {
            targetLongitude = targetLo;
            count++;
        }
        // Data counts as valid only with a nonzero GPS count and all four coordinates valid.
        dataValid = gpsCount != 0 && count >= 4;

        // The rotation is stored even when the data is invalid, so the icon still turns.
        this.aircraftRotation = aircraftRotation;
        if (dataValid && isChanged) {
            // The anchor is computed first, and its bearing and distance are copied out before the
            // target call overwrites result.
            if (hasAnchor) {
                computeBearing(ownLatitude, ownLongitude, anchorLatitude, anchorLongitude);
                anchorBearing = result[0];
                anchorDistance = result[1];
            }

            computeBearing(ownLatitude, ownLongitude, targetLatitude, targetLongitude);
            targetBearing = result[0];
            targetDistance = result[1];
        }
        // The layout runs even when the data is invalid, using the last computed bearings.
        updateLayout(false);
    }

    /**
     * The sine is the latitude leg, measured at the end longitude, divided by the full distance.
     * asin gives the angle from the east-west line, and the branches below place it in a quadrant.
     * North-east stays 0 to 90, north-west becomes 180 minus the angle, south-west becomes 180
     * plus the angle, and south-east becomes 360 minus the angle. A point due north gives sin 1,
     * and the equal-longitude branch turns 90 into 180 - 90 = 90.
     */
    private void computeBearing(double startLa, double startLo, double endLa, double endLo)
    {
        result[0] = 0f;
        result[1] = 0f;
        float distance = Tools.distanceMeters(startLa, startLo, endLa, endLo);
        result[1] = distance;
        // A zero distance gives bearing 0 and avoids dividing by zero.
        if (distance <= 0)
        {
            result[0] = 0f;
            return;
        }

        double sin = Tools.distanceMeters(startLa, endLo, endLa, endLo) / distance;
        double angle = Math.toDegrees(Math.asin(sin));
        if (endLa <= startLa)
        {
            if (endLo > startLo) {
                angle = 360 - angle;
            }
            else {
                angle += 180;
            }
        }
        else
        {
            if (endLo <= startLo) {
                angle = 180 - angle;
            }
        }
        // asin returns NaN when rounding pushes the ratio above 1; that case falls back to 0.
        if (Double.isNaN(angle)) {
            angle = 0;
        }
        result[0] = (float)angle;
    }

    /**
     * isChanged makes handleData recompute the bearings, while layoutChanged alone only decides
     * whether handleData runs at all.
     */
    public void updatePosition(int gpsCount, double targetLa, double targetLo, float aircraftRotation, double ownLa, double ownLo, double anchorLa, double anchorLo) {
        boolean isChanged = false;
        boolean layoutChanged = false;
        // The new anchor is compared with the stored one before it is overwritten below.
        if (anchorLa != anchorLatitude || anchorLo != anchorLongitude) {
            layoutChanged = true;
            isChanged = true;
        }

        // hasAnchor is never cleared here, so a later invalid anchor keeps the old one; only
        // clearPositions resets it.
        if (Tools.isValidLatitude(anchorLa) && Tools.isValidLongitude(anchorLo)) {
            hasAnchor = true;
            anchorLatitude = anchorLa;
            anchorLongitude = anchorLo;
        }

        // Without an anchor, an anchor change triggers nothing.
        if (!hasAnchor) {
            isChanged = false;
            layoutChanged = false;
        }

        if (Tools.isValidLatitude(ownLa) && Tools.isValidLongitude(ownLo)) {
            // The target is compared with the stored target, which handleData updates later. Only
            // the own position is stored here.
            if (ownLatitude != ownLa || ownLongitude != ownLo || targetLatitude != targetLa || targetLongitude != targetLo) {
                ownLatitude = ownLa;
                ownLongitude = ownLo;
                layoutChanged = true;
                isChanged = true;
            }
        }
        // A rotation change alone still refreshes the layout
        if (aircraftRotation != this.aircraftRotation){
            layoutChanged = true;
        }
        if (layoutChanged) {
            handleData(gpsCount, targetLa, targetLo, aircraftRotation, isChanged);
        }
    }

    /**
     * values[0] is converted from radians to whole degrees. Changes of 2 degrees or less are
     * ignored, so with a last value of 10, 12 is dropped and 13 is applied.
     */
    public void onEventBackgroundThread(float[] values){
        headingDegrees = (int) Math.toDegrees(values[0]);

        if (Math.abs(headingDegrees - lastHeading) > 2) {
            // The stored value is recorded before the 180 adjustment, so later comparisons use the
            // unadjusted reading.
            lastHeading = headingDegrees;

            displayRotation = getDisplayRotation();
            // On ROTATION_270 the heading is shifted by 180 degrees.
            if (displayRotation == Surface.ROTATION_270) {
                headingDegrees += 180;
            }

            heading = headingDegrees;

            // Only one message is pending at a time, so the layout runs 200 ms later with whatever
            // heading is latest.
            if (!handler.hasMessages(RadarHandler.MSG_UPDATE_LAYOUT)) {
                handler.sendEmptyMessageDelayed(RadarHandler.MSG_UPDATE_LAYOUT, 200);
            }
        }
    }

    private int getDisplayRotation() {
        // The default display is looked up once and cached.
        if (display == null)
            display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getRotation();
    }

    public void show() {
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    public void hide() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    private static final class RadarHandler extends Handler {
        /**
         * 0x1000 is 4096.
         */
        static final int MSG_UPDATE_LAYOUT = 0x1000;

        private final WeakReference<RadarView> viewRef;

        public RadarHandler(RadarView view) {
            // Looper.myLooper is the looper of the thread that builds the view. updateLayout
            // changes views, so this needs to be the UI thread.
            super(Looper.myLooper());
            viewRef = new WeakReference<RadarView>(view);
        }

        @Override
        public void handleMessage(Message message) {
            RadarView view = viewRef.get();
            if (view != null) {
                switch (message.what) {
                case MSG_UPDATE_LAYOUT:
                    view.updateLayout(false);
                    break;

                default:
                    break;
                }
            }
        }
    };

}
