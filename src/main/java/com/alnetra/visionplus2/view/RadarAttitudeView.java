/*
 * This draws concentric range rings whose spacing shifts continuously as the displayed distance
 * moves between powers of two. setDistance and setLineDistance store values and request a redraw.
 * drawRings then takes the fractional part of log2(distance / (100 × lineDistance)) from
 * computeFraction. That fraction sets both the ring spacing and the fade of alternate rings.
 */
package com.alnetra.visionplus2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnetra.visionplus2.R;
import com.alnetra.visionplus2.Tools;

public class RadarAttitudeView extends View {

    private int baseDistance = 100;

    /**
     * The alpha is 0x77, which is 119 of 255, or about 47% opaque white.
     */
    private int ringColor = 0x77FFFFFF;
    private float distance = 0;
    private int lineDistance = 4;
    private int strokeWidth = 0;
    private final Paint paint = new Paint();

    public RadarAttitudeView(Context context) {
        this(context, null);
    }

    public RadarAttitudeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarAttitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void drawRings(Canvas canvas) {
        // Only the width is used: the center is (diameter/2, diameter/2), so the view is treated
        // as square.
        float diameter = getWidth() - 2;
        float fraction = computeFraction(distance);
        // div runs from 4 at fraction 0 toward 8 as the fraction nears 1. Fraction 0 puts rings
        // every radius/4, and fraction 0.5 puts them every radius/6.
        float div = 4f * (1f + fraction);
        float stride = diameter * 0.5f / div;
        float radius = diameter * 0.5f;

        int fadedRingColor = fadedColor(fraction);

        paint.setColor(ringColor);
        canvas.drawCircle(diameter * 0.5f, diameter * 0.5f, radius, paint);

        int ringNum = 1;
        float strideMagnified = stride;
        // The loop draws rings at multiples of stride that lie strictly inside the outer circle
        // drawn above.
        while (true) {
            if (strideMagnified >= radius) {
                break;
            }

            // Every other ring fades with the fractional zoom level
            if (ringNum % 2 == 0) {
                paint.setColor(ringColor);
            } else {
                paint.setColor(fadedRingColor);
            }
            canvas.drawCircle(diameter * 0.5f, diameter * 0.5f, strideMagnified, paint);
            strideMagnified = stride * (++ ringNum);
        }
    }

    private float computeFraction(float dis) {
        float fraction = 0f;
        if (dis != baseDistance * lineDistance && dis != 0)
        {
            // This is log2 of the distance over 100 × lineDistance. With lineDistance 4, a
            // distance of 566 gives 0.5 and 800 gives exactly 1, whose fraction is 0. The int cast
            // truncates toward zero, so the fraction keeps the sign of the logarithm.
            float magnification = (float)(Math.log(dis / (baseDistance * lineDistance)) / Math.log(2));
            fraction = magnification - (int)magnification;
        }
        return fraction;
    }

    private int fadedColor(float fraction) {
        // Fraction 0 keeps alpha at 119, and fraction 0.5 halves it to 59.
        int alpha = (int)(Color.alpha(ringColor) * (1f - fraction));

        return Color.argb(alpha, Color.red(ringColor), Color.green(ringColor), Color.blue(ringColor));
    }

    private void initPaint() {
        if (isInEditMode()) {
            return;
        }

        paint.setAntiAlias(true);
        // drawRings replaces this color with ringColor before anything is drawn.
        paint.setColor(getContext().getResources().getColor(R.color.gensetting_hover));
        paint.setStyle(Paint.Style.STROKE);
        strokeWidth = Tools.dpToPx(getContext(), 1);
        // The stroke is capped at 2 px whatever the screen density.
        if (strokeWidth > 2) {
            strokeWidth = 2;
        }
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRings(canvas);
    }

    public void setDistance(float dis) {
        if (distance != dis) {
            distance = dis;
            // postInvalidate can be called from any thread. An unchanged distance skips the
            // redraw.
            postInvalidate();
        }
    }

    public void setLineDistance(int lineDistanceM) {
        // This uses integer division: 400 gives 4 lines of 100, and below 200 one line.
        lineDistance = Math.max(1, lineDistanceM / baseDistance);
        postInvalidate();
    }
}
