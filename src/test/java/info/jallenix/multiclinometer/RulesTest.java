/*
 * Tests the rules under the app's features directly on MainActivity and its views. These cover
 * calibration solving, pose detection, sensor rotation, zoom limits, tap timing, the movie's time
 * and rotation maths, and what lapses without upgrades. Each test gets a new activity from
 * Phone.start with no upgrade owned. Many tests write activity fields in place of user steps.
 * Readings go through Phone.hold, so the 10 s gap lets the filter settle.
 */
package info.jallenix.multiclinometer;

import static info.jallenix.multiclinometer.Phone.click;
import static info.jallenix.multiclinometer.Phone.hold;
import static info.jallenix.multiclinometer.Phone.icon;
import static info.jallenix.multiclinometer.Phone.pinch;
import static info.jallenix.multiclinometer.Phone.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rules that the jobs rest on: calibration maths, marks, filters, zoom, taps and gating. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class RulesTest {

    /**
     * S = G·√0.5 ≈ 6.937, so a 45° pose with two axes at S still has magnitude G.
     */
    static final double G = 9.81, S = G * Math.sqrt(0.5);
    /** The ten calibration poses, in the phone's true frame. */
    static final double[][] POSES = {{0, 0, G}, {S, 0, S}, {0, S, S}, {-S, 0, S}, {0, -S, S},
            {-S, -S, 0}, {S, -S, 0}, {S, S, 0}, {-S, S, 0}, {0, 0, G}};

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // Clearing the static owned set before launch makes every test start without upgrades.
        BillingClient.ownedForTest.clear();
        controller = Phone.start();
        activity = controller.get();
    }

    /** A sensor with an offset and unequal axis scales. */
    static double[] sensor(double[] v) {
        // Each axis gets its own scale (1.05, 0.95, 1.02) and offset (0.3, -0.2, 0.5). For
        // example, flat (0, 0, 9.81) reads as (0.3, -0.2, 10.51).
        return new double[]{1.05 * v[0] + 0.3, 0.95 * v[1] - 0.2, 1.02 * v[2] + 0.5};
    }

    @Test
    public void calibrateGivesBackTheTrueTiltOfAnOffsetAndScaledSensor() {
        // The ten poses, as this distorted sensor reports them, go into CX, CY and CZ.
        for (int i = 0; i < 10; i++) {
            double[] r = sensor(POSES[i]);
            activity.CX[i] = r[0];
            activity.CY[i] = r[1];
            activity.CZ[i] = r[2];
        }
        activity.calibrate();
        double[][] tilts = {{3, 4, 8.5}, {-6, 2, 7}, {0, -9.81, 0}};
        for (double[] t : tilts) {
            double[] r = sensor(t);
            hold(activity, r[0], r[1], r[2]);
            // After calibrate, each distorted reading must come back as the true vector divided by
            // its length n, within 1e-6.
            double n = Math.sqrt(t[0] * t[0] + t[1] * t[1] + t[2] * t[2]);
            assertArrayEquals(new double[]{t[0] / n, t[1] / n, t[2] / n},
                    new double[]{activity.x, activity.y, activity.z}, 1e-6);
        }
    }

    @Test
    public void solveSolvesARegularSystemAndRefusesASingularOne() {
        // 2a + b = 3 and a + 3b = 5 give a = 0.8 and b = 1.4, written into b in place.
        double[][] a = {{2, 1}, {1, 3}};
        double[][] b = {{3}, {5}};
        assertTrue(activity.solve(a, 2, b, 1));
        assertEquals(0.8, b[0][0], 1e-12);
        assertEquals(1.4, b[1][0], 1e-12);
        // The second row is twice the first, so there is no unique solution and solve returns
        // false.
        assertFalse(activity.solve(new double[][]{{1, 2}, {2, 4}}, 2, new double[][]{{1}, {2}}, 1));
    }

    @Test
    public void calibrationMarksCoverTheTenPosesAndNothingBetween() {
        // Each of the first nine poses sets calibrationMark to its own index. Pose 9 equals pose 0
        // and is left out.
        for (int i = 0; i < 9; i++) {
            hold(activity, POSES[i][0], POSES[i][1], POSES[i][2]);
            assertEquals(i, activity.calibrationMark);
        }
        // These must give -1: tipped 0.45 rad (about 25.8°), tipped 67.5°, lying on the x or the y
        // side, and face down.
        double[][] between = {{G * Math.sin(0.45), 0, G * Math.cos(0.45)}, {G * 0.7, 0, G * 0.7 * Math.tan(Math.PI / 8)},
                {G, 0, 0}, {0, G, 0}, {0, 0, -G}};
        for (double[] v : between) {
            hold(activity, v[0], v[1], v[2]);
            assertEquals(-1, activity.calibrationMark);
        }
    }

    @Test
    public void fixedRotationTurnsTheReadingIntoTheScreensAxes() {
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // From reading (1, 2, 3), x and y turn in the screen plane while z stays 3.
        double[][] expected = {{-2, 1, 3}, {-1, -2, 3}, {2, -1, 3}};
        for (int i = 0; i < 3; i++) {
            activity.fixedRotation = rotations[i];
            hold(activity, 1, 2, 3);
            assertArrayEquals(expected[i], new double[]{activity.X, activity.Y, activity.Z}, 1e-9);
        }
    }

    @Test
    public void eachDisplaysZoomIsClampedAndAPinchEndsWhenTheFingersLift() {
        View[] views = {activity.bubbleView, activity.doubleView, activity.rollPitchView};
        // Zoom limits per view are 0.5–40, 1–40 and 1–50.
        float[][] limits = {{0.5f, 40}, {1, 40}, {1, 50}};
        for (int i = 0; i < 3; i++) {
            pinch(views[i], 10);
            pinch(views[i], 10000);
            pinch(views[i], 5000);
            pinch(views[i], 1);
            assertEquals(limits[i][0], scale(views[i]), 1e-6f);
            pinch(views[i], 10);
            pinch(views[i], 10000);
            assertEquals(limits[i][1], scale(views[i]), 1e-6f);
            // After ACTION_UP, a pinch takes its own first spread as the base. So 10000 then 10000
            // keeps the maximum, and 1000 then 500 halves it.
            touch(views[i], MotionEvent.ACTION_UP, 0, 0);
            pinch(views[i], 10000);
            pinch(views[i], 10000);
            assertEquals(limits[i][1], scale(views[i]), 1e-6f);
            touch(views[i], MotionEvent.ACTION_UP, 0, 0);
            pinch(views[i], 1000);
            pinch(views[i], 500);
            assertEquals(limits[i][1] / 2, scale(views[i]), 1e-4f);
        }
    }

    /**
     * Reads scale through each display's own class.
     */
    static float scale(View view) {
        if (view instanceof BubbleView) return ((BubbleView) view).scale;
        if (view instanceof DoubleView) return ((DoubleView) view).scale;
        return ((RollPitchView) view).scale;
    }

    @Test
    public void freezeOverlayDebouncesTapsAndIgnoresTouchesOutsideItsCircle() throws Exception {
        AuxiliaryView overlay = activity.auxiliaryView;
        float cx = overlay.getWidth() / 2f, cy = overlay.getHeight() / 2f;
        // Before onFreezeEnable the overlay does not take the tap. After it, the overlay has a
        // size, so the centre is read again.
        assertFalse(tap(overlay, 20_000, cx, cy));
        activity.onFreezeEnable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.getWidth() > 0);
        cx = overlay.getWidth() / 2f;
        cy = overlay.getHeight() / 2f;
        assertTrue(tap(overlay, 21_000, cx, cy));
        assertTrue(activity.freeze);
        // A tap 400 ms after the freeze is consumed but leaves freeze on. A tap below centre by
        // 1.1 times the smaller half-size is refused. A tap at 22 500 ms unfreezes.
        assertTrue(tap(overlay, 21_400, cx, cy));
        assertTrue(activity.freeze);
        assertFalse(tap(overlay, 22_000, cx, cy + Math.min(cx, cy) * 1.1f));
        assertTrue(activity.freeze);
        assertTrue(tap(overlay, 22_500, cx, cy));
        assertFalse(activity.freeze);
    }

    /**
     * One ACTION_DOWN at the caller's time, so the gaps between taps are exact. Returns whether
     * the view consumed it.
     */
    static boolean tap(View view, long time, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void calibrationPanelCountsTapsInsideItAndPicksMarkNineByTheLeftHalf() throws Exception {
        click(activity, "onSettings");
        click(activity, "onCalibration");
        CalibrationView panel = activity.calibrationView;
        // d is the panel's smaller full dimension. Held flat, taps at offset (0.2d, 0.46d) or
        // 0.41d right set no mark. 0.2d right sets mark 0, and 0.2d left sets mark 9. The left tap
        // 300 ms after mark 0 is ignored, and the one 700 ms later counts.
        float cx = panel.getWidth() / 2f, cy = panel.getHeight() / 2f, d = Math.min(cx, cy) * 2;
        hold(activity, 0, 0, G);
        tap(panel, 30_000, cx + 0.2f * d, cy + 0.46f * d);
        tap(panel, 31_000, cx + 0.41f * d, cy);
        assertFalse(activity.C[0] || activity.C[9]);
        tap(panel, 32_000, cx + 0.2f * d, cy);
        assertTrue(activity.C[0]);
        assertFalse(activity.C[9]);
        tap(panel, 32_300, cx - 0.2f * d, cy);
        assertFalse(activity.C[9]);
        tap(panel, 33_000, cx - 0.2f * d, cy);
        assertTrue(activity.C[9]);
        // Lying on the x side matches no pose, so the tap sets none of marks 1 to 8.
        hold(activity, G, 0, 0);
        tap(panel, 34_000, cx, cy);
        for (int i = 1; i < 9; i++)
            assertFalse(activity.C[i]);
    }

    @Test
    public void movieStopsAtItsEndRewindsAndTheScrubSwitchesAtTwentyFourSeconds() throws Exception {
        click(activity, "onSettings");
        click(activity, "onMovie");
        MovieView movie = activity.movieView;
        click(activity, "onPlay");
        // 24.5 s is past the end: setParameters stops the movie, sets indicator 2 and shows
        // rewind. onPlay then rewinds to 0 without playing.
        movie.time = 24.5f;
        movie.setParameters();
        assertFalse(movie.run);
        assertEquals(2, movie.timeSwipeIndicator);
        assertEquals(R.drawable.rewind, icon(activity.playButton));
        click(activity, "onPlay");
        assertEquals(0, movie.time, 0);
        assertFalse(movie.run);
        assertEquals(R.drawable.start, icon(activity.playButton));

        click(activity, "onTime");
        movie.time = 23.5f;
        // Scrubbing runs at one second per tenth of the width. Crossing 24 s gives indicator 2 and
        // rewind. Dragging back gives 1 and start. Dragging 30 s up clamps at 0 with indicator 0.
        float second = movie.getWidth() / 10f;
        touch(movie, MotionEvent.ACTION_DOWN, 100, 100);
        touch(movie, MotionEvent.ACTION_MOVE, 100, 100 + second);
        assertEquals(24.5f, movie.time, 1e-3f);
        assertEquals(R.drawable.rewind, icon(activity.playButton));
        assertEquals(2, movie.timeSwipeIndicator);
        touch(movie, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(R.drawable.start, icon(activity.playButton));
        assertEquals(1, movie.timeSwipeIndicator);
        touch(movie, MotionEvent.ACTION_MOVE, 100, 100 - 30 * second);
        assertEquals(0, movie.time, 0);
        assertEquals(0, movie.timeSwipeIndicator);
    }

    @Test
    public void movieRotationsComposeAndMatricesMultiplyInOrder() {
        MovieView movie = activity.movieView;
        MovieView.RotationVector turn = movie.new RotationVector();
        // A quarter turn about z gives (0, 1, 0), (-1, 0, 0), (0, 0, 1).
        turn.setRotation(0, 0, (float) Math.PI / 2);
        MovieView.Matrix m = turn.toMatrix();
        assertArrayEquals(new float[]{0, 1, 0, -1, 0, 0, 0, 0, 1}, values(m), 1e-6f);

        MovieView.RotationVector v = movie.new RotationVector();
        v.setRotation(0.3f, -0.5f, 0.2f);
        MovieView.Matrix fromVector = movie.new Matrix();
        fromVector.fromRotationVector(v);
        assertArrayEquals(values(v.toMatrix()), values(fromVector), 1e-6f);

        MovieView.RotationVector sum = movie.new RotationVector();
        sum.setRotation(0, 0, 0.4f);
        sum.addRotation(0, 0, 0.7f);
        MovieView.RotationVector whole = movie.new RotationVector();
        whole.setRotation(0, 0, 1.1f);
        assertArrayEquals(values(whole.toMatrix()), values(sum.toMatrix()), 1e-6f);

        // m.multiply(f) must equal f.preMultiply(m). m times its transpose, built by passing the
        // entries in swapped order, is the identity.
        MovieView.Matrix product = movie.new Matrix(m);
        product.multiply(fromVector);
        MovieView.Matrix pre = movie.new Matrix(fromVector);
        pre.preMultiply(m);
        assertArrayEquals(values(product), values(pre), 1e-6f);
        MovieView.Matrix back = movie.new Matrix(m);
        back.multiply(movie.new Matrix(m.xX, m.yX, m.zX, m.xY, m.yY, m.zY, m.xZ, m.yZ, m.zZ));
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, values(back), 1e-6f);
    }

    /**
     * Lists the entries grouped by first letter, x, y, then z, the order the expected arrays use.
     */
    static float[] values(MovieView.Matrix m) {
        return new float[]{m.xX, m.xY, m.xZ, m.yX, m.yY, m.yZ, m.zX, m.zY, m.zZ};
    }

    @Test
    public void withoutUpgradesUnitsFallBackToDegreesFreezeStopsAndTheAdLoads() {
        // Without upgrades, a pause and resume turn percent back into degrees, end freeze and
        // reload the ad text.
        activity.degrees = false;
        activity.freezeEnabled = true;
        activity.freeze = true;
        ((TextView) activity.adView).setText("");
        controller.pause().resume();
        assertTrue(activity.degrees);
        assertFalse(activity.freezeEnabled || activity.freeze);
        assertEquals("An ad would stand here", ((TextView) activity.adView).getText().toString());

        // With premium1 owned, percent survives a resume, freeze still ends and the ad layout is
        // hidden.
        BillingClient.ownedForTest.add("premium1");
        controller.pause().resume();
        activity.degrees = false;
        activity.freeze = true;
        controller.pause().resume();
        assertFalse(activity.degrees);
        assertFalse(activity.freeze);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
    }
}
