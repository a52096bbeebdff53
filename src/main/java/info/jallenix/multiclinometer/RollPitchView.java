/*
 * Draws a clinometer dial from the gravity vector that the MainActivity holds, each time the view
 * is drawn. onDraw corrects that vector for screen orientation and, once set-zero is on, for a
 * stored reference tilt. It then derives roll and pitch, rotates the canvas, and calls the
 * circular roll scale, the numeric readouts, the spherical pitch scale and the red pointer in that
 * order, each drawing on the rotation left by the steps before it. Both scales show degrees or
 * percent grade according to the activity's degrees flag, and a two-finger pinch sets the zoom
 * factor that both scales share. The Paint, Path, Rect and RectF instances are shared by all
 * drawing methods, so each method sets the paint state it depends on.
 */
package info.jallenix.multiclinometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/* Shows the device's roll on a rotating circular scale and its pitch on a spherical scale,
 * in degrees or as a percent grade.
 */


public class RollPitchView extends View {

	/**
	 * Supplies the sensor values x, y and z, the screen orientation in degrees, the degrees and
	 * decimal flags, the infinity formatter and the delta and rotate90Button controls; start casts
	 * the context, so the view must be created by a MainActivity.
	 */
	MainActivity mainActivity;
	Paint paint = new Paint();
	Path path = new Path();
	Rect rect = new Rect();
	RectF rectF = new RectF();
	String text = "";
	/**
	 * Both ball gradients are centred on the origin with radius 1000, so drawSpericalScale must
	 * scale and translate the canvas before filling a circle of radius 1000 with them.
	 */
	RadialGradient blueBall = new RadialGradient(0f, 0f, 1000, new int[]{0xFF667788, 0xFF445566, 0xFF333333}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP); 
	RadialGradient grayBall = new RadialGradient(0f, 0f, 1000, new int[]{0xFFFFFFFF, 0xDDFFFFFF, 0xBBFFFFFF, 0x55FFFFFF}, new float[]{0, 0.6f, 0.8f, 1}, Shader.TileMode.CLAMP); 
	LinearGradient border;
	/**
	 * A value of -1 means there is no previous two-finger distance, so the next pinch sample only
	 * records a distance and does not change the scale.
	 */
	float oldDist = -1;
	/**
	 * Zoom factor for both scales, kept in [1, 50] by onTouchEvent; at 1 the visible window is
	 * ±75° of roll and ±90° of pitch, and at 10 it is ±7.5° and ±9°.
	 */
	float scale = 1;
	
	/**
	 * Reference pitch and roll in radians, captured by doSetZero and used by onDraw only while
	 * setZero is true; several drawing methods declare locals with the same name that shadow these
	 * fields.
	 */
	double theta0 = 0, phi0 = 0;
	/**
	 * Overwritten on every onDraw from appearanceState, so setting these fields directly has no
	 * lasting effect.
	 */
	int frontColor = 0xFFFFFFFF, backColor = 0xFF000000;
	int[] circularSteel = new int[]{0, 0xFF808080, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF808080};
	/**
	 * Gradient stops for the border bars: transparent up to the midpoint, a jump to opaque black
	 * at the midpoint, then a fade to transparent by 70%, which gives a hard dark edge along the
	 * bar's centre line.
	 */
	int[] linearSteel = new int[]{0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0xFF000000, 0x77000000, 0, 0};
	
	/**
	 * 0 selects black-on-white with a black disc and gray ball, 1 selects white-on-black with the
	 * blue ball, and any other value selects white-on-black with no ball.
	 */
	int appearanceState = 0;
	boolean setZero = false;
	
	public RollPitchView(Context context) {
		super(context);
		start(context);
	}
	
