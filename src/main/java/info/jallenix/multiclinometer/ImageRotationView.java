/*
 * Shows an image turned about its own center by the orientation field of its hosting MainActivity,
 * read on each draw.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageRotationView extends ImageView {
    MainActivity mainActivity;

    public ImageRotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageRotationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ImageRotationView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        mainActivity = (MainActivity) context;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before super.onDraw makes the image draw into the turned canvas, in degrees,
        // around the view center.
        canvas.rotate(mainActivity.orientation, getWidth()/2.0f, getHeight()/2.0f);
        super.onDraw(canvas);
    }
}
