/*
 * Paints two concentric shaded rings centered in the view, working in a fixed 1000-unit space that
 * is scaled to the view on every draw; each ring is drawn twice, first with a radial gradient and
 * then with a sweep gradient on top.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View {
    RadialGradient ring;
    SweepGradient sweep = new SweepGradient(0, 0,
            new int[]{0x00000000, 0x7F000000, 0x00000000, 0x7F000000, 0x00000000}, null);
    Paint paint = new Paint();
    MainActivity mainActivity;
    int circularSteel[] = {0x00000000, 0xFF808080, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF808080};
    public RingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        start(context);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start(context);
    }

    public RingView(Context context) {
        super(context);
        start(context);
    }

    public void start(Context context) {
        mainActivity = (MainActivity) context;

        ring = new RadialGradient(
                0, 0, 1050f, circularSteel,
                new float[]{0.f, 0.9047619f, 0.92761904f, 0.9771428f, 1.0f},
                Shader.TileMode.CLAMP);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Radius is the pixel length that 1000 units map to; for example, a 1000x800 view gives
        // 384, so the scale is 0.384.
        float radius = 0.48f * Math.min(w, h);

        float x = 0.5f * w;
        float y = 0.5f * h;

        paint.setStyle(Paint.Style.STROKE);

        canvas.save();

        // The scale pivots on (x, y), and the translate then runs in scaled units, so the origin
        // lands exactly at the view center, where both gradients are centered.
        canvas.scale(radius/1000f, radius/1000f, x, y); // Scale the ring to the desired size
        canvas.translate(x, y); // Move the scaled ring to the center of the view

        // A 76-wide stroke around radius 1012 covers 974 to 1050, ending at the radial gradient's
        // 1050 radius; the inner 24-wide stroke at 962 covers 950 to 974.
        paint.setStrokeWidth(76);
        paint.setShader(ring);
        canvas.drawCircle(0,0, 1012, paint);

        paint.setShader(sweep);
        canvas.drawCircle(0,0, 1012, paint);

        // Turning the canvas shifts the sweep pattern by a quarter turn, so the inner ring's
        // shading is offset from the outer ring's.
        canvas.rotate(90); // Rotate 90 degrees around the origin (0, 0)

        // The second ring
        paint.setStrokeWidth(24);
        paint.setShader(ring);
        canvas.drawCircle(0,0, 962, paint);

        paint.setShader(sweep);
        canvas.drawCircle(0,0, 962, paint);

        canvas.rotate(-90); // Rotate back to the original orientation
        canvas.restore();

        paint.setShader(null);
    }
}
