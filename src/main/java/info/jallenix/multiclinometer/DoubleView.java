/*
 * Draws a two-axis tilt display: two angles are computed from the activity's x, y and z values,
 * shown as large readings, arrow markers, two bubble tubes and two perspective drum scales, in
 * degrees or percent slope. onSizeChanged derives all geometry from the smaller view side and must
 * run before drawing; it then calls setAppearance, which builds the gradient shaders from that
 * geometry. onDraw recomputes both angles each frame, optionally relative to a zero captured by
 * onSetZero, and hands them to drawTube, drawBubble and drawWheel, which share the Paint objects
 * and the canvas transform. Pinch gestures in onTouchEvent change the zoom factor used by the
 * bubbles and wheels.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DoubleView extends View {

    /**
     * Owning activity, read on every frame for sensor values, units, orientation, number format
     * and background state; init obtains it by casting the Context, so the view only works inside
     * a MainActivity.
     */
    MainActivity mainParameters;

    float width;
    float height;
    float minDimension;

    /**
     * View centre and the bounds of the drum-scale strip; ymin and ymax both lie above the centre,
     * and onDraw rotates the canvas to place the second drum.
     */
    float cx, cy, xmax, ymax, xmin, ymin;

    /**
     * Zoom factor, kept within 1 to 40 by onTouchEvent; higher values shrink the visible drum
     * range and spread out the bubble travel.
     */
    float scale=1;
    /**
     * Finger spacing from the previous two-pointer event; -1 means there is no previous spacing,
     * so the next pinch only records one.
     */
    float distance=-1f;

    /**
     * Tilt angles in degrees from the last onDraw; the sign of each one picks which arrow cones
     * are drawn.
     */
    float ax=0f;
    float ay=0f;

    Paint textPaint = new Paint();
    Paint linPaint = new Paint();
    Paint wheelPaint = new Paint();
    Paint conePaint = new Paint();
    Paint cylPaint = new Paint();
    Paint borderPaint =new Paint();
    Paint borderArcPaint = new Paint();
    Paint backPaint = new Paint();
    Paint tubePaint = new Paint();
    Paint bubblePaint = new Paint();

    Path tubePath = new Path();
    Path conePath = new Path();
    Path cylPath = new Path();

    /**
     * oval is the bounding box for the rounded frame corners; rect is reused for the reading
     * panels so onDraw allocates nothing.
     */
    RectF oval;
    RectF rect;

    /**
     * Thickness of the frame inside (borderIn) and outside (borderOut) the strip edge; both scale
     * with minDimension.
     */
    float borderOut,borderIn;

    /**
     * Colour scheme index, cycled through 0, 1 and 2; any non-zero value also turns drum tick
     * marks white instead of black.
     */
    int appearanceState = 0;

    /**
     * When setZero is true, onDraw subtracts ax0 and ay0, the angles captured by onSetZero, so
     * readings are relative to that pose.
     */
    boolean setZero=false;
    float ax0=0f;
    float ay0=0f;

    public DoubleView(Context context) {
        super(context);
        init(context);
    }

    public DoubleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DoubleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){

        mainParameters = (MainActivity)context;

    }

    /**
     * Recomputes all size-dependent geometry and shaders. Every coordinate is cx or cy plus a
     * fraction of minDimension, so the layout stays square and centred whatever the aspect ratio.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        width =w;
        height =h;

        minDimension = Math.min(w, h);

        cx = width/2f;
        cy = height/2f;

        // Example: for a 1000x600 view, minDimension is 600 and the centre is (500, 300), so the
        // strip spans x 380 to 770 and y 42 to 150.
        xmin=cx-minDimension*0.2f;
        xmax=cx+minDimension*0.45f;
        ymin=cy-minDimension*0.43f;
        ymax=cy-minDimension*0.25f;

        borderIn=minDimension*0.03f;
        borderOut=minDimension*0.02f;

        // Must follow the geometry assignments above because the wheel, bubble and tube gradients
        // are anchored at xmin, xmax, cx and cy.
        setAppearance();

        // Vertical gradient across the frame bar, from transparent inside the strip through a dark
        // edge to a light bevel outside it.
        borderPaint.setShader(
                new LinearGradient(0,ymax-borderIn,0,ymax+borderOut,
                        new int[]{Color.TRANSPARENT, 0x80000000, 0xFF808080, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF808080},
                        new float[]{0f,0.6f,0.6f,0.7f,0.9f,1f}, Shader.TileMode.CLAMP));

        // Same colour stops applied radially around the corner centre, so the rounded corners
        // match the straight bars.
        borderArcPaint.setShader(
                new RadialGradient(xmin+borderIn, ymax-borderIn,borderIn+borderOut,
                        new int[]{Color.TRANSPARENT, 0x80000000, 0xFF808080, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF808080},
                        new float[]{0f,0.6f,0.6f,0.7f,0.9f,1f}, Shader.TileMode.CLAMP));

        // Square box whose quarter arc, drawn from 90 to 180 degrees, forms the lower-left frame
        // corner; drawFrame mirrors and rotates it for the other corners.
        oval = new RectF(xmin-borderOut, ymax-2f*borderIn-borderOut, xmin+2f*borderIn+borderOut, ymax+borderOut);

        rect = new RectF();

        textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
        textPaint.setStyle(Paint.Style.FILL);

        linPaint.setStyle(Paint.Style.STROKE);
        linPaint.setStrokeCap(Paint.Cap.BUTT);

        borderPaint.setStyle(Paint.Style.FILL);
        borderArcPaint.setStyle(Paint.Style.FILL);

        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(0x60000000);

        // Rectangle from cx-0.25m to cx+0.5m wide and 0.05m tall at the top, where m is
        // minDimension; the tube gradient and the bubble centre use the same vertical span.
        tubePath.rewind();
        tubePath.moveTo(cx-0.25f*minDimension,cy-0.45f*minDimension);
        tubePath.lineTo(cx-0.25f*minDimension,cy-0.5f*minDimension);
        tubePath.lineTo(cx+0.5f*minDimension,cy-0.5f*minDimension);
        tubePath.lineTo(cx+0.5f*minDimension,cy-0.45f*minDimension);
        tubePath.close();

        // Arrowhead below the pivot point (cx-0.34m, cy-0.34m); cylPath is the shaft between the
        // pivot and the arrowhead. onDraw rotates both about the pivot to point in four
        // directions.
        conePath.rewind();
        conePath.moveTo(cx-0.34f*minDimension, cy-0.24f*minDimension);
        conePath.lineTo(cx-0.34f*minDimension+0.0325f*minDimension, cy-0.34f*minDimension+0.05f*minDimension);
        conePath.lineTo(cx-0.34f*minDimension-0.0325f*minDimension, cy-0.34f*minDimension+0.05f*minDimension);
        conePath.close();

        cylPath.rewind();
        cylPath.moveTo(cx-0.34f*minDimension, cy-0.34f*minDimension);
        cylPath.lineTo(cx-0.34f*minDimension+0.0125f*minDimension, cy-0.34f*minDimension+0.0125f*minDimension);
        cylPath.lineTo(cx-0.34f*minDimension+0.0125f*minDimension, cy-0.34f*minDimension+0.05f*minDimension);
        cylPath.lineTo(cx-0.34f*minDimension-0.0125f*minDimension, cy-0.34f*minDimension+0.05f*minDimension);
        cylPath.lineTo(cx-0.34f*minDimension-0.0125f*minDimension, cy-0.34f*minDimension+0.0125f*minDimension);
        cylPath.close();

    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, rebuilding the shaders; it does not call invalidate, so
     * the change appears on the next redraw.
     */
    public void shiftAppearance(){
        this.appearanceState = (this.appearanceState+1)%3;
        setAppearance();
    }

    /**
     * Chooses colour and stop arrays for the current scheme and rebuilds the wheel, bubble and
     * tube shaders; each stop array must match its colour array in length.
     */
    public void setAppearance(){

        int[] wcolors;
        float[] wstops;
        int[] bubcolors;
        float[] bubstops;
        int[] tubecolors;
        float[] tubestops;

        if (appearanceState==0) {

            wcolors = new int[]{0xFF000000, 0xFF999999, 0xFFCCCCCC, 0xFFEAEAEA, 0xFFFAFAFA, 0xFFFFFFFF, 0xFFFAFAFA, 0xFFEAEAEA, 0xFFCCCCCC, 0xFF999999, 0xFF000000};
            wstops = new float[]{0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f};

            bubcolors = new int[]{0xC0FF0000, 0xC0FA0000, 0xC0EA0000, 0xC0CC0000, 0xC0990000, 0xC0000000};
            bubstops = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};

            tubecolors = new int[]{0xFF808080, 0xFFFFFFFF, 0xFF808080};
            tubestops = new float[]{0f, 0.5f, 1f};

        }
        else if (appearanceState==1) {

            wcolors = new int[]{0xFF333333, 0xFF445566, 0xFF667788, 0xFF667788, 0xFF445566, 0xFF333333};
            wstops = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};

            bubcolors = new int[]{0xC000FF00, 0xC000FA00, 0xC000EA00, 0xC000CC00, 0xC0009900, 0xC0000000};
            bubstops = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};

            tubecolors = new int[]{0xFF804000, 0xFFFF8000, 0xFF804000};
            tubestops = new float[]{0f, 0.5f, 1f};


        }
        else {

            wcolors = new int[]{0xFF000000, 0xFF000000};
            wstops = new float[]{0f, 1f};

            bubcolors = new int[]{0x800000FF, 0x800000FA, 0x800000EA, 0x800000CC, 0x80000099, 0x80000000};
            bubstops = new float[]{0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};

            tubecolors = new int[]{0xFF808000, 0xFFFFFF00, 0xFF808000};
            tubestops = new float[]{0f, 0.5f, 1f};


        }

        // The colour ramp runs across the strip width and is brighter in the middle in the first
        // two schemes, so the strip reads as a curved drum; scheme 2 is plain black.
        wheelPaint.setStyle(Paint.Style.FILL);
        wheelPaint.setShader(
                new LinearGradient(xmin,0,xmax,0,wcolors,wstops, Shader.TileMode.CLAMP));

        bubblePaint.setStyle(Paint.Style.FILL);
        // Radial gradient centred on the tube's zero position; drawBubble moves the canvas rather
        // than the circle, so the shading travels with the bubble.
        bubblePaint.setShader(
                new RadialGradient(cx, cy-0.475f*minDimension, 0.025f*minDimension,
                        bubcolors,
                        bubstops,
                        Shader.TileMode.CLAMP));

        tubePaint.setStyle(Paint.Style.FILL);
        tubePaint.setShader(
                new LinearGradient(cx, cy-0.5f*minDimension,
                        cx, cy-0.45f*minDimension,
                        tubecolors,
                        tubestops,
                        Shader.TileMode.CLAMP));

        conePaint.setStyle(Paint.Style.FILL);
        conePaint.setColor(0xFFFFFFFF);

        cylPaint.setStyle(Paint.Style.FILL);
        cylPaint.setColor(0xFFFFFFFF);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Shrinks the whole drawing horizontally by 3 percent toward the right edge; everything
        // drawn afterwards in this frame inherits that scale.
        canvas.scale(0.97f,1f,width,cy);

        // Each angle is atan2 of one component over the length of the other two, giving degrees
        // within -90 to 90 before the zero offset is subtracted. With the offset the range can
        // reach -180 to 180.
        if(setZero){

            ax = (float)(180./Math.PI*(Math.atan2(mainParameters.x,Math.sqrt(mainParameters.y*mainParameters.y+mainParameters.z*mainParameters.z)))-ax0);
            ay = (float)(180./Math.PI*(Math.atan2(mainParameters.y,Math.sqrt(mainParameters.z*mainParameters.z+mainParameters.x*mainParameters.x)))-ay0);

        }
        else{

            ax = (float)(180./Math.PI*(Math.atan2(mainParameters.x,Math.sqrt(mainParameters.y*mainParameters.y+mainParameters.z*mainParameters.z))));
            ay = (float)(180./Math.PI*(Math.atan2(mainParameters.y,Math.sqrt(mainParameters.z*mainParameters.z+mainParameters.x*mainParameters.x))));

        }

        if(mainParameters.backgroundState==1)backPaint.setColor(0xC0335577);else backPaint.setColor(0x60000000);

        textPaint.setColor(Color.WHITE);
        // drawWheel changes textPaint's size, colour and alignment, so they are reset here before
        // the large readings are drawn.
        textPaint.setTextSize((mainParameters.degrees?0.2f:0.15f) * minDimension);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Landscape orientations put the two panels side by side and rotate the text by 90 degrees
        // about the centre, so the readings stay upright for the user.
        if(mainParameters.orientation==90||mainParameters.orientation==270) {

            rect.set(cx + 0.125f * minDimension, cy - 0.35f * minDimension, cx + 0.42f * minDimension, cy + 0.42f * minDimension);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);

            rect.set(cx - 0.4f * minDimension, cy - 0.17f * minDimension, cx + 0.05f * minDimension, cy + 0.42f * minDimension);
            canvas.drawRoundRect(rect, borderIn + borderOut, borderIn + borderOut, backPaint);

            canvas.save();

            canvas.rotate(90, cx, cy);

            // At 270 degrees each reading is also turned 180 degrees about its own centre; each
            // rotation is undone straight away so it does not affect the second reading.
            if(mainParameters.orientation==270)canvas.rotate(180, cx + 0.115f * minDimension, cy - 0.275f * minDimension);
            canvas.drawText(mainParameters.dec.format(toDisplayValue(ax))+getUnitSuffix(), cx + 0.125f * minDimension, cy - 0.21f * minDimension, textPaint);
            if(mainParameters.orientation==270)canvas.rotate(-180, cx + 0.115f * minDimension, cy - 0.275f * minDimension);

            if(mainParameters.orientation==270)canvas.rotate(180, cx + 0.115f * minDimension, cy + 0.085f * minDimension);
            canvas.drawText(mainParameters.dec.format(toDisplayValue(ay))+getUnitSuffix(), cx + 0.125f * minDimension, cy+0.15f * minDimension, textPaint);
            canvas.restore();

        }
        else{

            rect.set(cx-0.17f*minDimension, cy-0.35f*minDimension, cx+0.42f*minDimension, cy+0.05f*minDimension);
            canvas.drawRoundRect(rect, borderIn+borderOut, borderIn+borderOut, backPaint);

            rect.set(cx-0.4f*minDimension, cy+0.125f*minDimension, cx+0.42f*minDimension, cy+0.42f*minDimension);
            canvas.drawRoundRect(rect, borderIn+borderOut, borderIn+borderOut, backPaint);

            canvas.save();

            // Same upside-down flip for the 180-degree orientation, undone after each reading.
            if(mainParameters.orientation==180)canvas.rotate(180, cx + 0.125f * minDimension, cy - 0.085f * minDimension);
            canvas.drawText(mainParameters.dec.format(toDisplayValue(ax))+getUnitSuffix(), cx + 0.125f * minDimension, cy - 0.02f * minDimension, textPaint);
            if(mainParameters.orientation==180)canvas.rotate(-180, cx + 0.125f * minDimension, cy - 0.085f * minDimension);

            if(mainParameters.orientation==180)canvas.rotate(180, cx + 0.125f * minDimension, cy + 0.28f * minDimension);
            canvas.drawText(mainParameters.dec.format(toDisplayValue(ay))+getUnitSuffix(), cx + 0.125f * minDimension, cy+0.35f * minDimension, textPaint);
            canvas.restore();

        }

        // Four quarter turns about the arrow pivot add up to a full turn, so the canvas ends where
        // it began. Each shaft is always drawn, but a cone appears only on the side that matches
        // the sign of ay or ax.
        if(ay<0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);

        canvas.rotate(90, cx - 0.34f * minDimension, cy - 0.34f * minDimension);
        if(ax<0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);

        canvas.rotate(90, cx - 0.34f * minDimension, cy - 0.34f * minDimension);
        if(ay>0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);

        canvas.rotate(90, cx - 0.34f * minDimension, cy - 0.34f * minDimension);
        if(ax>0) canvas.drawPath(conePath, conePaint);
        canvas.drawPath(cylPath, cylPaint);

        canvas.rotate(90, cx - 0.34f * minDimension, cy - 0.34f * minDimension);

        // Draws the horizontal tube, then mirrors and turns the canvas about (cx-0.45m, cy-0.45m)
        // to draw the vertical tube with its bubble driven by -ay.
        drawTube(canvas);

        canvas.scale(-1f, 1f, cx - 0.45f * minDimension, cy - 0.45f * minDimension);

        canvas.rotate(90, cx - 0.45f * minDimension, cy - 0.45f * minDimension);

        drawTube(canvas);
        drawBubble(-ay, canvas);

        // Undoes the rotation and then the mirror in reverse order, so the horizontal bubble for
        // ax is drawn in the original frame.
        canvas.rotate(-90, cx - 0.45f * minDimension, cy - 0.45f * minDimension);

        canvas.scale(-1f, 1f, cx - 0.45f * minDimension, cy - 0.45f * minDimension);

        drawBubble(ax,canvas);

        // The first drum uses the frame as it stands; the second is turned 90 degrees about the
        // arrow pivot. shiftDeg passes this extra turn to drawWheel so its labels stay upright.
        drawWheel(90, -ax, canvas);
        canvas.rotate(90, cx - 0.34f * minDimension, cy - 0.34f * minDimension);
        drawWheel(0, ay, canvas);

    }

    /**
     * Folds any angle into its size from horizontal, 0 to 90. Example: 120 gives (210 % 180) = 30,
     * and |30 - 90| = 60; -30 gives 30. Degrees mode returns that value.
     */
    private float toDisplayValue(float degrees) {
        float absDeg = Math.abs(degrees);

        float folded = (absDeg + 90f) % 180f;

        float num = Math.abs(folded - 90f);

        if (mainParameters.degrees) {
            return num;
        } else {
            // Percent slope is 100 times the tangent, so 45 degrees gives 100. Values of 10000 or
            // more, about 89.4 degrees and up, become infinity so the number format shows its
            // infinity symbol.
            float tanValue = (float) Math.tan(num * Math.PI / 180.0) * 100f;

            return Math.abs(tanValue) >= 10000 ? Float.POSITIVE_INFINITY : tanValue;
        }
    }

    private String getUnitSuffix() {
        return mainParameters.degrees ? "°" : "%";
    }

    /**
     * Draws the bevelled frame around the strip as two long bars, two short side bars and four
     * rounded corners. The paired mirrors, translations and four 90-degree turns leave the canvas
     * transform as it was, which the red centre line drawn after this depends on.
     */
    private void drawFrame(Canvas canvas){

        float wWidth=xmax-xmin,wHeight=ymax-ymin;
        // Half the difference between strip width and height; after a quarter turn about the strip
        // centre, a translation by this amount moves a bar from the long edge to the short edge.
        float wmax=(wWidth-wHeight)/2f;

        canvas.drawRect(xmin+borderIn,ymax-borderIn,xmax-borderIn,ymax+borderOut,borderPaint);
        canvas.drawArc(oval, 90f, 90f, true, borderArcPaint);
        canvas.scale(1f,-1f,(xmin+xmax)/2f,(ymin+ymax)/2f);
        canvas.drawArc(oval, 90f, 90f, true, borderArcPaint);
        canvas.scale(1f,-1f,(xmin+xmax)/2f,(ymin+ymax)/2f);
        canvas.rotate(90f,(xmax+xmin)/2f,(ymax+ymin)/2f);
        canvas.translate(0f,wmax);
        canvas.drawRect(xmin+wmax+borderIn,ymax-borderIn,xmax-wmax-borderIn,ymax+borderOut,borderPaint);
        canvas.translate(0f,-wmax);
        canvas.rotate(90f,(xmax+xmin)/2f,(ymax+ymin)/2f);
        canvas.drawRect(xmin+borderIn,ymax-borderIn,xmax-borderIn,ymax+borderOut,borderPaint);
        canvas.drawArc(oval, 90f, 90f, true, borderArcPaint);
        canvas.scale(1f,-1f,(xmin+xmax)/2f,(ymin+ymax)/2f);
        canvas.drawArc(oval, 90f, 90f, true, borderArcPaint);
        canvas.scale(1f,-1f,(xmin+xmax)/2f,(ymin+ymax)/2f);
        canvas.rotate(90f,(xmax+xmin)/2f,(ymax+ymin)/2f);
        canvas.translate(0f,wmax);
        canvas.drawRect(xmin+wmax+borderIn,ymax-borderIn,xmax-wmax-borderIn,ymax+borderOut,borderPaint);
        canvas.translate(0f,-wmax);
        canvas.rotate(90f,(xmax+xmin)/2f,(ymax+ymin)/2f);

    }

    /**
     * Draws one drum scale for the given angle. The strip always shows plus or minus 60 degrees of
     * drum rotation, and the angle range this covers is divided by scale. A tick at angular offset
     * phi is placed at sin(phi*scale)/sin(60) across the half-width and fades with cos squared,
     * which gives the look of a curved drum.
     */
    private void drawWheel(int shiftDeg, float angle, Canvas canvas){

        canvas.drawRect(xmin,ymin,xmax,ymax,wheelPaint);

        //xmin / xmax ... axes extremes

        if(mainParameters.degrees) {

            float phimax=60f/scale;
            float smax=(float)Math.sin(60*Math.PI/180.);


            int R = 10, R2 = 1, numOfDiv = 10;

            // R is ticks per degree, R2 is the step between ticks in those units, and numOfDiv
            // marks labelled ticks. Example: scale 1 gives phimax 60, so ticks every 2 degrees and
            // labels every 10; scale 40 gives phimax 1.5, so ticks every 0.1 degree and labels
            // every degree.
            if (phimax < 3) {
                R2 = 1;
                R = 10;
                numOfDiv = 10;
            } else if (phimax < 6) {
                R2 = 2;
                R = 10;
                numOfDiv = 20;
            } else if (phimax < 10) {
                R2 = 5;
                R = 10;
                numOfDiv = 20;
            } else if (phimax < 18) {
                R2 = 1;
                R = 1;
                numOfDiv = 5;
            } else if (phimax < 30) {
                R2 = 1;
                R = 1;
                numOfDiv = 10;
            } else {
                R2 = 2;
                R = 1;
                numOfDiv = 10;
            }

            // First and last tick indices within the visible range, rounded to multiples of R2.
            // Example: angle 7.3, scale 1: (-52.7 / 2) rounds up to -26, so iini is -52; (67.3 /
            // 2) rounds down to 33, so iend is 66.
            int iini = R2 * (int)Math.ceil(R * (angle - phimax) / (float)R2);
            int iend = R2 * (int)Math.floor(R * (angle + phimax) / (float)R2);

            textPaint.setTextSize(0.05f* minDimension);
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (int i = iini; i <= iend; i += R2) {

                float phi = i / (float) R - angle;

                // position on the wheel as seen in perspective
                float rad = (float) (phi * (Math.PI / 180.) * scale);

                float s = (float) Math.sin(rad)/smax;

                float xw = (xmax + xmin) / 2f + s * (xmax - xmin) / 2f;

                // Alpha is ceil(255*cos squared) of the drum angle: 255 at the centre, 0 at the
                // strip edges.
                float color = (float)Math.abs(Math.cos(rad));
                int co= (int)Math.ceil(color*255f*color);

                // Multiplying by 0x01000000 puts co in the alpha byte; int overflow when co is 255
                // still gives the intended 0xFF000000 bit pattern.
                int colorInt=0x01000000*co;

                if(appearanceState!=0) colorInt+=0x00FFFFFF;

                linPaint.setColor(colorInt);

                if (i % numOfDiv == 0) {

                    linPaint.setStrokeWidth((float)Math.ceil(minDimension / 160f));
                    canvas.drawLine(xw,ymin,xw,0.7f*ymin+0.3f*ymax,linPaint);
                    canvas.drawLine(xw,ymax,xw,0.3f*ymin+0.7f*ymax,linPaint);

                    textPaint.setColor(colorInt);

                    canvas.save();

                    // The label is squeezed horizontally by the same cosine to fake
                    // foreshortening, then turned by the device orientation plus shiftDeg so it
                    // reads upright.
                    canvas.scale(color,1f,xw,0.5f*ymin+0.5f*ymax);
                    canvas.rotate(mainParameters.orientation+shiftDeg-90f, xw, 0.5f * ymin + 0.5f * ymax);
                    // Labels go through toDisplayValue, so the scale reads as tilt from
                    // horizontal, for example a tick at 100 degrees is labelled 80.
                    canvas.drawText(""+Math.round(toDisplayValue(i/(float)R)), xw, 0.5f * ymin + 0.5f * ymax+0.015f* minDimension, textPaint);

                    canvas.restore();

                } else {

                    linPaint.setStrokeWidth((float)Math.ceil(minDimension / 320f));

                    canvas.drawLine(xw,ymin,xw,0.75f*ymin+0.25f*ymax,linPaint);
                    canvas.drawLine(xw,ymax,xw,0.25f*ymin+0.75f*ymax,linPaint);

                }

            }

        }
        else{

            textPaint.setTextAlign(Paint.Align.CENTER);

            float phimax=60f/scale;
            float smax=(float)Math.sin(60*Math.PI/180.);

            float aa=angle-phimax;
            float bb=angle+phimax;

            // Tick spacing for percent slope changes between bands of slope. dec holds the band
            // edges in slope units, up to 100 (10000 percent); div sets how coarse each band is.
            int dec[] = {0,1,2,3,5,7,10,20,30,40,100};
            int div[] = {0,1,2,3,4,5,7,8,9,10};

            for(int k=0;k<20;k++) {

                int j = k % 10;

                float ai,bi;
                // k 0 to 9 build the bands for positive angles; k 10 to 19 mirror them into
                // negative angles, with the ends swapped so ai stays below bi.
                if(k<10){
                    ai = (float) (Math.atan(dec[j]) * 180. / Math.PI);
                    bi = (float) (Math.atan(dec[j + 1]) * 180. / Math.PI);
                }
                else{
                    bi = (float) (-Math.atan(dec[j]) * 180. / Math.PI);
                    ai = (float) (-Math.atan(dec[j + 1]) * 180. / Math.PI);
                }

                // Spacing code, shrinking as zoom grows. Example: scale 1, first band: size 6, so
                // cases 0, number 10 and exponent 8/3 - 2 = 0, giving ticks every 10 percent. The
                // second band gives size 7, number 2 and exponent 1, so ticks every 20 percent.
                int size = div[j] + 6 - (int) Math.floor(3 * Math.log10(scale));

                int cases = size % 3;

                float number = (cases == 0 ? 10 : (cases == 2 ? 5 : 2));

                float factor = number * (float) Math.pow(10, ((size + 2) / 3 - 2));

                // Every sparse-th tick is a major tick with a longer line and possibly a label.
                int sparse = ((cases == 0||cases == 2) ? (cases == 0 ? 5 : 2)  : 5);

                // Repeats each band at 180-degree offsets, because with a zero offset the angle
                // can pass beyond plus or minus 90 and the visible range can wrap.
                for(int shift=-360;shift<=360;shift+=180) {

                    // Clips the shifted band to the visible range; an empty overlap skips it.
                    float aaa = Math.max(shift + ai, aa);
                    float bbb = Math.min(shift + bi, bb);

                    if (aaa < bbb) {

                        int iini;
                        int iend;

                        float t1 = (float) Math.cos(aaa * Math.PI / 180.);
                        float t2 = (float) Math.sin(aaa * Math.PI / 180.);

                        float t3 = (float) Math.cos(bbb * Math.PI / 180.);
                        float t4 = (float) Math.sin(bbb * Math.PI / 180.);

                        // Slopes use |cos|, so angles past 90 fold back; the comparison orders the
                        // two end slopes so iini is never above iend.
                        if (t2 / Math.abs(t1) < t4 / Math.abs(t3)) {

                            // The 0.0001 margin keeps a tick that sits exactly on a band edge from
                            // being lost to float rounding.
                            iini = (int) Math.ceil((t2 / Math.abs(t1) / factor - 0.0001) * 100.);
                            iend = (int) Math.floor((t4 / Math.abs(t3) / factor + 0.0001) * 100.);

                        } else {

                            iini = (int) Math.ceil((t4 / Math.abs(t3) / factor - 0.0001) * 100.);
                            iend = (int) Math.floor((t2 / Math.abs(t1) / factor + 0.0001) * 100.);

                        }

                        if (Math.round(Math.abs(iend * factor)) == 1000) {

                            iend++;

                        }

                        // The end index is excluded so a tick on a shared edge is not drawn by
                        // both neighbouring bands.
                        for (int i = iini; i < iend; i++) {

                            float sl = i * factor;

                            // Converts the tick's slope back to an angle; the sign of t1 picks the
                            // front half (cos > 0) or the half beyond vertical.
                            float slp = (float) (Math.atan2(sl / 100., Math.signum(t1)) * 180. / Math.PI);

                            // Wraps the angle difference into -180 to 180 before zooming. Example:
                            // slp -170, angle 170: (-340 + 540) % 360 is 200, and 200 - 180 = 20.
                            float phi = scale * (((slp - angle + 540) % 360f) - 180f);

                            float rad = (float) (phi * Math.PI / 180.);

                            float s = (float) Math.sin(rad) /smax;

                            float xw = (xmax + xmin) / 2f + s * (xmax - xmin) / 2f;

                            float color = (float) Math.abs(Math.cos(rad));

                            int co = (int) Math.ceil(color * 255f * color);

                            int colorInt = 0x01000000 * co;

                            if (appearanceState != 0) colorInt += 0x00FFFFFF;

                            linPaint.setColor(colorInt);

                            if (sparse == 10 ? i % 5 == 0 : i % sparse == 0) {

                                linPaint.setStrokeWidth((float) Math.ceil(minDimension / 160f));
                                canvas.drawLine(xw, ymin, xw, 0.7f * ymin + 0.3f * ymax, linPaint);
                                canvas.drawLine(xw, ymax, xw, 0.3f * ymin + 0.7f * ymax, linPaint);

                                textPaint.setColor(colorInt);

                                canvas.save();

                                canvas.scale(color, 1f, xw, 0.5f * ymin + 0.5f * ymax);
                                canvas.rotate(mainParameters.orientation + shiftDeg - 90f, xw, 0.5f * ymin + 0.5f * ymax);

                                int number2 = Math.round(Math.abs(sl));

                                int hi = Math.round(Math.abs(sparse == 10 ? 5f * factor : sparse * factor));
                                // Angle between neighbouring major ticks: spacing times the
                                // derivative of atan(n/100), times scale, in radians. It is
                                // converted to degrees next and decides how densely labels fit.
                                float deltaT = scale * hi * 100f / (number2 * number2 + 10000f);

                                float deltaPhi = deltaT * 180f / (float) Math.PI;

                                boolean isSpecial = (number2 == 400 || number2 == 140 || number2 == 54 || number2 == 340 || number2 == 94 || number2 == 4000);

                                float factor2 = (number2 >= 100 && shiftDeg != 0 ? (number2 < 1000 ? 0.04f : (number2 < 10000 ? 0.034f : 0.028f)) : 0.05f);

                                textPaint.setTextSize(factor2 * minDimension);

                                // The shiftDeg 90 drum labels every major tick. The other drum
                                // labels every major tick when ticks are over 20 degrees apart.
                                // Otherwise it labels every second one when they are over 10
                                // degrees apart, except for the values listed in isSpecial, and
                                // every fifth one when they are 10 degrees apart or closer.
                                if (shiftDeg == 90 || deltaPhi > 20f || (!isSpecial && deltaPhi > 10f && (sparse == 10 ? i % 10 == 0 : i % (sparse * 2) == 0)) || (deltaPhi <= 10f && (sparse == 10 ? i % 25 == 0 : i % (sparse * 5) == 0))) {

                                    canvas.drawText("" + number2, xw,  (ymin + ymax) / 2f + ((number2 < 1000) ? 0.015f : (number2 < 10000 ? 0.012f : 0.010f)) * minDimension, textPaint);

                                }

                                canvas.restore();

                            } else {

                                linPaint.setStrokeWidth((float) Math.ceil(minDimension / 320f));

                                canvas.drawLine(xw, ymin, xw, 0.75f * ymin + 0.25f * ymax, linPaint);
                                canvas.drawLine(xw, ymax, xw, 0.25f * ymin + 0.75f * ymax, linPaint);

                            }

                        }
                    }

                }
            }

            // vertical position (infinite slope) shown at -90 if it lies in range, otherwise at 90
            float DegreesAt90T=-90f;
            // Picks 90 instead of -90 when the window starts above -90 or ends below it; a mark is
            // drawn only if the chosen value is inside the window.
            if(-90f<aa||bb<-90f) DegreesAt90T=90f;

            if(aa<=DegreesAt90T&&DegreesAt90T<=bb){

                float phi=scale*(((DegreesAt90T-angle+540f)%360f)-180f);

                float rad = (float) (phi * Math.PI / 180.);

                float s=(float) Math.sin(rad) /smax;

                float xw = (xmax + xmin) / 2f + s * (xmax - xmin) / 2f;

                float color = (float)Math.abs(Math.cos(rad));

                int co= (int)Math.ceil(color*255f*color);

                int colorInt=0x01000000*co;

                if(appearanceState!=0) colorInt+=0x00FFFFFF;

                linPaint.setColor(colorInt);

                linPaint.setStrokeWidth((float)Math.ceil(minDimension / 160f));
                canvas.drawLine(xw,ymin,xw,0.7f*ymin+0.3f*ymax,linPaint);
                canvas.drawLine(xw,ymax,xw,0.7f*ymax+0.3f*ymin,linPaint);

                textPaint.setColor(colorInt);

                canvas.save();

                canvas.scale(color,1f,xw,0.5f*ymin+0.5f*ymax);
                canvas.rotate(shiftDeg+mainParameters.orientation-90f, xw, 0.5f * ymin + 0.5f * ymax);

                textPaint.setTextSize(0.05f* minDimension);
                canvas.drawText(mainParameters.dec.format(Double.POSITIVE_INFINITY), xw,  (ymin + ymax) / 2f + 0.015f* minDimension, textPaint);

                canvas.restore();

            }

        }

        // The frame and the red centre line go on top of the ticks; the red line marks the current
        // reading.
        drawFrame(canvas);

        linPaint.setColor(0xFFFF0000);
        linPaint.setStrokeWidth(minDimension/160f);

        canvas.drawLine((xmin+xmax)/2f,ymin,(xmin+xmax)/2f,ymax,linPaint);

    }

    /**
     * Fills the tube and draws two dark marks at cx+0.1m and cx+0.15m that bracket the bubble's
     * zero position at cx+0.125m.
     */
    private void drawTube(Canvas canvas){

        canvas.drawPath(tubePath, tubePaint);

        linPaint.setStrokeWidth(minDimension/160f);
        linPaint.setColor(Color.BLACK);

        canvas.drawLine(cx+0.1f*minDimension,cy-0.5f*minDimension,cx+0.1f*minDimension,cy-0.45f*minDimension,linPaint);
        canvas.drawLine(cx+0.15f*minDimension,cy-0.5f*minDimension,cx+0.15f*minDimension,cy-0.45f*minDimension,linPaint);

    }

    /**
     * Maps the angle to a bubble offset along the tube.
     */
    private void drawBubble(float angle, Canvas canvas){

        // bubble offset along the tube, clamped to +-90 degrees
        float shift=(Math.min(1f,Math.max(-1f,angle*scale/90f))*0.75f*0.475f+0.125f)*minDimension;
        // Example: angle 10, scale 3 gives 30/90 = 0.333, times 0.35625, plus 0.125, so the bubble
        // sits at cx+0.244m. At zero it sits at cx+0.125m, the midpoint of the tube.
        canvas.translate(shift,0f);
        canvas.drawCircle(cx,cy-0.475f*minDimension,0.025f*minDimension,bubblePaint);
        canvas.translate(-shift,0f);

    }

    /**
     * Toggles relative mode; switching on captures the current angles with the same formulas
     * onDraw uses, so the reading drops to zero at once. Switching off leaves ax0 and ay0 in place
     * but unused.
     */
    public void onSetZero(View view) {

        setZero=!setZero;

        if(setZero){

            ax0 = (float)(180./Math.PI*(Math.atan2(mainParameters.x,Math.sqrt(mainParameters.y*mainParameters.y+mainParameters.z*mainParameters.z))));
            ay0 = (float)(180./Math.PI*(Math.atan2(mainParameters.y,Math.sqrt(mainParameters.z*mainParameters.z+mainParameters.x*mainParameters.x))));

        }

        mainParameters.delta.setVisibility(setZero?View.VISIBLE:View.GONE);

        invalidate();

    }

    /**
     * Shows the view and brings the activity's delta indicator in line with the current zero mode.
     */
    public void showDevice() {

        setVisibility(VISIBLE);
        if(setZero)mainParameters.delta.setVisibility(VISIBLE);
        else mainParameters.delta.setVisibility(GONE);

    }

    public void hideDevice() {

        setVisibility(GONE);

    }

    /**
     * Pinch zoom: with two pointers, scale is multiplied by the ratio of the new finger spacing to
     * the old one. Example: 200 px to 300 px multiplies it by 1.5. Any other pointer count, or a
     * finger lifting, clears the stored spacing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){

        int nPointers = (event.getAction()==MotionEvent.ACTION_UP)?0:event.getPointerCount();

        if(nPointers==2){

            float x=event.getX(0)-event.getX(1);
            float y=event.getY(0)-event.getY(1);

            float newDistance =(float)Math.sqrt(Math.pow(x,2) + Math.pow(y,2));

            if(distance>=0) {

                scale *= (newDistance / distance);

                // Clamps zoom to 1 to 40 and sets the activity's changed flag; this method does
                // not call invalidate itself.
                scale=Math.max(1, Math.min(40, scale));

                mainParameters.changed=true;

            }

            distance=newDistance;

        }
        else distance=-1;

        // Returns true for every event so the view keeps getting the rest of the gesture.
        return true;

    }

}
