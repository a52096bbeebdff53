/*
 * Shows ten calibration positions for MainActivity and lets a tap start collecting points for the
 * current one. Positions 0 and 9 sit side by side at the centre, 1 to 4 lie on an inner ring at
 * right angles, and 5 to 8 lie on an outer ring at the diagonals. A marker is filled when
 * mainActivity.C is set for it, in one colour when the local CC entry is also set and another
 * otherwise, and the position equal to mainActivity.calibrationMark gets the highlighted border. A
 * debounced tap inside the central rectangle records which half was hit, marks the view as pressed
 * and calls collectCalibrationPoints; any ACTION_UP clears the pressed state.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CalibrationView extends View {

    Paint marker = new Paint();
    Paint markerOld = new Paint();
    Paint markerBorder = new Paint();
    Paint highMarkerBorder = new Paint();
    Paint backgroundPaint = new Paint();
    Paint backgroundPaintBlue = new Paint();
    Paint backgroundPaintOrange = new Paint();
    Paint buttonHighlightPaint = new Paint();
    float width;
    float height;
    float diameter;
    float cx;
    float cy;
    float markerRadius;
    float innerRingRadius;
    float outerRingRadius;
    float markerAngle;
    MainActivity mainActivity;
    boolean down = false;
    /**
     * One flag per position; newStart clears them, and onDraw reads them to pick the fill colour.
     */
    boolean[] CC = {false, false, false, false, false, false, false, false, false, false};
    /**
     * True when the last accepted tap was left of centre.
     */
    boolean extra = false;
    RectF oval = new RectF();
    long tMillis = 0;

    public CalibrationView(Context context) {
        super(context);
        init(context);
    }

    public CalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalibrationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mainActivity = (MainActivity) context;
        marker.setStyle(Paint.Style.FILL);
        markerOld.setStyle(Paint.Style.FILL);
        markerBorder.setStyle(Paint.Style.STROKE);
        highMarkerBorder.setStyle(Paint.Style.STROKE);
        marker.setColor(0xFF00FF00);
        markerOld.setColor(0xFFFFFF00);
        markerBorder.setColor(0xFF000000);
        highMarkerBorder.setColor(0xFFFF0000);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x80FFFFFF);
        backgroundPaintBlue.setStyle(Paint.Style.FILL);
        backgroundPaintBlue.setColor(0x800080FF);
        backgroundPaintOrange.setStyle(Paint.Style.FILL);
        backgroundPaintOrange.setColor(0x80FF8000);
        buttonHighlightPaint.setStyle(Paint.Style.FILL);
        buttonHighlightPaint.setColor(0x80000000);
    }

    @Override
    protected void onSizeChanged(int width, int height,
                                 int oldwidth, int oldheight) {
        this.width = width;
        this.height = height;
        diameter = Math.min(width, height);
        cx = width / 2f;
        cy = height / 2f;
        markerRadius = 0.05f * diameter;
        innerRingRadius = 0.2f * diameter;
        outerRingRadius = 0.4f * diameter;
        // Angle in degrees that subtends a chord of length markerRadius on the outer ring,
        // 2·asin(c/2R); with these proportions it is 2·asin(0.0625), about 7.2°.
        markerAngle = (float) (360 * Math.asin(markerRadius / outerRingRadius / 2) / Math.PI);
        highMarkerBorder.setStrokeWidth(diameter * 0.02f);
        markerBorder.setStrokeWidth(diameter * 0.02f);
        oval.set(cx - outerRingRadius, cy - outerRingRadius, cx + outerRingRadius, cy + outerRingRadius);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // While pressed at mark 0, the touched half is darkened and the other half keeps its blue
        // or orange panel; at any other mark the whole view is darkened.
        if (down && mainActivity.calibrationMark >= 0) {
            if (mainActivity.calibrationMark == 0) {
                if (extra) {
                    canvas.drawRect(cx + diameter * 0.02f, cy - diameter * 0.45f, cx + diameter * 0.4f, cy + diameter * 0.45f, backgroundPaintBlue);
                    canvas.drawRect(cx - diameter * 0.5f, cy - diameter * 0.5f, cx - diameter * 0.02f, cy + diameter * 0.5f, buttonHighlightPaint);
                } else {
                    canvas.drawRect(cx + diameter * 0.02f, cy - diameter * 0.5f, cx + diameter * 0.5f, cy + diameter * 0.5f, buttonHighlightPaint);
                    canvas.drawRect(cx - diameter * 0.4f, cy - diameter * 0.45f, cx - diameter * 0.02f, cy + diameter * 0.45f, backgroundPaintOrange);
                }
            } else {
                canvas.drawColor(0x80000000);
            }
        } else {
            if (mainActivity.calibrationMark == 0) {
                canvas.drawRect(cx + diameter * 0.02f, cy - diameter * 0.45f, cx + diameter * 0.4f, cy + diameter * 0.45f, backgroundPaintBlue);
                canvas.drawRect(cx - diameter * 0.4f, cy - diameter * 0.45f, cx - diameter * 0.02f, cy + diameter * 0.45f, backgroundPaintOrange);
            } else {
                canvas.drawRect(cx - diameter * 0.4f, cy - diameter * 0.45f, cx + diameter * 0.4f, cy + diameter * 0.45f, backgroundPaint);
            }
        }

        // The connector lines run from beyond the two centre markers to just short of the inner
        // markers at positions 1 and 3.
        canvas.drawLine(cx + markerRadius * 2, cy, cx + innerRingRadius - markerRadius, cy, markerBorder);
        canvas.drawLine(cx - markerRadius * 2, cy, cx - innerRingRadius + markerRadius, cy, markerBorder);

        // Centre marker 0 is drawn right of centre and marker 9 left of it, each offset by one
        // marker radius so that they touch at cx.
        if (mainActivity.C[0])
            canvas.drawCircle(cx + markerRadius, cy, markerRadius, CC[0] ? marker : markerOld);
        canvas.drawCircle(cx + markerRadius, cy, markerRadius, mainActivity.calibrationMark == 0 ? highMarkerBorder : markerBorder);

        if (mainActivity.C[9])
            canvas.drawCircle(cx - markerRadius, cy, markerRadius, CC[9] ? marker : markerOld);
        canvas.drawCircle(cx - markerRadius, cy, markerRadius, mainActivity.calibrationMark == 0 ? highMarkerBorder : markerBorder);

        for (int i = 1; i < 5; i++) {
            // angle = (i-2)·90° and the point is (cx - R sin, cy - R cos), so i = 1 lands right, 2
            // top, 3 left and 4 bottom.
            double angle = (i - 2) * Math.PI / 2;
            if (mainActivity.C[i])
                canvas.drawCircle((float) (cx - innerRingRadius * Math.sin(angle)),
                        (float) (cy - innerRingRadius * Math.cos(angle)), markerRadius, CC[i] ? marker : markerOld);
            canvas.drawCircle((float) (cx - innerRingRadius * Math.sin(angle)), (float) (cy - innerRingRadius * Math.cos(angle)), markerRadius, mainActivity.calibrationMark == i ? highMarkerBorder : markerBorder);
        }
        for (int i = 5; i < 9; i++) {
            // The offset of 1.5 quarter turns puts 5 lower left, 6 lower right, 7 upper right and
            // 8 upper left, at 45° between the inner markers.
            double angle = (i - 3.5) * Math.PI / 2;
            if (mainActivity.C[i])
                canvas.drawCircle((float) (cx - outerRingRadius * Math.sin(angle)),
                        (float) (cy - outerRingRadius * Math.cos(angle)), markerRadius, CC[i] ? marker : markerOld);
            canvas.drawCircle((float) (cx - outerRingRadius * Math.sin(angle)), (float) (cy - outerRingRadius * Math.cos(angle)), markerRadius, mainActivity.calibrationMark == i ? highMarkerBorder : markerBorder);
        }

    }

    /**
     * Clears the local flags for all ten positions; mainActivity.C is left unchanged.
     */
    public void newStart() {
        for (int i = 0; i < 10; i++)
            CC[i] = false;
    }


    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        // The bounds match the background rectangle: ±0.4 diameter across and ±0.45 diameter down.
        if (event.getX() > cx - diameter * 0.4f && event.getX() < cx + diameter * 0.4f
                && event.getY() > cy - diameter * 0.45f && event.getY() < cy + diameter * 0.45f) {

            // A down event within 500 ms of the last accepted one is ignored, so a quick double
            // tap triggers collection once.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEventTime()-tMillis > 500) {
                extra = event.getX() < cx;
                down = true;
                mainActivity.collectCalibrationPoints(this);
                tMillis = event.getEventTime();
            }
        }

        // Release is handled even outside the rectangle, so a finger dragged off the rectangle
        // still clears the pressed state.
        if (event.getAction() == MotionEvent.ACTION_UP)
            down = false;
        // Every event is consumed so that the view keeps receiving the gesture through to its
        // ACTION_UP.
        return true;

    }


}
