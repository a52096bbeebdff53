/*
 * Draws an image button turned about its center by the hosting MainActivity's orientation, and
 * tints it with a fixed color filter when disabled or grayed; every constructor calls init, so the
 * activity reference is set before any draw.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageRotationButton extends ImageButton {
    Paint paint = new Paint();
    MainActivity mainActivity;

    public ImageRotationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ImageRotationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageRotationButton(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        // The view's context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(mainActivity.orientation, getWidth()/2.0f, getHeight()/2.0f);
        super.onDraw(canvas);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(enabled) {
            clearColorFilter();
        } else {
            setColorFilter(0xFF808080);
        }

        super.setEnabled(enabled);
    }

    /**
     * Changes only the tint, leaving the enabled state and click handling as they are.
     */
    public void setGrayed(boolean grayed) {
        if(grayed) {
            setColorFilter(0xFF808080);
        } else {
            clearColorFilter();
        }
    }
}
