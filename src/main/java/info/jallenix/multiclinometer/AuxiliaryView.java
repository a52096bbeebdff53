/*
 * Draws a translucent control over the level and toggles the shared freeze flag in MainActivity
 * when it is tapped inside the centred circle. Drawing and touch do nothing unless
 * main.freezeEnabled is set. onDraw shows a triangle while frozen and two bars otherwise, both
 * rotated by main.orientation. A tap flips main.freeze, enables setZeroButton only while unfrozen,
 * beeps and requests a redraw, and any tap within 500 ms of the last accepted one is ignored.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AuxiliaryView extends View {

    Paint paint = new Paint();
    MainActivity main;
    Path triangle = new Path();
    /**
     * Half the shorter side, so the centred circle always fits in the view; drawing and touch hit
     * testing both use it.
     */
    float radius;
    float width;
    float height;
    /**
     * Event time of the last accepted toggle, used for the 500 ms debounce; a first tap is
     * accepted once the event clock is past 500.
     */
    long tMillis = 0;

    public AuxiliaryView(Context context) {
        super(context);
        init(context);
    }

    public AuxiliaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AuxiliaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The hosting context is cast, so inflating this view anywhere but MainActivity throws
        // ClassCastException.
        main = (MainActivity) context;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x6000FF00);

    }

    @Override
    protected void onSizeChanged(int width, int height,
                                 int oldwidth, int oldheight) {
        this.width = width;
        this.height = height;
        radius = Math.min(width,height)/2f;
        triangle.reset();
        // The vertices sit at 0°, 120° and 240° on the circle; with radius 100 they are (cx+100,
        // cy), (cx-50, cy+86.6) and (cx-50, cy-86.6), a point facing right.
        triangle.moveTo(width/2f+radius, height/2f);
        triangle.lineTo(width/2f+radius*(float)Math.cos(2*Math.PI/3), height/2f+radius*(float)Math.sin(2*Math.PI/3));
        triangle.lineTo(width/2f+radius*(float)Math.cos(2*Math.PI/3), height/2f-radius*(float)Math.sin(2*Math.PI/3));
        triangle.close();

    }

    @Override protected void onDraw(Canvas canvas) {
        if (main.freezeEnabled) {
            canvas.rotate(main.orientation,width/2f,height/2f);
            if (main.freeze) {
                // Squashes the triangle about the centre to 87.5% of its width and 75% of its
                // height.
                canvas.scale(0.875f,0.75f, width/2f,height/2f);
                canvas.drawPath(triangle, paint);
            } else {
                // Two bars, each a quarter radius wide, spanning 0.125r to 0.375r on either side
                // of the centre and 1.5r tall.
                canvas.drawRect(width / 2f - 0.375f * radius, height / 2f - 0.75f * radius, width / 2f
                        - 0.125f * radius, height / 2f + 0.75f * radius, paint);
                canvas.drawRect(width / 2f + 0.125f * radius, height / 2f - 0.75f * radius, width / 2f
                        + 0.375f * radius, height / 2f + 0.75f * radius, paint);
            }
        }
    }

    @Override public boolean onTouchEvent( MotionEvent event ) {

        if (main.freezeEnabled) {
            // Comparing squared distance with radius squared avoids a square root; a touch outside
            // the circle, or any touch while freeze is disabled, returns false and is not
            // consumed.
            if ((event.getX() - width / 2f) * (event.getX() - width / 2f) + (event.getY() - height / 2f) * (event.getY() - height / 2f) > radius*radius)
                return false;
        } else
            return false;

        // Only ACTION_DOWN toggles; moves and ups inside the circle are consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEventTime()-tMillis > 500) {
            if (main.freeze) {
                main.freeze = false;
                invalidate();
                main.setZeroButton.setEnabled(true);
                main.beep(false);
            }
            else {
                main.freeze = true;
                main.beep(true);
                invalidate();
                main.setZeroButton.setEnabled(false);
            }
            tMillis = event.getEventTime();
        }

        return true;
    }

}
