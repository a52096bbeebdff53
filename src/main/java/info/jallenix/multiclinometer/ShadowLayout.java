package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Paints an inner shadow band, cornerRadius wide, along all four edges, beneath the child views.
 */
public class ShadowLayout extends LinearLayout {
    Paint paint = new Paint(); // The paint brush used to paint shadows
    RectF cornerRect; // A temp rectangle used to draw corners
    int transparentColor = 0; // color of the transparent part of shadow
    int shadowColor = 0x80000000; // color of the main part of shadow
    float width, height; // size of the view in pixels
    float cornerRadius;
    LinearGradient bottomGradient, topGradient, leftGradient,
                    rightGradient;
    RadialGradient bottomLeftCorner, bottomRightCorner,
                    topRightCorner, topLeftCorner;

    public ShadowLayout(Context context) {
        super(context);
        init(context);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setStyle(Paint.Style.FILL); // Shadows are filled!!
        // Any background, even a transparent one, lets a LinearLayout call onDraw; without it the
        // shadows are never drawn.
        setBackgroundColor(0x00000000); // Background should be transparent
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Gradients are built only here, so a padding change shows only after the next size
        // change. Left padding must be above zero, because RadialGradient rejects a zero radius.
        width = w;
        height = h;

        // The shadow size is taken from the left padding
        cornerRadius = getPaddingLeft();

        // x0 and y0 are starting coordinates for the 1st color
        // x1 and y1 are end coordinates for the 2nd color
        bottomGradient = new LinearGradient(
                0, h, 0, h - cornerRadius,
                transparentColor, shadowColor,
                Shader.TileMode.CLAMP);

        // Edge gradients all run from transparent at the view edge to shadowColor cornerRadius
        // inside it; CLAMP keeps shadowColor beyond that.
        topGradient = new LinearGradient(
                0, 0, 0, cornerRadius,
                transparentColor, shadowColor,
                Shader.TileMode.CLAMP);

        leftGradient = new LinearGradient(
                0, 0, cornerRadius, 0,
                transparentColor, shadowColor,
                Shader.TileMode.CLAMP);

        rightGradient = new LinearGradient(
                w, 0, w - cornerRadius, 0,
                transparentColor, shadowColor,
                Shader.TileMode.CLAMP);

        // cx and cy are the center of the radial gradient
        // r is the radius of the gradient
        bottomLeftCorner = new RadialGradient(
                cornerRadius, h - cornerRadius, cornerRadius,
                shadowColor, transparentColor,
                Shader.TileMode.CLAMP);

        // Corner gradients run the other way, from shadowColor at the inner corner point to
        // transparent at cornerRadius, so they join the edge bands.
        bottomRightCorner = new RadialGradient(
                w - cornerRadius, h - cornerRadius, cornerRadius,
                shadowColor, transparentColor,
                Shader.TileMode.CLAMP);

        topRightCorner = new RadialGradient(
                w - cornerRadius, cornerRadius, cornerRadius,
                shadowColor, transparentColor,
                Shader.TileMode.CLAMP);

        topLeftCorner = new RadialGradient(
                cornerRadius, cornerRadius, cornerRadius,
                shadowColor, transparentColor,
                Shader.TileMode.CLAMP);

        // Allocated once and reused for every corner in onDraw, so drawing allocates nothing.
        cornerRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw bottom shadow
        paint.setShader(bottomGradient);
        // Edge rects stop cornerRadius short of each end so they never overlap the corners, where
        // half-transparent paint would darken twice. For example, padding 20 on a 300x200 view
        // gives a bottom band of x 20..280, y 180..200.
        canvas.drawRect(cornerRadius, height - cornerRadius, width - cornerRadius,
                        height, paint);

        // Draw top shadow
        paint.setShader(topGradient);
        canvas.drawRect(cornerRadius, 0, width - cornerRadius,
                        cornerRadius, paint);

        // Draw left shadow
        paint.setShader(leftGradient);
        canvas.drawRect(0, cornerRadius, cornerRadius, height - cornerRadius, paint);

        // Draw right shadow
        paint.setShader(rightGradient);
        canvas.drawRect(width - cornerRadius, cornerRadius, width, height - cornerRadius, paint);

        // Draw bottom left corner
        paint.setShader(bottomLeftCorner);
        cornerRect.set(0, height - cornerRadius * 2f, cornerRadius * 2f, height);
        // Angles run clockwise from the +x axis, so 90 to 180 is the bottom-left quarter;
        // useCenter makes a wedge reaching the corner centre.
        canvas.drawArc(cornerRect, 90f, 90f, true, paint);

        // Draw bottom right corner
        paint.setShader(bottomRightCorner);
        cornerRect.set(width - cornerRadius * 2f, height - cornerRadius * 2f, width, height);
        canvas.drawArc(cornerRect, 0f, 90f, true, paint);

        // Draw top right corner
        paint.setShader(topRightCorner);
        cornerRect.set(width - cornerRadius * 2f, 0, width , cornerRadius * 2f);
        canvas.drawArc(cornerRect, 270f, 90f, true, paint);

        // Draw top left corner
        paint.setShader(topLeftCorner);
        cornerRect.set(0, 0, cornerRadius * 2f , cornerRadius * 2f);
        canvas.drawArc(cornerRect, 180f, 90f, true, paint);
    }
}
