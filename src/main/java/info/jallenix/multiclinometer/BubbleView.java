/*
 * Draws a circular bubble level from mainActivity.x, y and z, with rings graduated in degrees or
 * percent slope and a pinch-adjustable zoom. onDraw computes the tilt from the z axis and places
 * the bubble either from the raw x and y or, after onSetZero, from the tilt relative to a captured
 * reference. It then clamps the bubble inside the rim and paints the background, grid, readout
 * text and bubble, in that order. appearanceState picks one of three colour schemes, and
 * setAppearance rebuilds the bubble gradient from the size fields set in onSizeChanged. Touch only
 * changes scale, which multiplies both the bubble offset and the ring radii.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BubbleView extends View {

    Paint bubblePaint = new Paint();
    Paint paint = new Paint();
    MainActivity mainActivity;

    Path path = new Path();

    float width;
    float height;
    float radius;
    float cx;
    float cy;
    float x;
    float y;
    float dotRadius;
    /**
     * Zoom factor applied to the bubble offset and ring radii; onTouchEvent keeps it within 0.5 to
     * 40.
     */
    float scale = 1f;
    /**
     * Finger spacing at the previous two-pointer event; -1 means there is no previous sample.
     */
    float distance = -1f;
    /**
     * Colour scheme index, cycling through 0, 1 and 2.
     */
    int appearanceState = 0;
    boolean setZero = false;
    /**
     * Tilt in radians captured when zeroing was switched on.
     */
    double theta0 = 0;

    public BubbleView(Context context) {
        super(context);
        init(context);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mainActivity = (MainActivity) context;
    }

    @Override
    protected void onSizeChanged(int width, int height,
                                 int oldwidth, int oldheight) {
        this.width = width;
        this.height = height;
        radius = Math.min(width, height) / 2f;
        dotRadius = radius / 10f;
        cx = width / 2f;
        cy = height / 2f;
        // Must run after cx, cy and dotRadius are set, because the gradient is built at those
        // coordinates.
        setAppearance();
        paint.setStrokeWidth(radius / 80f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 2f);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Angle between the vector and the z axis: 0 when x and y are zero, and π/2 when z is
        // zero.
        double tilt = Math.atan2(Math.sqrt(mainActivity.x * mainActivity.x + mainActivity.y * mainActivity.y), mainActivity.z);

        if (setZero) {
            // Azimuth of the tilt; the relative tilt is projected back along it so the bubble
            // keeps its direction.
            double p = Math.atan2(mainActivity.y, mainActivity.x);
            x = scale*radius*(float) (Math.sin(tilt - theta0) * Math.cos(p));
            y = scale*radius*(float) (Math.sin(tilt - theta0) * Math.sin(p));
        }
        else {
            x = scale*radius*(float) mainActivity.x;
            y = scale*radius*(float) mainActivity.y;
        }
        // keep the bubble inside the level's rim
        float v = (float) Math.max(Math.sqrt(x * x + y * y),0.92f*radius - dotRadius) / (0.92f*radius - dotRadius);
        x /= v;
        y /= v;

        paint.setStyle(Paint.Style.FILL);
        if (appearanceState == 0)
            paint.setColor(0xFFFFFFFF);
        else {
            if (appearanceState == 1)
                paint.setColor(0xFF000000);
            else
                paint.setColor(0xFF335577);
        }
        canvas.drawCircle(cx, cy, radius, paint);
        drawGrid(canvas);
        paint.setStyle(Paint.Style.FILL);
        if (appearanceState == 2)
            paint.setColor(0xC0FF8000);
        else {
            if (appearanceState == 1)
                paint.setColor(0xC099BBDD);
            else
                paint.setColor(0xC0557799);
        }
        // The text is drawn in the rotated frame so it reads upright, then the rotation is undone
        // so the bubble offset is applied in screen axes.
        canvas.rotate(mainActivity.orientation, cx, cy);
        paint.setTextSize(mainActivity.degrees? radius / 2f : radius / 3f);
        if (mainActivity.degrees) {
            double theta = setZero ? tilt - theta0 : tilt;
            canvas.drawText(mainActivity.dec.format(theta * (180 / Math.PI)) + "°", cx, cy - radius / 4f, paint);
        }
        else {
            double theta = setZero ? tilt - theta0 : tilt;
            // Percent slope is 100·tan θ, which is about 11459 at 89.5°, so readings at or beyond
            // ±10000 are shown as infinity.
            float m = (float) (100*Math.tan(theta));
            if (m >= 10000)
                m = Float.POSITIVE_INFINITY;
            else if (m <= -10000)
                m = Float.NEGATIVE_INFINITY;
            canvas.drawText(mainActivity.dec.format(m) + "%", cx, cy - radius / 4f, paint);
        }
        canvas.rotate(-mainActivity.orientation, cx,cy);
        // y is negated because canvas y grows downward.
        canvas.translate(x,-y);

        // The gradient is positioned in canvas coordinates, so the translation carries it with the
        // dot and keeps it centred on the bubble.
        canvas.drawCircle(cx, cy, dotRadius, bubblePaint);

    }

    public void setAppearance() {
        float[] pos;
        int[] colors;
        if (appearanceState == 0) {
            pos = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
            colors = new int[]{0x800000FF, 0x800000FA, 0x800000EA, 0x800000CC, 0x80000099, 0x80000000};
        }
        else {
            if (appearanceState == 1) {
                pos = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
                colors = new int[]{0xC0FF0000, 0xC0FA0000, 0xC0EA0000, 0xC0CC0000, 0xC0990000, 0xC0000000};
            }
            else {
                pos = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};
                colors = new int[]{0xC000FF00, 0xC000FA00, 0xC000EA00, 0xC000CC00, 0xC0009900, 0xC0000000};
            }
        }
        bubblePaint.setShader(new RadialGradient(cx, cy, dotRadius, colors, pos, Shader.TileMode.CLAMP));
        bubblePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Advances to the next scheme, wrapping 2 back to 0, and rebuilds the gradient; no redraw is
     * requested here.
     */
    public void shiftAppearance() {
        appearanceState = (appearanceState + 1)%3;
        setAppearance();
    }

    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        if (mainActivity.degrees) {
            // Each ring is drawn at m/divscale degrees, with step as the gap between m values and
            // a as the last m; a scale above 20 gives rings every 0.1° up to 4°, and scale 1 gives
            // rings every 5° up to 90°.
            int divscale = 1;
            int a = 80;
            int step = 5;

            if (scale > 20) {
                divscale = 10;
                a = 40;
                step = 1;
            }
            else if(scale > 10) {
                divscale = 10;
                step = 2;
            }
            else if(scale > 4) {
                divscale = 10;
                a = 200;
            }
            else if(scale > 2) {
                step = 1;
                a = 40;
            }
            else {
                a = scale<1 ? 90 : 90;
                step = scale<1 ? 5 : 2;
            }
            for (int m = step; m <= a; m += step) {
                double theta1 = (Math.PI / divscale) / 180 * m;
                // Uses the same sine mapping as the zeroed bubble, so at scale 1 and radius 100
                // the 30° ring sits at 50; rings inside the centre dot or beyond the rim are
                // skipped.
                float r = scale*radius*(float) Math.sin(theta1);
                if (dotRadius < r && r < radius){
                    // Every tenth m is drawn stronger, which is every 10° at divscale 1 and every
                    // 1° at divscale 10.
                    if (m % 10 == 0)
                        paint.setColor(appearanceState == 0 ? 0x40000000 : 0x80FFFFFF);
                    else
                        paint.setColor(appearanceState == 0 ? 0x20000000 : 0x40FFFFFF);
                    canvas.drawCircle(cx, cy, r, paint);
                }
            }
        }
        else {
            // Follows the degree grid scheme but in percent slope; b is the last m in the zoom
            // band above 6 and up to 15, and it is also where the steep-slope rings start.
            int divscale = 1;
            int a = 80;
            int b = 200;
            int step = 5;

            if (scale > 30) {
                divscale = 10;
                a = 40;
                step = 1;
            }
            else if(scale > 15) {
                divscale = 10;
                step = 2;
            }
            else if(scale > 6) {
                divscale = 10;
                a = b;
            }
            else if(scale > 3) {
                step = 1;
                a = 40;
            }
            else {
                a = scale<1.5 ? 100 : 100;
                step = scale<1.5 ? 5 : 2;
            }


            for (int m = step; m <= a; m += step) {
                float slope = m / 100f / divscale;

                // slope/√(slope²+1) equals sin(atan(slope)), which keeps these rings consistent
                // with the degree grid; 100% lands at 0.707 of scale·radius.
                float r = scale*radius*slope / (float) Math.sqrt(slope * slope + 1f);
                if (dotRadius < r && r < radius){
                    if (m % 10 == 0)
                        paint.setColor(appearanceState == 0 ? 0x40000000 : 0x80FFFFFF);
                    else
                        paint.setColor(appearanceState == 0 ? 0x20000000 : 0x40FFFFFF);
                    canvas.drawCircle(cx, cy, r, paint);
                }
            }
            // At low zoom this adds rings for 200% to 1000% in 100% steps, plus a final ring at
            // scale·radius, the limit for a vertical slope.
            if (scale < 2) {
                for (int y = b; y <= 1000; y += 100) {
                    float slope = y / 100f;
                    float r = scale * radius * slope / (float) Math.sqrt(slope * slope + 1f);
                    if (dotRadius < r && r < radius) {
                        if (y % 10 == 0)
                            paint.setColor(appearanceState == 0 ? 0x40000000 : 0x80FFFFFF);
                        else
                            paint.setColor(appearanceState == 0 ? 0x20000000 : 0x40FFFFFF);
                        canvas.drawCircle(cx, cy, r, paint);
                    }
                }
                float r = scale*radius;
                if (dotRadius < r && r < radius) {
                    paint.setColor(appearanceState == 0 ? 0x40000000 : 0x80FFFFFF);
                    canvas.drawCircle(cx, cy, r, paint);
                }
            }
        }
        // Draws twenty-four spokes every 15°, stronger every 90°; the 24 rotations total 360°,
        // which leaves the canvas as it was.
        for (int g = 0; g < 360; g+=15) {
            if (g % 90 == 0)
                paint.setColor(appearanceState == 0 ? 0x40000000 : 0x80FFFFFF);
            else
                paint.setColor(appearanceState == 0 ? 0x20000000 : 0x40FFFFFF);
            // Spokes end at the rim once zoomed in, and at scale·radius when zoomed out below 1.
            canvas.drawLine(cx + dotRadius, cy, cx + Math.min(1,scale) * radius, cy, paint);
            canvas.rotate(15, cx, cy);
        }
        paint.setColor(appearanceState == 0 ? 0xFF000000 : 0xFFFFFFFF);
        canvas.drawCircle(cx, cy, dotRadius, paint);
    }

    /**
     * Each call flips zeroing; switching it on captures the current tilt, and the delta view is
     * shown only while zeroing is on.
     */
    public void onSetZero(View v) {
        setZero = !setZero;
        if (setZero)
            theta0 = Math.atan2(Math.sqrt(mainActivity.x * mainActivity.x + mainActivity.y * mainActivity.y), mainActivity.z);

        mainActivity.delta.setVisibility(setZero ? View.VISIBLE : View.GONE);
        invalidate();
    }


    /**
     * Resets delta visibility to match setZero, because hideDevice does not change it.
     */
    public void showDevice() {
        setVisibility(View.VISIBLE);
        if (setZero)
            mainActivity.delta.setVisibility(View.VISIBLE);
        else
            mainActivity.delta.setVisibility(View.GONE);
    }

    public void hideDevice() {
        setVisibility(View.GONE);
    }

    @Override public boolean onTouchEvent( MotionEvent event ) {

        // ACTION_UP counts as zero pointers, which ends the pinch.
        int pointerCount = event.getAction() == MotionEvent.ACTION_UP ? 0 : event.getPointerCount();

        if (pointerCount == 2) {

            float newDistance = (float) Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));

            if (distance >= 0) {

                // Scale follows the ratio of the finger spacings; a spacing of 200 followed by 250
                // turns scale 2 into 2.5, which is then clamped to 0.5–40.
                scale *= (newDistance / distance);
                scale = Math.max(0.5f, Math.min(40, scale));
                mainActivity.changed = true;

            }
            distance = newDistance;
        }
        else {
            // Any other pointer count drops the sample, so the next pinch starts fresh instead of
            // jumping.
            distance = -1;
        }
        return true;

    }
}