	public RollPitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		start(context);
	}

	public RollPitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		start(context);
	}
	
	/**
	 * Called by every constructor; it sets round caps and joins as the paint defaults, which
	 * drawAngles temporarily switches to BUTT.
	 */
	public void start(Context context) {
		mainActivity = (MainActivity) context;
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
		// The shader spans x from -20 to 20, matching the stroke width of 40 that drawAngles uses,
		// so one stroke covers the whole gradient before drawAngles scales it horizontally.
		border = new LinearGradient(-20, 0, 20, 0, linearSteel, new float[]{0, 0.25f, 0.5f, 0.5f, 0.6f, 0.7f, 1.0f}, Shader.TileMode.CLAMP);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// R is 48% of the smaller side, so the dial fits in both orientations with a small margin,
		// and X, Y is the view centre.
		final float W = getWidth(), H = getHeight(), scaleR = 0.48f, R = Math.min(W, H)*scaleR, X = W*0.5f, Y = H*0.5f;
		
		// Rotates the sensor's x/y components by the screen orientation so that roll is measured
		// against the displayed screen axes rather than the device's natural axes.
		double x = mainActivity.x*Math.cos(mainActivity.orientation*Math.PI/180) - mainActivity.y*Math.sin(mainActivity.orientation*Math.PI/180);
		double y = mainActivity.x*Math.sin(mainActivity.orientation*Math.PI/180) + mainActivity.y*Math.cos(mainActivity.orientation*Math.PI/180);
		double z = mainActivity.z;
		
		// Rotates the vector by phi0 about z and then by theta0 so the reference direction maps to
		// (0, |v|, 0); for example, with the reference vector itself, x=r·sinφ0 and y=r·cosφ0 give
		// tx=0, ty=|v| and tz=0, so both pitch and roll read 0.
		if (setZero) {
			double tx = Math.cos(phi0)*x - Math.sin(phi0)*y;
			double ty = Math.cos(theta0)*Math.sin(phi0)*x + Math.cos(theta0)*Math.cos(phi0)*y + Math.sin(theta0)*z;
			double tz = -Math.sin(theta0)*Math.sin(phi0)*x  - Math.sin(theta0)*Math.cos(phi0)*y + Math.cos(theta0)*z;
			x = tx;
			y = ty;
			z = tz;
		}
		
		// Pitch is the elevation of the vector above the x/y plane, in [-90, 90]; roll is its
		// direction within that plane, in (-180, 180].
		double pitch = Math.atan2(z, Math.sqrt(x*x + y*y))*180/Math.PI;
		double roll = Math.atan2(x , y)*180/Math.PI;
		
		if (appearanceState == 0) {
			frontColor = 0xFF000000; backColor = 0xFFFFFFFF;
		} else {
			frontColor = 0xFFFFFFFF; backColor = 0xFF000000;
		}
		
		paint.setStyle(Style.FILL);
		paint.setColor(backColor);
		canvas.drawCircle(X, Y, R, paint);
		
		// Blend factor from the horizontal component h: 1 when h ≤ 0.05, 0 when h ≥ 0.1, linear in
		// between (h = 0.075 gives 0.5); it fades out roll rotation when the device lies nearly
		// flat and roll becomes unstable.
		float t = (float) Math.max(Math.min(2 - Math.sqrt(x*x+y*y)*20, 1.0), 0.0);
		float t2 = (float) (Math.atan2(x, y)*180/Math.PI - roll);
		
		canvas.rotate((float) (mainActivity.orientation + t2*(t > 0 ? 1-t : 1)), X, Y);
		// When t is 1 this cancels the later rotation by roll, so the dial stays still instead of
		// spinning with a noisy roll.
		if (t > 0) canvas.rotate(-t*(float) roll, X, Y);

		// The scale receives -roll as its centre and roll as its base offset; ticks for value v
		// land at canvas angle scale·(v − roll) + roll, so zooming spreads ticks around the
		// current reading while the reading itself stays under the pointer.
		drawCircularScale(X, Y, R, -roll, canvas, roll);
		
		// The readouts, ball and pointer are drawn at this roll rotation, so the pointer line
		// lines up with the tick for the current roll.
		canvas.rotate((float) roll, X, Y);
		
		drawAngles(pitch, roll, X, Y, R, canvas);
		drawSpericalScale(X, Y, R, pitch, canvas);
		drawPointer(X, Y, R, canvas);
	}
	
	/**
	 * Folds any angle in degrees into its distance from the nearest horizontal, 0 to 90: 30 gives
	 * 30, 135 gives 45 and -100 gives 80.
	 */
	public double angle(double x) {
		return 90.0 - Math.abs(90.0 - Math.abs(Math.abs(x%360) - 180));
	}
	
	/**
	 * Draws paired ticks and labels on opposite sides of the dial; roll is the window centre and
	 * b0 is the rotation added to every tick.
	 */
	public void drawCircularScale(float X, float Y, float R, double roll, Canvas canvas, double b0) {
		if (mainActivity.degrees) {
			final double maxScale = 75;
			// dx is the half-width of the visible window in degrees and x0 equals scale times the
			// window centre, so printDegreeScale·i − x0 is the tick's offset from the centre,
			// magnified by scale.
			double dx = maxScale/scale, x0 = -maxScale*roll/dx;
			// Tick step shrinks as zoom grows: 5° below 3×, 1° up to 10×, 0.2° up to 30× and 0.1°
			// from there on.
			double t = 5;
			if (scale >= 30) t = 0.1;
			else if (scale >= 10) t = 0.2;
			else if (scale >= 3) t = 1;
			
			double printDegreeScale = maxScale*t/dx;
			
			// Labels every textFreq ticks: at scale 1 that is every 3rd 5° tick, so every 15°.
			int textFreq = 5;
			if (scale >= 30) textFreq = 10;
			else if (scale >= 3) textFreq = 5;
			else textFreq = 3;
		
			double angle = -roll;
			// Tick indices covering the window ±dx, widened by a quarter step so ticks right at
			// the edge are not dropped by rounding.
			int start = (int) Math.ceil((angle - dx)/t - 0.25), end = (int) Math.floor((angle + dx)/t + 0.25 );
			
			paint.setColor(frontColor);
			paint.setTextSize(R/10);
			
			for (int i = start; i <= end; i++) {
				double theta = printDegreeScale*i - x0 + b0;
				boolean bigTick = textFreq == 10 ? i % 5 == 0 : i % textFreq == 0;
				paint.setStrokeWidth(R/(bigTick ? 40.0f : 80.0f));
				canvas.save();
				canvas.rotate((float) theta, X, Y);
				paint.setStyle(Style.STROKE);
				final float offset = 0.67f;
				canvas.drawLine(X + offset*R, Y, X + (bigTick ? 0.77f : 0.72f)*R, Y, paint);
				canvas.drawLine(X - offset*R, Y, X - (bigTick ? 0.77f : 0.72f)*R, Y, paint);
				if (i % textFreq == 0) {
					paint.setStyle(Style.FILL);
					// Labels are folded by angle(), so the scale reads 0–90–0 around the dial
					// instead of a signed angle.
					text = "" + Math.round(angle(i*t));
					paint.getTextBounds(text, 0, text.length(), rect);
					paint.setTextAlign(Paint.Align.LEFT);
					// Subtracting the bounds' centreY vertically centres the text on the tick
					// line.
					canvas.drawText(text, X + 0.8f*R, Y - rect.centerY(), paint);
					paint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(text, X - 0.8f*R, Y - rect.centerY(), paint);
				}
				canvas.restore();
			}
		} else {
			final double maxPercent = 75;
			double pctPerScale = maxPercent/scale;
			paint.setColor(frontColor);
			paint.setTextSize(R/12.5f);
			paint.setStrokeWidth(R/80);
			float offset = 0.67f;
			
			// Visible window in degrees; this local theta0 shadows the reference-tilt field.
			double theta0 = roll - pctPerScale, theta1 = roll + pctPerScale;

			// Grade bands expressed as tangents (1 = 100%) with a spacing exponent per band, so
			// steeper bands get coarser ticks; each band is drawn for both positive and negative
			// angles across the 20 iterations.
			int[] thetaBounds = new int[]{0, 1, 2, 3, 5, 7, 10, 20, 30, 40, 100};
			int[] thetaLog = new int[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10};
			int count = 20;
			
			for (int k = 0; k < count; k++) {
				double thetaStart, thetaEnd;
				int index = k % (count/2);
				if (k < count/2) {
					thetaStart = (float) (Math.atan(thetaBounds[index])*180/Math.PI);
					thetaEnd = (float) (Math.atan(thetaBounds[index+1])*180/Math.PI);
				} else {
					thetaEnd = (float) (-Math.atan(thetaBounds[index])*180/Math.PI);
					thetaStart = (float) (-Math.atan(thetaBounds[index+1])*180/Math.PI);
				}
				// Picks tick spacing from band and zoom: at scale 1 band 0 gives logScale 6 and
				// lineSize 10%, and band 1 gives logScale 7 and lineSize 20%; scale is at least 1,
				// so logScale stays positive and the % 3 is non-negative.
				int logScale = thetaLog[index] + 6 - (int) Math.floor(3*Math.log10(scale));
				int a = logScale % 3;
				double lineDiff = a==0 ? 10 : (a==2 ? 5 : 2);
				double lineSize = lineDiff * Math.pow(10, (logScale+2)/3-2);
				double numDiff = a==0 ? 5 : (a==2 ? 2 : 5);
				// Repeats each band shifted by multiples of 180° so that windows near ±180° still
				// find the band on the opposite half of the dial.
				for (int m = -360; m <= 360; m += 180) {
					double regionStart = Math.max(m + thetaStart, theta0);
					double regionEnd = Math.min(m + thetaEnd, theta1);
					double startRadians = (regionStart)*Math.PI/180, endRadians = (regionEnd)*Math.PI/180;
					if (regionStart < regionEnd) {
						final double e = 0.0000001;
						int bIntStart, bIntEnd;
						// sin/|cos| is the tangent with its sign taken only from sin; beyond ±90°
						// it decreases as the angle grows, so the ends are ordered before the
						// range of multiples is computed, and e keeps exact multiples at the ends
						// from being lost to rounding.
						if ((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize < (Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize) {
							bIntStart = (int) Math.ceil(((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize - e)*100);
							bIntEnd = (int) Math.floor(((Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize + e)*100);
						} else {
							bIntStart = (int) Math.ceil(((Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize - e)*100);
							bIntEnd = (int) Math.floor(((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize + e)*100);
						}
						for (double b = bIntStart; b <= bIntEnd; b++) {
							double x = lineSize*b;
							double tanTheta = x/100;
							// Using the sign of cos at the region start puts the angle back on the
							// same half-circle that the region lies on.
							double radians = Math.atan2(tanTheta, Math.signum(Math.cos(startRadians)));
							double thetaInDegrees = radians*180/Math.PI;
							// The wrapped difference from the window centre lies in [-180, 180)
							// and is then magnified by the zoom factor.
							double phi = scale*(((roll-thetaInDegrees + 540)%360)-180);
							canvas.save();
							canvas.rotate((float) (phi + b0),  X, Y);
							paint.setStyle(Style.STROKE);
							paint.setStrokeWidth(R/(b % numDiff == 0 ? 50f : 100f));
							canvas.drawLine(X + offset*R, Y, X + (b % numDiff == 0 ? 0.75f : 0.71f)*R, Y, paint);
							canvas.drawLine(X - offset*R, Y, X - (b % numDiff == 0 ? 0.75f : 0.71f)*R, Y, paint);
							// The 10000% mark at the top of the last band is not labelled, because
							// the infinity mark drawn below stands at ±90°.
							if (b % numDiff == 0 && Math.round(Math.abs(x)) != 10000) {
								paint.setStyle(Style.FILL);
								text = "" + Math.round(Math.abs(x));
								paint.getTextBounds(text, 0, text.length(), rect);
								paint.setTextAlign(Paint.Align.LEFT);
								canvas.drawText(text, X + 0.77f*R, Y - rect.centerY(), paint);
								paint.setTextAlign(Paint.Align.RIGHT);
								canvas.drawText(text, X - 0.77f*R, Y - rect.centerY(), paint);
							}
							canvas.restore();
						}
					}
				}
			}
			
			// Only one of ±90° is tested: -90 if it lies in the window, otherwise +90.
			float infCenter = -90.0f;
			if (infCenter < theta0 || theta1 < infCenter) infCenter = 90;
			if (theta0 <= infCenter && infCenter <= theta1) {
				double phi = scale*(((roll-infCenter + 540)%360)-180);
				canvas.save();
				canvas.rotate((float) (phi + b0),  X, Y);
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(R/50f);
				canvas.drawLine(X + offset*R, Y, X + 0.75f*R, Y, paint);
				canvas.drawLine(X - offset*R, Y, X - 0.75f*R, Y, paint);
				paint.setStyle(Style.FILL);
				// The label is the activity formatter's text for positive infinity.
				text = mainActivity.dec.format(Double.POSITIVE_INFINITY);
				paint.getTextBounds(text, 0, text.length(), rect);
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(text, X + 0.77f*R, Y - rect.centerY(), paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(text, X - 0.77f*R, Y - rect.centerY(), paint);
				canvas.restore();
			}
		
		}
	}
	
	/**
	 * Draws the pitch scale as latitude circles on a ball of radius 0.6R, seen edge-on as
	 * flattened ellipses.
	 */
	public void drawSpericalScale(float X, float Y, float R, double pitch, Canvas canvas) {
		paint.setStyle(Style.FILL);
		if (appearanceState == 0) {
			paint.setColor(0xFF000000);
			canvas.drawCircle(X, Y, 0.67f*R, paint);
			paint.setShader(grayBall);
		} else if (appearanceState == 1) {
			paint.setShader(blueBall); 
		}

		if (appearanceState < 2) {
			// Scaling about the centre by Rb/1000 and then translating to the centre puts the
			// radius-1000 gradient circle at X, Y with radius Rb; the two steps after the draw
			// undo this in reverse order.
			float Rb = 0.6f*R, q = Rb/1000;
			canvas.scale(q, q, X, Y);
			canvas.translate(X, Y);
			canvas.drawCircle(0, 0, 1000, paint);
			canvas.translate(-X, -Y);
			canvas.scale(1000/Rb, 1000/Rb, X, Y);
			
			paint.setShader(null);
		}
		
		if (mainActivity.degrees) {
			paint.setColor(frontColor);
			paint.setStyle(Style.STROKE);
			paint.setTextSize(R/10);
			paint.setStrokeWidth(R/160);
			paint.setTextAlign(Paint.Align.CENTER);
			
			double t = 5;
			final double maxScale = 90;
			double dx = maxScale/scale;
			
			if (scale >= 30) t = 0.1;
			else if (scale >= 10) t = 0.2;
			else if (scale >= 3) t = 1;
			
			// The tick for value i·t lies scale·(i·t − pitch) degrees from the equator, and with
			// dx = 90/scale only the near hemisphere, within ±90°, is drawn.
			double printDegreeScale = maxScale*t/dx, x0 = -maxScale*pitch/dx;
			int start = (int) Math.ceil((pitch - dx)/ t), end = (int) Math.floor((pitch + dx)/t);
	
			
			int textFreq = 5;
			if (scale >= 30) textFreq = 10;
			else if (scale >= 3) textFreq = 5;
			else textFreq = 3;
			
			float Rb = 0.6f*R;
				
			for (int i = start; i <= end; i++) {
				double theta = printDegreeScale*i + x0;
				theta = theta*Math.PI/180;
				// H is the latitude's height on screen and gives the half-height of its ellipse;
				// positive H means the tick lies below the current pitch and is drawn above the
				// centre.
				float H = Rb*(float) Math.sin(theta); 
				rectF.set(X - Rb, Y - Math.abs(H), X + Rb, Y + Math.abs(H));
				int shade = (int) Math.round(255*Math.cos(theta));
				// the alpha fades with the cosine of the latitude, the RGB is that of frontColor
				paint.setColor(shade*0x01000000 + (frontColor - 0xFF000000));
				paint.setStyle(Style.STROKE);
				boolean bigTick = textFreq == 10 ? i % 5 == 0 : i % textFreq == 0;
				// Arcs are drawn at 240–260° and 280–300° on the top of the ellipse, or 60–80° and
				// 100–120° on the bottom, which leaves a gap around the vertical for the label;
				// small ticks keep only the outer 10° of each arc.
				canvas.drawArc(rectF, H > 0 ? 240 : 60, bigTick ? 20 : 10, false, paint);
				canvas.drawArc(rectF, (H > 0 ? 280 : 100) + (bigTick ? 0 : 10), bigTick ? 20 : 10, false, paint);
				if (i % textFreq == 0) {
					text = "" + Math.round(angle(i*t));
					paint.getTextBounds(text, 0, text.length(), rect);
					canvas.save();
					// Squashing the label vertically by cos(theta) foreshortens it like the
					// ellipse it sits on, and the save/restore keeps that scale from affecting
					// later ticks.
					float scale = (float) Math.cos(theta);
					canvas.scale(1, scale, X, Y - H);
					paint.setStyle(Style.FILL);
					canvas.drawText(text, X, Y - H - rect.centerY(), paint);
					canvas.restore();
				} 
			}
		} else {
			paint.setColor(frontColor);
			paint.setStyle(Style.STROKE);
			paint.setTextSize(R/12.5f);
			paint.setStrokeWidth(R/160);
			paint.setTextAlign(Paint.Align.CENTER);
			
			float Rb = 0.6f*R;
			
			final double maxPercent = 90;
			double pctPerScale = maxPercent/scale;
			// Same grade-band tick selection as the circular percent scale, but the window is
			// ±90/scale around the pitch.
			double theta0 = pitch - pctPerScale, theta1 = pitch + pctPerScale;

			int[] thetaBounds = new int[]{0, 1, 2, 3, 5, 7, 10, 20, 30, 40, 100};
			int[] thetaLog = new int[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10};
			int count = 20;
			
			for (int k = 0; k < count; k++) {
				double thetaStart, thetaEnd;
				int index = k % (count/2);
				if (k < count/2) {
					thetaStart = (float) (Math.atan(thetaBounds[index])*180/Math.PI);
					thetaEnd = (float) (Math.atan(thetaBounds[index+1])*180/Math.PI);
				} else {
					thetaEnd = (float) (-Math.atan(thetaBounds[index])*180/Math.PI);
					thetaStart = (float) (-Math.atan(thetaBounds[index+1])*180/Math.PI);
				}
				int logScale = thetaLog[index] + 6 - (int) Math.floor(3*Math.log10(scale));
				int a = logScale % 3;
				double lineDiff = a==0 ? 10 : (a==2 ? 5 : 2);
				double lineSize = lineDiff * Math.pow(10, (logScale+2)/3-2);

				double numDiff = a==0 ? 5 : (a==2 ? 2 : 5);
	
				for (int m = -360; m <= 360; m += 180) {
					double regionStart = Math.max(m + thetaStart, theta0);
					double regionEnd = Math.min(m + thetaEnd, theta1);
					double startRadians = (regionStart)*Math.PI/180, endRadians = (regionEnd)*Math.PI/180;
					if (regionStart < regionEnd) {
						final double e = 0.0000001;
						int bIntStart, bIntEnd;
						if ((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize < (Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize) {
							bIntStart = (int) Math.ceil(((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize - e)*100);
							bIntEnd = (int) Math.floor(((Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize + e)*100);
						} else {
							bIntStart = (int) Math.ceil(((Math.sin(endRadians)/Math.abs(Math.cos(endRadians)))/lineSize - e)*100);
							bIntEnd = (int) Math.floor(((Math.sin(startRadians)/Math.abs(Math.cos(startRadians)))/lineSize + e)*100);
						}
						for (double b = bIntStart; b <= bIntEnd; b++) {
							double x = lineSize*b;
							double tanTheta = x/100;
							double radians = Math.atan2(tanTheta, Math.signum(Math.cos(startRadians)));
							double thetaInDegrees = radians*180/Math.PI;
							// Offset of the tick from the current pitch, wrapped into [-180, 180)
							// and magnified by the zoom, which then sets the latitude of the
							// circle.
							double phi = scale*(((thetaInDegrees-pitch + 540)%360)-180);
							radians = phi*Math.PI/180;
							float H = Rb*(float) Math.sin(radians); 
							rectF.set(X - Rb, Y - Math.abs(H), X + Rb, Y + Math.abs(H));
							int shade = (int) Math.round(255*Math.cos(radians));
							paint.setColor(shade*0x01000000 + (frontColor - 0xFF000000));
							paint.setStyle(Style.STROKE);
							boolean bigTick = numDiff == 10 ? b % 5 == 0 : b % numDiff == 0;
							canvas.drawArc(rectF, H > 0 ? 240 : 60, bigTick ? 20 : 10, false, paint);
							canvas.drawArc(rectF, (H > 0 ? 280 : 100) + (bigTick ? 0 : 10), bigTick ? 20 : 10, false, paint);
							if (b % numDiff == 0) {
								text = "" + Math.round(Math.abs(x));
								paint.getTextBounds(text, 0, text.length(), rect);
								canvas.save();
								float scale = (float) Math.cos(radians);
								canvas.scale(1, scale, X, Y - H);
								paint.setStyle(Style.FILL);
								canvas.drawText(text, X, Y - H - rect.centerY(), paint);
								canvas.restore();
							}
						}
					}
				}
			}
			// Marks infinite grade at whichever of ±90° falls inside the pitch window, using the
			// same ellipse, shading and label as the ticks.
			float infCenter = -90.0f;
			if (infCenter < theta0 || theta1 < infCenter) infCenter = 90;
			if (theta0 <= infCenter && infCenter <= theta1) {
					double phi = scale*(((infCenter-pitch + 540)%360)-180);
					double radians = phi*Math.PI/180;
					float H = Rb*(float) Math.sin(radians); 
					rectF.set(X - Rb, Y - Math.abs(H), X + Rb, Y + Math.abs(H));
					int shade = (int) Math.round(255*Math.cos(radians));
					paint.setColor(shade*0x01000000 + (frontColor - 0xFF000000));
					paint.setStyle(Style.STROKE);
					canvas.drawArc(rectF, H > 0 ? 240 : 60, 20, false, paint);
					canvas.drawArc(rectF, H > 0 ? 280 : 100, 20, false, paint);
					text = mainActivity.dec.format(Double.POSITIVE_INFINITY);
					paint.getTextBounds(text, 0, text.length(), rect);
					canvas.save();
					float scale = (float) Math.cos(radians);
					canvas.scale(1, scale, X, Y - H);
					paint.setStyle(Style.FILL);
					canvas.drawText(text, X, Y - H - rect.centerY(), paint);
					canvas.restore();
			}
		}
	}
	
	/**
	 * A red line through the centre across the full dial, drawn under the roll rotation left by
	 * onDraw, so it marks the reading on the roll scale.
	 */
	public void drawPointer(float X, float Y, float R, Canvas canvas) {
		paint.setStyle(Style.STROKE);
		paint.setColor(0xFFFF0000);
		paint.setStrokeWidth(R/80);
		canvas.drawLine(X - R, Y, X + R, Y, paint);
	}
	
	/**
	 * Draws the roll readout above the centre and the pitch readout below it, with direction
	 * arrows and steel side bars; pitch0 and roll0 are the unrounded values in degrees.
	 */
	public void drawAngles(double pitch0, double roll0, float X, float Y, float R, Canvas canvas) {
		double pitch, roll;
		
		if (mainActivity.decimal) pitch = Math.round(pitch0*10)/10.0;
		else pitch = Math.round(pitch0);
		
		if (mainActivity.decimal) roll = Math.round(roll0*10)/10.0;
		else roll = Math.round(roll0);
		
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(Cap.BUTT);
		paint.setColor(backColor);
		// A 0.34R-wide stroke in the background colour along 245–295° and 65–115° clears the scale
		// behind the two readouts.
		paint.setStrokeWidth(R*0.34f);
		rectF.set(X - R*0.83f, Y - R*0.83f, X + R*0.83f, Y + R*0.83f);
		canvas.drawArc(rectF, 245, 50, false, paint);
		canvas.drawArc(rectF, 65, 50, false, paint);
		
		paint.setStrokeCap(Cap.ROUND);
		paint.setColor(frontColor);
		paint.setStrokeWidth(R/77.5f);
		float RR = R*0.9125f, d=R*0.0175f;
		rectF.set(X - RR - d, Y - RR - d, X + RR + d, Y + RR + d);
		canvas.drawArc(rectF, 265, 10, false, paint);
		rectF.set(X - RR + d, Y - RR + d, X + RR - d, Y + RR - d);
		canvas.drawArc(rectF, 265, 10, false, paint);
		
		path.rewind();
		// Each side draws a plain bar or an arrowhead 5° off the top; the clockwise arrowhead is
		// hidden for roll in (0, 90) or (-180, -90), the counter-clockwise one for roll in (-90,
		// 0) or (90, 180), so at exactly 0 or ±90 both are shown.
		if (roll > 0 && roll < 90 || (roll < -90 && roll > -180)) {
			path.moveTo(X, Y - RR - d);
			path.lineTo(X, Y - RR + d);
		} else {
			path.moveTo(X, Y - RR - d);
			path.lineTo(X, Y - RR - 2*d);
			path.lineTo(X + 4*d, Y - RR);
			path.lineTo(X, Y - RR + 2*d);
			path.lineTo(X, Y - RR + d);
		}
		canvas.rotate(5, X, Y);
		canvas.drawPath(path, paint);
		canvas.rotate(-5, X, Y);
		
		path.rewind();
		if (roll < 0 && roll > -90 || (roll > 90 && roll < 180)) {
			path.moveTo(X, Y - RR - d);
			path.lineTo(X, Y - RR + d);
		} else {
			path.moveTo(X, Y - RR - d);
			path.lineTo(X, Y - RR - 2*d);
			path.lineTo(X - 4*d, Y - RR);
			path.lineTo(X, Y - RR + 2*d);
			path.lineTo(X, Y - RR + d);
		}
		canvas.rotate(-5, X, Y);
		canvas.drawPath(path, paint);
		canvas.rotate(5, X, Y);
			
		float d1 = 0.02f*R;
		
		// The pitch marker under the lower readout gets an upward notch for pitch in [-90, 0] or
		// [90, 180] and a downward one for [0, 90] or [-180, -90]; at 0 it gets both.
		path.rewind();
		path.moveTo(X - d1, Y + 0.83f*R + 2*d1);
		if (pitch <= 0 && pitch >= -90 || (pitch >= 90 && pitch <= 180)) {
			path.lineTo(X - 2*d1, Y + 0.83f*R + 2*d1);
			path.lineTo(X, Y + 0.83f*R);
			path.lineTo(X + 2*d1, Y + 0.83f*R + 2*d1);
		}
		path.lineTo(X + d1, Y + 0.83f*R + 2*d1);
		path.lineTo(X + d1, Y + 0.83f*R + 4*d1);
		if (pitch >= 0 && pitch <= 90 || (pitch <= -90 && pitch >= -180)) {
			path.lineTo(X + 2*d1, Y + 0.83f*R + 4*d1);
			path.lineTo(X, Y + 0.83f*R + 6*d1);
			path.lineTo(X - 2*d1, Y + 0.83f*R + 4*d1);
		}
		path.lineTo(X - d1, Y + 0.83f*R + 4*d1);
		path.close();
		canvas.drawPath(path, paint);
		
		// Four steel bars flank the readout windows at ±25° from vertical: the canvas is turned
		// +25°, one bar and its 180° opposite are drawn, it is turned −50° for the other pair, and
		// then +25° to return the rotation to where it was.
		paint.setStrokeWidth(40);
		paint.setShader(border);
		canvas.rotate(25, X, Y);
		
		canvas.save();
		canvas.translate(X, 0);
		// Scaling x by p shrinks the 40-unit stroke and gradient to a bar width of 0.15R.
		float p = 0.15f*R/40;
		canvas.scale(p, 1);
		canvas.drawLine(0, Y - 0.67f*R, 0, Y - R, paint);
		canvas.rotate(180, 0, Y);
		canvas.drawLine(0, Y - 0.67f*R, 0, Y - R, paint);
		canvas.rotate(-180, 0, Y);
		canvas.restore();

		canvas.rotate(-25, X, Y);
		canvas.rotate(-25, X, Y);
		
		canvas.save();
		canvas.translate(X, 0);
		canvas.scale(p, 1);
		canvas.drawLine(0, Y + 0.67f*R, 0, Y + R, paint);
		canvas.rotate(180, 0, Y);
		canvas.drawLine(0, Y + 0.67f*R, 0, Y + R, paint);
		canvas.rotate(-180, 0, Y);
		canvas.restore();
		
		canvas.rotate(25, X, Y);
		paint.setShader(null);
		
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(frontColor);
		
		if (mainActivity.degrees) {
			paint.setTextSize(R/5);
			
			// Degree readouts are folded with angle() and shown without a sign, e.g. a roll of
			// −135 shows as 45°.
			if (mainActivity.decimal) roll = Math.round(angle(roll)*10)/10.0;
			else roll = Math.round(angle(roll));
			
			if (mainActivity.decimal) pitch = Math.round(angle(pitch)*10)/10.0;
			else pitch = Math.round(angle(pitch));

			if (mainActivity.decimal) {
				canvas.drawText("" + Math.abs(roll) + "°", X + 0.035f*R, Y - 0.69f*R, paint);
				canvas.drawText("" + Math.abs(pitch) + "°", X + 0.035f*R, Y + 0.83f*R, paint);
			} else {
				canvas.drawText(Math.round(Math.abs(roll)) + "°", X + 0.035f*R, Y - 0.69f*R, paint);
				canvas.drawText(Math.round(Math.abs(pitch)) + "°", X + 0.035f*R, Y + 0.83f*R, paint);
			}
		} else {
			
			paint.setTextSize(R/6);
			
			// Grade uses the unfolded angles, so 45° and 135° both read 100% after the absolute
			// value; at ≥10000% (about 89.4°) the infinity text is shown instead.
			float roll2 = (float) (100*Math.tan((Math.PI/180)*roll0)), pitch2 = (float) (100*Math.tan((Math.PI/180)*pitch0));
			
			if (mainActivity.decimal) roll2 = (float) (Math.round(Math.abs(roll2)*10) / 10.0);
			else roll2 = Math.round(Math.abs(roll2));
			
			if (mainActivity.decimal) pitch2 = (float) (Math.round(Math.abs(pitch2)*10) / 10.0);
			else pitch2 = Math.round(Math.abs(pitch2));
		
			if (mainActivity.decimal) {
				String text = roll2 < 10000 ? roll2 + "%" : mainActivity.dec.format(Double.POSITIVE_INFINITY) + "%";
				canvas.drawText(text, X + 0.035f*R, Y - 0.69f*R, paint);
				text = pitch2 < 10000 ? pitch2 + "%" : mainActivity.dec.format(Double.POSITIVE_INFINITY) + "%";
				canvas.drawText(text, X + 0.035f*R, Y + 0.83f*R, paint);
			} else {
				String text = roll2 < 10000 ? (int) roll2 + "%" : mainActivity.dec.format(Double.POSITIVE_INFINITY) + "%";
				canvas.drawText(text, X + 0.035f*R, Y - 0.69f*R, paint);
				text = pitch2 < 10000 ? (int) pitch2 + "%" : mainActivity.dec.format(Double.POSITIVE_INFINITY) + "%";
				canvas.drawText(text, X + 0.035f*R, Y + 0.83f*R, paint);
			}
		}
	}
	
	public void setAppearance() {

	}
	
	public void onSetZero(View view) {
		// The assignment inside the condition flips setZero first, so turning it on captures a new
		// reference and turning it off discards it.
		if (setZero = !setZero) doSetZero();
		else undoSetZero();
		invalidate();
	}
	
	public void doSetZero() {
		setZero = true;
		// Uses the same orientation correction as onDraw so the captured reference lies in the
		// same frame that onDraw later rotates.
		double x = mainActivity.x*Math.cos(mainActivity.orientation*Math.PI/180) - mainActivity.y*Math.sin(mainActivity.orientation*Math.PI/180);
		double y = mainActivity.x*Math.sin(mainActivity.orientation*Math.PI/180) + mainActivity.y*Math.cos(mainActivity.orientation*Math.PI/180);
		double z = mainActivity.z;
		
		theta0 =  Math.atan2(z, Math.sqrt(x*x + y*y));
		phi0 = Math.atan2(x, y);
		
		mainActivity.delta.setVisibility(View.VISIBLE);
		// While a zero reference is active, delta is shown and the rotate button is grayed.
		mainActivity.rotate90Button.setGrayed(true);
	}
	
	public void undoSetZero() {
		setZero = false;
		mainActivity.rotate90Button.setGrayed(false);
		mainActivity.delta.setVisibility(View.GONE);
	}
	
	/**
	 * Restores delta's visibility to match setZero whenever this view is shown again.
	 */
	public void showDevice() {
		setVisibility(VISIBLE);
		if (setZero) {
			mainActivity.delta.setVisibility(View.VISIBLE);
		} else {
			mainActivity.delta.setVisibility(View.GONE);
		}
	}
	
	public void hideDevice() {
		setVisibility(GONE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Releasing a finger reports ACTION_UP, which is treated as zero pointers so the pinch
		// state resets.
		int n = event.getPointerCount();
		if (event.getAction() == MotionEvent.ACTION_UP) n = 0;
	
		if (n == 2) {
			float dist = (float) Math.hypot(event.getX(1)-event.getX(0), event.getY(1)-event.getY(0));
			// The zoom grows by the ratio of the current finger distance to the previous one; the
			// first two-finger sample only records a distance, so a new pinch starts without a
			// jump.
			if (oldDist >= 0) {
				scale *= dist/oldDist;
			}
			if (scale < 1) scale = 1; else if (scale > 50) scale = 50;
			oldDist = dist;
			// Flags the activity that the display state changed.
			mainActivity.changed = true;
		} else {
			oldDist = -1;
		}
		// Consumes every touch so that pinch events keep arriving at this view.
		return true;
	}
}
