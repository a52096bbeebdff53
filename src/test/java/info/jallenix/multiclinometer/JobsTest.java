/*
 * Drives MainActivity under Robolectric the way a user does, one test per feature. Each test
 * launches the activity through Phone.start and presses layout controls by their onClick handler
 * names. It feeds accelerometer readings with tilt or hold, then checks visibility, drawn texts
 * and the activity's fields. Most expected angles come from the reading (3, 4, 8.5) m/s², whose
 * magnitude is √97.25 ≈ 9.862. An upgrade counts only if its product id is added to
 * BillingClient.ownedForTest before launch.
 */
package info.jallenix.multiclinometer;

import static info.jallenix.multiclinometer.Phone.click;
import static info.jallenix.multiclinometer.Phone.hold;
import static info.jallenix.multiclinometer.Phone.icon;
import static info.jallenix.multiclinometer.Phone.pinch;
import static info.jallenix.multiclinometer.Phone.texts;
import static info.jallenix.multiclinometer.Phone.tilt;
import static info.jallenix.multiclinometer.Phone.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test for each job that the app offers, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class JobsTest {

    /**
     * Kept from launch so that a test can pause, stop and destroy the activity and then launch a
     * new one to check what a restart keeps.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // ownedForTest is static, so it outlives a test; clearing it keeps an upgrade added in one
        // test from unlocking features in the next.
        BillingClient.ownedForTest.clear();
    }

    /**
     * Must run before view, visibility or played, because they read the activity field set here.
     */
    MainActivity launch() {
        controller = Phone.start();
        activity = controller.get();
        return activity;
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * True if the activity's sound pool has played the given raw resource since launch, going by
     * Robolectric's shadow record.
     */
    boolean played(int sound) {
        return shadowOf(activity.soundPool).wasResourcePlayed(sound);
    }

    /**
     * With no upgrade owned, the activity is registered as the sensor listener, the bubble level
     * shows, the unit and freeze controls stay hidden, and the ad placeholder text is shown.
     */
    @Test
    public void startShowsTheBubbleLevelAndTheAdWithNoUpgrade() {
        launch();
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).hasListener(activity));
        assertEquals(View.VISIBLE, visibility(R.id.bubble_view));
        assertEquals(View.GONE, visibility(R.id.unit));
        assertEquals(View.GONE, visibility(R.id.freeze_enable));
        assertEquals(View.VISIBLE, visibility(R.id.ad_layout));
        assertEquals("An ad would stand here", ((TextView) view(R.id.ad_view)).getText().toString());
    }

    /**
     * The flat reading matches calibration pose 0. The next reading comes 60 ms later, so each
     * filtered axis moves (1 - a) of the way to the new value, with a = exp(-0.06 / tau): Y =
     * 9.81(1 - a) and Z = 9.81a. The normalised x, y, z must be a unit vector with the same y / z
     * ratio.
     */
    @Test
    public void aReadingIsFilteredCalibratedAndNormalised() {
        launch();
        tilt(activity, 0, 0, 9.81);
        assertEquals(0, activity.calibrationMark);
        tilt(activity, 0, 9.81, 0);
        double a = Math.exp(-0.06 / activity.tau);
        assertEquals(9.81 * (1 - a), activity.Y, 1e-4);
        assertEquals(9.81 * a, activity.Z, 1e-4);
        assertEquals(1, activity.x * activity.x + activity.y * activity.y + activity.z * activity.z, 1e-9);
        assertEquals(activity.Y / activity.Z, activity.y / activity.z, 1e-9);
    }

    /**
     * 30.5° is the angle of (3, 4, 8.5) from vertical: atan(√(3² + 4²) / 8.5) = atan(5 / 8.5) ≈
     * 30.47°. The fingers spread from 200 to 400 pixels, so the zoom is 400 / 200 = 2.
     */
    @Test
    public void bubbleLevelShowsTheTiltAndZooms() {
        launch();
        tilt(activity, 3, 4, 8.5);
        assertTrue(texts(activity.bubbleView).contains("30.5°"));
        pinch(activity.bubbleView, 200);
        pinch(activity.bubbleView, 400);
        assertEquals(2f, activity.bubbleView.scale, 1e-4f);
    }

    /**
     * One onFlipDevice press gives the spirit level. Its angles are asin(3 / 9.862) ≈ 17.71° and
     * asin(4 / 9.862) ≈ 23.93°, and spreading the fingers from 200 to 300 pixels zooms by 1.5.
     */
    @Test
    public void spiritLevelShowsBothAxesAndZooms() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipDevice");
        tilt(activity, 3, 4, 8.5);
        assertEquals(View.VISIBLE, visibility(R.id.double_view));
        assertTrue(texts(activity.doubleView).containsAll(Arrays.asList("17.7°", "23.9°")));
        pinch(activity.doubleView, 200);
        pinch(activity.doubleView, 300);
        assertEquals(1.5f, activity.doubleView.scale, 1e-4f);
    }

    /**
     * Two presses reach the inclinometer. Its texts are atan(4 / 3) ≈ 53.13° and atan(8.5 / 5) ≈
     * 59.53°, and spreading from 100 to 300 pixels zooms by 3.
     */
    @Test
    public void inclinometerShowsRollAndPitchAndZooms() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipDevice");
        click(activity, "onFlipDevice");
        tilt(activity, 3, 4, 8.5);
        assertEquals(View.VISIBLE, visibility(R.id.inclino_view));
        assertTrue(texts(activity.rollPitchView).containsAll(Arrays.asList("53.1°", "59.5°")));
        pinch(activity.rollPitchView, 100);
        pinch(activity.rollPitchView, 300);
        assertEquals(3f, activity.rollPitchView.scale, 1e-4f);
    }

    @Test
    public void flipDeviceCyclesTheThreeDisplays() throws Exception {
        launch();
        click(activity, "onSettings");
        // The displays expected after the first, second and third press: the spirit level alone,
        // then the inclinometer with the ring, then the bubble level with the ring.
        int[][] shown = {{R.id.double_view}, {R.id.inclino_view, R.id.ring_view}, {R.id.bubble_view, R.id.ring_view}};
        for (int[] ids : shown) {
            click(activity, "onFlipDevice");
            // Counting all four views checks that nothing beyond the expected ones is visible.
            int visible = 0;
            for (int id : new int[]{R.id.bubble_view, R.id.double_view, R.id.inclino_view, R.id.ring_view})
                if (visibility(id) == View.VISIBLE) visible++;
            assertEquals(ids.length, visible);
            for (int id : ids)
                assertEquals(View.VISIBLE, visibility(id));
        }
    }

    /**
     * A look change applies only to the display shown. Three presses bring the bubble level back
     * to look 0. After a switch to the spirit level, a press advances that display while the
     * bubble level keeps look 0.
     */
    @Test
    public void appearanceCyclesTheShownDisplaysLooks() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipDeviceAppearance");
        assertEquals(1, activity.bubbleView.appearanceState);
        click(activity, "onFlipDeviceAppearance");
        click(activity, "onFlipDeviceAppearance");
        assertEquals(0, activity.bubbleView.appearanceState);
        click(activity, "onFlipDevice");
        click(activity, "onFlipDeviceAppearance");
        assertEquals(1, activity.doubleView.appearanceState);
        assertEquals(0, activity.bubbleView.appearanceState);
    }

    /**
     * Presses give black, then 0xFF557799, then the wood drawable.
     */
    @Test
    public void backgroundCyclesWoodBlackBlue() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipBackground");
        assertEquals(0xFF000000, ((ColorDrawable) activity.mainView.getBackground()).getColor());
        click(activity, "onFlipBackground");
        assertEquals(0xFF557799, ((ColorDrawable) activity.mainView.getBackground()).getColor());
        click(activity, "onFlipBackground");
        assertEquals(R.drawable.wood, shadowOf(activity.mainView.getBackground()).getCreatedFromResId());
    }

    /**
     * onSetZero takes the current tilt as zero, so 30.5° reads 0.0° and the delta mark shows. A
     * second press drops the zero and 30.5° returns.
     */
    @Test
    public void setZeroZeroesTheShownDisplayAndShowsTheMark() throws Exception {
        launch();
        tilt(activity, 3, 4, 8.5);
        click(activity, "onSettings");
        click(activity, "onSetZero");
        assertEquals(View.VISIBLE, visibility(R.id.delta));
        assertTrue(texts(activity.bubbleView).contains("0.0°"));
        click(activity, "onSetZero");
        assertEquals(View.GONE, visibility(R.id.delta));
        assertTrue(texts(activity.bubbleView).contains("30.5°"));
    }

    /**
     * One press of onRotate90 sets orientation to 180. It clears the inclinometer's zero and hides
     * the delta mark. The new 36.9° is atan(3 / 4) ≈ 36.87°, with the two axes swapped against the
     * 53.1° shown before the turn.
     */
    @Test
    public void rotate90TurnsReadingsAndUndoesTheInclinometersZero() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipDevice");
        click(activity, "onFlipDevice");
        tilt(activity, 3, 4, 8.5);
        click(activity, "onSetZero");
        assertTrue(activity.rollPitchView.setZero);
        click(activity, "onRotate90");
        assertEquals(180, activity.orientation);
        assertFalse(activity.rollPitchView.setZero);
        assertEquals(View.GONE, visibility(R.id.delta));
        // turned by 90 degrees, the roll is now measured from the other axis
        assertTrue(texts(activity.rollPitchView).contains("36.9°"));
    }

    /**
     * The precision toggle formats 30.47° as 30°, then as 30.5° again.
     */
    @Test
    public void precisionSwitchesToWholeNumbers() throws Exception {
        launch();
        tilt(activity, 3, 4, 8.5);
        click(activity, "onSettings");
        click(activity, "onPrecision");
        assertTrue(texts(activity.bubbleView).contains("30°"));
        click(activity, "onPrecision");
        assertTrue(texts(activity.bubbleView).contains("30.5°"));
    }

    /**
     * premium1 must be owned before launch for the unit control to show. In percent the slope is
     * tan(30.47°) = 5 / 8.5 ≈ 58.8%. Owning only premium1 leaves freeze hidden.
     */
    @Test
    public void unitsSwitchToPercentOnceUpgradeOneIsOwned() throws Exception {
        BillingClient.ownedForTest.add("premium1");
        launch();
        tilt(activity, 3, 4, 8.5);
        click(activity, "onSettings");
        assertEquals(View.VISIBLE, visibility(R.id.unit));
        click(activity, "onUnit");
        assertTrue(texts(activity.bubbleView).contains("58.8%"));
        assertEquals(View.GONE, visibility(R.id.freeze_enable));
    }

    /**
     * Owning premium2 shows the freeze control. A tap at the overlay's centre freezes the reading,
     * disables set-zero and plays beepin. A flat reading held for 10 s must then leave x exactly
     * unchanged (tolerance 0). Phone.touch spaces taps 1 s apart, and the second tap unfreezes
     * with beepout.
     */
    @Test
    public void freezeHoldsTheReadingOnceUpgradeTwoIsOwned() throws Exception {
        BillingClient.ownedForTest.add("premium2");
        launch();
        click(activity, "onSettings");
        assertEquals(View.VISIBLE, visibility(R.id.freeze_enable));
        click(activity, "onFreezeEnable");
        View overlay = view(R.id.auxiliary_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        tilt(activity, 3, 4, 8.5);
        double x = activity.x;
        touch(overlay, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
        assertTrue(activity.freeze);
        assertFalse(activity.setZeroButton.isEnabled());
        assertTrue(played(R.raw.beepin));
        hold(activity, 0, 0, 9.81);
        assertEquals(x, activity.x, 0);
        touch(overlay, MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
        assertFalse(activity.freeze);
        assertTrue(activity.setZeroButton.isEnabled());
        assertTrue(played(R.raw.beepout));
    }

    /**
     * Progress 0 gives tau = 0.04 s and progress 100 gives 1 s. A second press hides the bar.
     */
    @Test
    public void seekBarSetsTheTimeConstant() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onShowTimeconstant");
        assertEquals(View.VISIBLE, activity.seekBar.getVisibility());
        activity.seekBar.setProgress(0);
        assertEquals(0.04, activity.tau, 1e-9);
        activity.seekBar.setProgress(100);
        assertEquals(1, activity.tau, 1e-9);
        click(activity, "onShowTimeconstant");
        assertEquals(View.GONE, activity.seekBar.getVisibility());
    }

    @Test
    public void calibrationCollectsTenPosesThenResetsOnlyWhenConfirmed() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onCalibration");
        CalibrationView panel = activity.calibrationView;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.reset_button));
        float cx = panel.getWidth() / 2f, cy = panel.getHeight() / 2f, d = Math.min(cx, cy) * 0.4f;
        double g = 9.81, s = g * Math.sqrt(0.5);
        double[][] poses = {{0, 0, g}, {s, 0, s}, {0, s, s}, {-s, 0, s}, {0, -s, s},
                {-s, -s, 0}, {s, -s, 0}, {s, s, 0}, {-s, s, 0}, {0, 0, g}};
        for (int i = 0; i < 10; i++) {
            hold(activity, poses[i][0], poses[i][1], poses[i][2]);
            // Pose 9 repeats pose 0, so its tap goes left of centre while the others go right. The
            // ACTION_UP lifts the finger before the next pose.
            touch(panel, MotionEvent.ACTION_DOWN, i == 9 ? cx - d : cx + d, cy);
            touch(panel, MotionEvent.ACTION_UP, cx, cy);
            assertTrue("mark " + i, activity.C[i]);
            // Only the tenth mark shows the calibrated sign.
            assertEquals(i == 9, activity.isCalibrated.getVisibility() == View.VISIBLE);
        }
        assertTrue(played(R.raw.beepcalculate));
        // The sensor here has no error, so after calibration the reading comes out only
        // normalised: 3 / √97.25 and 4 / √97.25.
        hold(activity, 3, 4, 8.5);
        assertEquals(3 / Math.sqrt(97.25), activity.x, 1e-6);
        assertEquals(4 / Math.sqrt(97.25), activity.y, 1e-6);

        // Reset needs confirming. onNotConfirm and a tap on the frame both close the box and keep
        // mark 0. Only onConfirm clears the marks and hides the calibrated sign.
        click(activity, "onReset");
        assertEquals(View.VISIBLE, visibility(R.id.confirm_frame));
        click(activity, "onNotConfirm");
        assertEquals(View.GONE, visibility(R.id.confirm_frame));
        click(activity, "onReset");
        click(activity, "onConfirmFrame");
        assertEquals(View.GONE, visibility(R.id.confirm_frame));
        assertTrue(activity.C[0]);
        click(activity, "onReset");
        click(activity, "onConfirm");
        assertFalse(activity.C[0] || activity.C[9]);
        assertEquals(View.GONE, activity.isCalibrated.getVisibility());
    }

    /**
     * The movie starts running with the stop icon, and onPlay pauses it and shows the start icon.
     * With scrubbing on, a drag down by a fifth of the width adds 2 s, which is one second per
     * tenth of the width. The 200-to-400 pinch ends at 1.6 here, not 2.
     */
    @Test
    public void movieShowsPlaysScrubsAndPans() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onMovie");
        MovieView movie = activity.movieView;
        assertEquals(View.VISIBLE, movie.getVisibility());
        assertEquals(View.VISIBLE, activity.movieSettings.getVisibility());
        assertEquals(View.GONE, activity.upperSettings.getVisibility());
        assertTrue(movie.run);
        assertEquals(R.drawable.stop, icon(activity.playButton));
        click(activity, "onPlay");
        assertFalse(movie.run);
        assertEquals(R.drawable.start, icon(activity.playButton));
        click(activity, "onTime");
        assertTrue(movie.timeSwipe);
        float time = movie.time;
        touch(movie, MotionEvent.ACTION_DOWN, 100, 100);
        touch(movie, MotionEvent.ACTION_MOVE, 100, 100 + movie.getWidth() / 5f);
        assertEquals(time + 2, movie.time, 1e-4f);
        pinch(movie, 200);
        pinch(movie, 400);
        assertEquals(1.6f, movie.scale, 1e-4f);
        // A second onMovie hides the movie and brings the upper bar back.
        click(activity, "onMovie");
        assertEquals(View.GONE, movie.getVisibility());
        assertEquals(View.VISIBLE, activity.upperSettings.getVisibility());
    }

    /**
     * onSettings shows both bars and the fingers view and hides the settings button. The menu key
     * hides the bars and shows the button again.
     */
    @Test
    public void settingsButtonAndMenuKeyShowAndHideTheBars() throws Exception {
        launch();
        click(activity, "onSettings");
        assertEquals(View.VISIBLE, activity.upperSettings.getVisibility());
        assertEquals(View.VISIBLE, activity.lowerSettings.getVisibility());
        assertEquals(View.VISIBLE, activity.fingers.getVisibility());
        assertEquals(View.GONE, activity.settings.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, activity.upperSettings.getVisibility());
        assertEquals(View.VISIBLE, activity.settings.getVisibility());
    }

    @Test
    public void webOpensTheWebPage() throws Exception {
        launch();
        click(activity, "onSettings");
        // Expects an ACTION_VIEW intent for the activity's webPage address.
        click(activity, "onWeb");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.webPage), intent.getData());
    }

    /**
     * doRate closes the box and opens the app's store page. onNotNowButton and a tap on the frame
     * only close it. onDoNotShowButton hides the rate button, and it stays hidden after the
     * settings are closed and opened again.
     */
    @Test
    public void rateBoxRatesClosesAndCanBeHiddenForGood() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onRateApp");
        assertEquals(View.VISIBLE, visibility(R.id.rate_frame));
        click(activity, "doRate");
        assertEquals(View.GONE, visibility(R.id.rate_frame));
        assertEquals(Uri.parse("market://details?id=info.jallenix.multiclinometer"),
                shadowOf(activity).getNextStartedActivity().getData());
        click(activity, "onRateApp");
        click(activity, "onNotNowButton");
        assertEquals(View.GONE, visibility(R.id.rate_frame));
        click(activity, "onRateApp");
        click(activity, "onRateFrame");
        assertEquals(View.GONE, visibility(R.id.rate_frame));
        click(activity, "onRateApp");
        click(activity, "onDoNotShowButton");
        assertEquals(View.GONE, visibility(R.id.rate_button));
        click(activity, "onSettings");
        click(activity, "onSettings");
        assertEquals(View.GONE, visibility(R.id.rate_button));
    }

    /**
     * When premium1 is not owned, onBuyButton1 only closes the box and unlocks nothing. Once
     * premium2 is owned, onBuyButton2 sets premium2, shows freeze and hides the ad. A tap on the
     * frame closes the box.
     */
    @Test
    public void buyBoxOffersBothUpgradesAndOnlyAPurchaseUnlocks() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onBuyShow");
        assertEquals(View.VISIBLE, visibility(R.id.buy_frame));
        assertEquals("Buy units", ((Button) view(R.id.buy_button1)).getText().toString());
        assertEquals("Buy freeze", ((Button) view(R.id.buy_button2)).getText().toString());
        click(activity, "onBuyButton1");
        assertEquals(View.GONE, visibility(R.id.buy_frame));
        assertFalse(activity.premium1);
        assertEquals(View.GONE, visibility(R.id.unit));

        BillingClient.ownedForTest.add("premium2");
        click(activity, "onBuyShow");
        click(activity, "onBuyButton2");
        assertTrue(activity.premium2);
        assertEquals(View.VISIBLE, visibility(R.id.freeze_enable));
        assertEquals(View.GONE, visibility(R.id.ad_layout));
        click(activity, "onBuyShow");
        click(activity, "onBuyFrame");
        assertEquals(View.GONE, visibility(R.id.buy_frame));
    }

    /**
     * On first launch the privacy dialog shows with black notice text, and its policy button opens
     * privacyPolicySite. The negative button opts out. After the looper idles, the activity is
     * destroyed and the dialog record is reset, so the old dialog cannot pass the check. A new
     * launch must then show no dialog.
     */
    @Test
    public void privacyNoticeShowsUntilToldNotTo() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        View button = dialog.findViewById(R.id.privacyPolicyButton);
        TextView notice = (TextView) ((ViewGroup) button.getParent()).getChildAt(0);
        assertEquals(0xFF000000, notice.getCurrentTextColor());
        button.performClick();
        assertEquals(Uri.parse(activity.privacyPolicySite), shadowOf(activity).getNextStartedActivity().getData());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Changes each saved setting, destroys the activity and checks them all at the next launch.
     * With precision off, dec formats 17.7 as 18. ax0 keeps about 17.71°, the spirit level's zero.
     * The 100-to-250 pinch gives a scale of 2.5. C[3] and X0 are written directly to show that
     * calibration data is kept too.
     */
    @Test
    public void settingsAreSavedOnPauseAndRestoredAtTheNextStart() throws Exception {
        launch();
        click(activity, "onSettings");
        click(activity, "onFlipDevice");
        click(activity, "onFlipDeviceAppearance");
        click(activity, "onPrecision");
        click(activity, "onFlipBackground");
        click(activity, "onRotate90");
        tilt(activity, 3, 4, 8.5);
        click(activity, "onSetZero");
        activity.seekBar.setProgress(0);
        pinch(activity.doubleView, 100);
        pinch(activity.doubleView, 250);
        activity.C[3] = true;
        activity.X0 = 0.25;
        controller.pause().stop().destroy();

        launch();
        assertEquals(View.VISIBLE, visibility(R.id.double_view));
        assertEquals(1, activity.doubleView.appearanceState);
        assertFalse(activity.decimal);
        assertEquals("18", activity.dec.format(17.7));
        assertEquals(0xFF000000, ((ColorDrawable) activity.mainView.getBackground()).getColor());
        assertEquals(180, activity.orientation);
        assertTrue(activity.doubleView.setZero);
        assertEquals(View.VISIBLE, visibility(R.id.delta));
        assertEquals(17.71f, activity.doubleView.ax0, 0.01f);
        assertEquals(0.04, activity.tau, 1e-6);
        assertEquals(2.5f, activity.doubleView.scale, 1e-4f);
        assertTrue(activity.C[3]);
        assertEquals(0.25, activity.X0, 1e-6);
        assertNotNull(activity.adView);
    }
}
