/*
 * Runs the clinometer screen. Each accelerometer sample is low-pass filtered in onSensorChanged
 * and remapped to the display rotation fixed at creation. It is then corrected by an offset and a
 * 3×3 matrix, and the result is stored as a unit vector in x, y, z before the custom views are
 * invalidated. calibrate() fits that offset and matrix from ten tilt readings; display() sorts the
 * filtered vector into tilt zones so collectCalibrationPoints knows which slot to fill. Settings
 * toggles set changed, and onPause saves only then, with load() restoring the same keys during
 * onCreate. Play Billing purchases, connected in onResume and ended in onPause, unlock the unit
 * and freeze buttons and hide the ads.
 */
package info.jallenix.multiclinometer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.abs;

/**
 * Receives accelerometer events through onSensorChanged; the listener is registered in onResume
 * and removed in onPause, so no samples arrive while the activity is paused.
 */
public class MainActivity extends Activity implements SensorEventListener {

	SensorManager sensorManager;
	Sensor sensor;

	AdView adView = null;

	SoundPool soundPool = null;

	RollPitchView rollPitchView;
	BubbleView bubbleView;
	DoubleView doubleView;
	RingView ringView;
	CalibrationView calibrationView;
	AuxiliaryView auxiliaryView;
	MovieView movieView;
	SeekBar seekBar;
	
	FrameLayout mainView;
	ImageRotationButton setZeroButton;
	ImageRotationButton rotate90Button;
	ImageRotationButton playButton;
	ImageRotationButton buyShowButton;
	LinearLayout upperSettings;
	LinearLayout lowerSettings;
	LinearLayout movieSettings;
	ImageRotationButton settings;
	ImageView fingers;
	ImageView isCalibrated;
	ImageView delta;
	ImageRotationButton resetButton;
	ImageRotationButton movieButton;

	/**
	 * Corrected tilt direction, normalised to length 1 in onSensorChanged and held unchanged while
	 * freeze is true.
	 */
	double x=0;
	double y=0;
	double z=0;
	/**
	 * Low-pass filtered accelerometer reading, already remapped to the fixed display rotation but
	 * not yet corrected by the calibration.
	 */
	double X=0;
	double Y=0;
	double Z=0;
	/**
	 * Offset subtracted before the matrix is applied; calibrate() sets it to the centre of the
	 * fitted quadric, and resetCalibration() returns it to zero.
	 */
	double X0=0;
	double Y0=0;
	double Z0=0;
	/**
	 * Rows of the correction matrix: x is the (xX,xY,xZ) row applied to the offset-corrected
	 * reading, y and z likewise. The identity defaults leave readings uncorrected.
	 */
	double xX=1;
	double xY=0;
	double xZ=0;
	double yX=0;
	double yY=1;
	double yZ=0;
	double zX=0;
	double zY=0;
	double zZ=1;

	/**
	 * Ten calibration readings indexed by calibrationMark; slot 9 holds a second flat reading.
	 * C[i] records whether slot i has been filled, and calibrate() runs only when all ten are set.
	 */
	double[] CX={0,0,0,0,0,0,0,0,0,0};
	double[] CY={0,0,0,0,0,0,0,0,0,0};
	double[] CZ={0,0,0,0,0,0,0,0,0,0};
	boolean[] C={false,false,false,false,false,false,false,false,false,false};

	int beepIn;
	int beepOut;
	int beepCalculate;

    /**
     * Scratch storage for solve(): calibrate() fills all 9×9 entries for the quadric fit, then
     * reuses the top-left 3×3 block for the centre equations.
     */
    double[][] M = new double[9][9];
    double[][] m = new double[9][1];

	/**
	 * Filter time constant in seconds, driven by the seek bar and persisted as "tau".
	 */
	double tau=0.2;

	/**
	 * Cycles 0, 1, 2 in onFlipBackground and selects a case in setBackground().
	 */
	int backgroundState=0;
    /**
     * Selects the displayed instrument: 0 bubble, 1 double, 2 roll/pitch, as applied by
     * setDevice().
     */
    int device=0;
	/**
	 * Set by any persisted change; onPause calls save() only when this is true, and save() clears
	 * it.
	 */
	boolean changed=false;
	boolean decimal=true;
	boolean degrees=true;
	boolean freezeEnabled=false;
	boolean freeze=false;

	/**
	 * Rotation in degrees applied to the dialogs, stepped by 90 through 0, 90, 180 and 270 in
	 * onRotate90.
	 */
	int orientation=90;

	/**
	 * Tilt zone found by display(), from -1 (no zone) to 8; collectCalibrationPoints ignores
	 * presses while it is negative.
	 */
	int calibrationMark=-1;

	/**
	 * A Surface.ROTATION_* constant read once in onCreate; onSensorChanged uses it to swap and
	 * negate axes.
	 */
	int fixedRotation=0;

	/**
	 * Divisor of the screen width for the square settings buttons; at 1080 px each is 154 px.
	 */
	int numberOfButtons=7;

	/**
	 * Timestamp of the previous sensor event in nanoseconds; 0 means no sample yet, so the first
	 * sample is taken unfiltered.
	 */
	long tNano=0;
	/**
	 * System.nanoTime() baseline for totalTime, reset in load() and after every save().
	 */
	long time=0;

	DecimalFormat dec=new DecimalFormat("0.0");

	String webPage="http://www.apps.example";

	/**
	 * Ownership flags for the two in-app products, set from billing results and persisted;
	 * updateUpgrades() derives the visible features and ads from them.
	 */
	boolean premium1 =false;
	boolean premium2=false;

	private BillingClient billingClient;
	/**
	 * True only between a successful billing setup and a disconnect; the buy and query methods
	 * return early while it is false.
	 */
	boolean hasStartedBilling=false;

	static final String SKU_PREMIUM1 = "premium1";
	static final String SKU_PREMIUM2 = "premium2";

	boolean showDegrees=true;

	String premium1Price="";
	String premium2Price="";

	/**
	 * Accumulated seconds in the foreground, and the number of times load() has run.
	 */
	int totalTime=0;
	int timesOn=0;

	/**
	 * Counts how often the installed version code differed from the stored one when load() ran.
	 */
	int numberOfVersions=0;
	int versionCode=0;

	/**
	 * Whether the rate button is offered in the settings; cleared by onDoNotShowButton.
	 */
	boolean doShow=true;

    boolean showPrivacyPolicyDialog=true;
    /**
     * Held per activity instance so the privacy dialog is considered only on the first successful
     * purchase check after creation.
     */
    boolean firstPrivacyPolicy=true;

    String privacyPolicySite="https://privacy.example/policy";

    @SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Up to two overlapping streams; the three beeps loaded below are played by beep() and
		// beepDouble().
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

		beepIn = soundPool.load(this, R.raw.beepin, 1);
		beepOut = soundPool.load(this, R.raw.beepout, 1);
		beepCalculate = soundPool.load(this, R.raw.beepcalculate, 1);

		// Set the layout.
		setContentView(R.layout.activity_main);

		rollPitchView=(RollPitchView) findViewById(R.id.inclino_view);
		bubbleView=(BubbleView) findViewById(R.id.bubble_view);
		doubleView=(DoubleView) findViewById(R.id.double_view);
		ringView=(RingView) findViewById(R.id.ring_view);
		calibrationView=(CalibrationView) findViewById(R.id.calibration_view);
		auxiliaryView=(AuxiliaryView) findViewById(R.id.auxiliary_view);
		movieView=(MovieView) findViewById(R.id.movie_view);
		seekBar=(SeekBar) findViewById(R.id.set_timeconstant);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Maps progress onto a logarithmic scale: progress 100 gives 0.2^0 = 1 s, 50 gives
				// 0.2 s, and 0 gives 0.2^2 = 0.04 s.
				tau=Math.pow(0.2, (100-progress)/50d);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

		});

		mainView=(FrameLayout) findViewById(R.id.main_layout);
		setZeroButton=(ImageRotationButton) findViewById(R.id.set_zero);
		rotate90Button=(ImageRotationButton) findViewById(R.id.rotate90);
		playButton=(ImageRotationButton) findViewById(R.id.play_button);
		buyShowButton=(ImageRotationButton) findViewById(R.id.buy_show_button);
		upperSettings=(LinearLayout) findViewById(R.id.upper_settings);
		lowerSettings=(LinearLayout) findViewById(R.id.lower_settings);
		movieSettings=(LinearLayout) findViewById(R.id.movie_settings);
		settings=(ImageRotationButton) findViewById(R.id.settings);
		delta=(ImageView) findViewById(R.id.delta);
		fingers=(ImageView) findViewById(R.id.fingers);
		isCalibrated=(ImageView) findViewById(R.id.is_calibrated);
		resetButton=(ImageRotationButton) findViewById(R.id.reset_button);
		movieButton=(ImageRotationButton) findViewById(R.id.movie_button);

		// Must come after the views are looked up, because load() writes into their fields and
		// calls setDevice(), setBackground() and invalidateButtonImages().
		load();

		// Read once, so the axis remapping in onSensorChanged stays tied to the rotation at
		// creation.
		fixedRotation=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		adView = (AdView) this.findViewById(R.id.ad_view);

        MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Sizes scale with the screen: at 1080×1920 the margin is 1080/14 = 77 px, the fingers
		// image is 270 px and the reset and movie buttons are 216 px.
		int margin=Math.min(metrics.widthPixels, metrics.heightPixels)/14;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fingers.getLayoutParams();
		layoutParams.leftMargin = margin;
		layoutParams.height=metrics.widthPixels/4;
		layoutParams.width=layoutParams.height;
		fingers.setLayoutParams(layoutParams);

		FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) resetButton.getLayoutParams();
		layoutParams1.height=metrics.widthPixels/5;
		layoutParams1.width=layoutParams1.height;
		resetButton.setLayoutParams(layoutParams1);

		FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) movieButton.getLayoutParams();
		layoutParams2.height=metrics.widthPixels/5;
		layoutParams2.width=layoutParams2.height;
		movieButton.setLayoutParams(layoutParams2);

		FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) settings.getLayoutParams();
		layoutParams3.height=metrics.widthPixels/numberOfButtons;
		layoutParams3.width=layoutParams3.height;
		settings.setLayoutParams(layoutParams3);

		// Only even-index children get the square size, so the children between them keep their
		// layout params from the XML.
		LinearLayout.LayoutParams layObj = new LinearLayout.LayoutParams(metrics.widthPixels/numberOfButtons,metrics.widthPixels/numberOfButtons);
		for (int i=0;i<upperSettings.getChildCount();i+=2){
			upperSettings.getChildAt(i).setLayoutParams(layObj);
		}
		for (int i=0;i<lowerSettings.getChildCount();i+=2){
			lowerSettings.getChildAt(i).setLayoutParams(layObj);
		}
		for (int i=0;i<movieSettings.getChildCount();i+=2){
			movieSettings.getChildAt(i).setLayoutParams(layObj);
		}

		// Small indicators at width/18, for example 60 px on a 1080 px wide screen.
		LinearLayout.LayoutParams layObj2 = new LinearLayout.LayoutParams(metrics.widthPixels/18,metrics.widthPixels/18);
		delta.setLayoutParams(layObj2);
		isCalibrated.setLayoutParams(layObj2);

		((Button) findViewById(R.id.do_rate_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
		((Button) findViewById(R.id.not_now_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
		((Button) findViewById(R.id.no_rate_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
		((LinearLayout) findViewById(R.id.rate_background)).setPadding(metrics.widthPixels/72,metrics.widthPixels/72,metrics.widthPixels/72,metrics.widthPixels/72);

		((TextView) findViewById(R.id.buy_view1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
		((TextView) findViewById(R.id.buy_view2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);

		((Button) findViewById(R.id.buy_button1)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
		((Button) findViewById(R.id.buy_button2)).setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/15);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		soundPool.autoResume();

		if (adView != null) {
			adView.resume();
		}
		// Paired with unregisterListener in onPause.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        // A new client is built on every resume, because onPause ends the previous connection.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
				// Once any purchase of a known product has been seen, q stays true, so
				// updateUpgrades() runs for it and for each later purchase in the list.
				boolean q=false;
		        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
		            for (Purchase purchase : purchases) {
						if (purchase.getSku().equals(SKU_PREMIUM1)) {
							premium1 = true;
							changed=true;
							q=true;
						} else if (purchase.getSku().equals(SKU_PREMIUM2)) {
							premium2 = true;
							changed=true;
							q=true;
						}
						if (q)
							updateUpgrades();
		            }
		        } 
		    }
		 }).build();
        // Setup completes asynchronously; updateUpgrades() first applies the stored flags, then
        // checkPurchases() reads the owned items.
        billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				if (responseCode == BillingClient.BillingResponse.OK) {
					updateUpgrades();
					hasStartedBilling=true;
					checkPurchases();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				hasStartedBilling=false;
			}
		});
	}

	@Override
	protected void onPause() {
		// Ends billing before saving; save() runs only when something changed since the last save.
		billingClient.endConnection();
		if (changed)
			save();
		sensorManager.unregisterListener(this, sensor);
		if (adView != null) {
			adView.pause();
		}
		soundPool.autoPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// The pool is released and nulled here, so beeps are only valid between onCreate and
		// onDestroy.
		soundPool.release();
		soundPool=null;
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Exponential smoothing: a = exp(-dt/tau) weights the old value and b = 1 - a the new one.
		// With dt = 0.02 s and tau = 0.2 s, a ≈ 0.905 and b ≈ 0.095.
		float a=0,b=0;

		// With no previous timestamp a = 0, so the first sample replaces X, Y and Z outright.
		if (tNano==0)
			a=0;
		else
			a=(float) Math.exp((tNano-event.timestamp)/1e9/tau);

		b=1-a;
		// Updated before the type check, so dt is always measured from the last event received.
		tNano=event.timestamp; 


		// Rotates device axes into the frame of the fixed display rotation; for ROTATION_90, X
		// takes -values[1] and Y takes values[0], while Z is never remapped.
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		else if (fixedRotation==Surface.ROTATION_0) {
			X=a*X+b*event.values[0];
			Y=a*Y+b*event.values[1];
			Z=a*Z+b*event.values[2];
		} else if (fixedRotation==Surface.ROTATION_90) {
			X=a*X-b*event.values[1];
			Y=a*Y+b*event.values[0];
			Z=a*Z+b*event.values[2];
		} else if (fixedRotation==Surface.ROTATION_180) {
			X=a*X-b*event.values[0];
			Y=a*Y-b*event.values[1];
			Z=a*Z+b*event.values[2];
		} else {
			X=a*X+b*event.values[1];
			Y=a*Y-b*event.values[0];
			Z=a*Z+b*event.values[2];
		}

		// While frozen, x, y and z keep their last values, but X, Y and Z keep filtering so
		// unfreezing resumes from the current state.
		if (!freeze) {
	        // Subtracts the offset, applies the row matrix, then scales to unit length, so only
	        // direction reaches the views.
	        x=xX*(X-X0)+xY*(Y-Y0)+xZ*(Z-Z0);
            y=yX*(X-X0)+yY*(Y-Y0)+yZ*(Z-Z0);
            z=zX*(X-X0)+zY*(Y-Y0)+zZ*(Z-Z0);
            double norm=Math.sqrt(x*x+y*y+z*z);
            x=x/norm;
            y=y/norm;
            z=z/norm;
		}

		display();
	}

	public void display() {

        // Converts the filtered reading to spherical angles: theta is measured from +Z and phi is
        // the azimuth in the X-Y plane in (-π, π].
        double norm=Math.sqrt(X*X+Y*Y+Z*Z);
        double theta=Math.acos(Z/norm);
        double phi=Math.atan2(Y,X);
        
        calibrationMark=-1;
        // Zone 0 is within 22.5° of flat. Zones 1–4 lie between 30° and 60° of tilt, centred on
        // azimuths 0, 90°, ±180° and -90°. Zones 5–8 lie between 75° and 105° of tilt, centred on
        // -135°, -45°, 45° and 135°, each ±22.5° wide. For example, theta 45° and phi 10° give
        // zone 1.
        if (theta<0.125*PI) {
        	calibrationMark=0;
        } else if (theta>PI/6 && theta<PI/3 && abs(phi)<0.25*PI) {
        	calibrationMark=1;
        } else if (theta>PI/6 && theta<PI/3 && phi>0.25*PI && phi<0.75*PI) {
        	calibrationMark=2;
        } else if (theta>PI/6 && theta<PI/3 && abs(phi)>0.75*PI) {
        	calibrationMark=3;
        } else if (theta>PI/6 && theta<PI/3 && phi>-0.75*PI && phi<-0.25*PI) {
        	calibrationMark=4;
        } else if (theta>5*PI/12 && theta<7*PI/12 && phi>-0.875*PI && phi<-0.625*PI) {
        	calibrationMark=5;
        } else if (theta>5*PI/12 && theta<7*PI/12 && phi>-0.375*PI && phi<-0.125*PI) {
        	calibrationMark=6;
        } else if (theta>5*PI/12 && theta<7*PI/12 && phi>0.125*PI && phi<0.375*PI) {
        	calibrationMark=7;
        } else if (theta>5*PI/12 && theta<7*PI/12 && phi>0.625*PI && phi<0.875*PI) {
        	calibrationMark=8;
        }

        // These views are redrawn on every sensor event.
        rollPitchView.invalidate();
		bubbleView.invalidate();
		doubleView.invalidate();
		calibrationView.invalidate();
	}

	/**
	 * Redraws every control and rotates the buy, rate and confirm overlays to the current
	 * orientation; the rotation needs API 11.
	 */
	public void invalidateButtonImages(){

		for (int i=0;i<lowerSettings.getChildCount();i++)
			lowerSettings.getChildAt(i).invalidate();
		for (int i=0;i<upperSettings.getChildCount();i++)
			upperSettings.getChildAt(i).invalidate();
		for (int i=0;i<movieSettings.getChildCount();i++)
			movieSettings.getChildAt(i).invalidate();

		fingers.invalidate();
		resetButton.invalidate();
		movieButton.invalidate();
		isCalibrated.invalidate();
		delta.invalidate();

		// The buy button is redrawn only while at least one product is unowned.
		if (!((premium1 && premium2))){
			buyShowButton.invalidate();
		}

		auxiliaryView.invalidate();
		rollPitchView.invalidate();
		bubbleView.invalidate();
		doubleView.invalidate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((ShadowLayout) findViewById(R.id.buy_view)).setRotation(orientation);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((ShadowLayout) findViewById(R.id.rate_view)).setRotation(orientation);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((ShadowLayout) findViewById(R.id.confirm_view)).setRotation(orientation);
		}
	}

	public void onSettings(View view) {
		showSettings();
	}

	/**
	 * Toggles between the collapsed state, with only the settings button shown, and the open state
	 * with both button rows. The buy button and cart border appear only while a product is
	 * unowned.
	 */
	private void showSettings(){

		if (upperSettings.getVisibility()==View.VISIBLE){
			upperSettings.setVisibility(View.GONE);
			lowerSettings.setVisibility(View.GONE);
			settings.setVisibility(View.VISIBLE);
			fingers.setVisibility(View.GONE);
			buyShowButton.setVisibility(View.GONE);
			findViewById(R.id.cart_border).setVisibility(View.GONE);
		} else {
			if (doShow){
				findViewById(R.id.rate_button).setVisibility(View.VISIBLE);
				findViewById(R.id.rate_space).setVisibility(View.VISIBLE);
			}
			upperSettings.setVisibility(View.VISIBLE);
			lowerSettings.setVisibility(View.VISIBLE);
			settings.setVisibility(View.GONE);
			fingers.setVisibility(View.VISIBLE);
			if (premium1 && premium2)
				buyShowButton.setVisibility(View.GONE);
			else
				buyShowButton.setVisibility(View.VISIBLE);
			if (premium1 && premium2)
				findViewById(R.id.cart_border).setVisibility(View.GONE);
			else
				findViewById(R.id.cart_border).setVisibility(View.VISIBLE);
		}

		// Calibration is always closed here, so the next two lines always hide the reset and movie
		// buttons.
		calibrationView.setVisibility(View.GONE);
		resetButton.setVisibility(calibrationView.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
		movieButton.setVisibility(calibrationView.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
		seekBar.setVisibility(View.GONE);
	}

	/**
	 * Clears the roll/pitch zero angles and steps the orientation, e.g. 270 becomes 0.
	 */
	public void onRotate90(View view) {
		rollPitchView.phi0=0;
		rollPitchView.theta0=0;
		orientation=(orientation+90)%360;
		((ImageRotationButton) view).setGrayed(false);
		invalidateButtonImages();
		if (rollPitchView.getVisibility()==View.VISIBLE)
			rollPitchView.undoSetZero();
		rollPitchView.invalidate();
		movieView.invalidate();
		changed=true;
	}

	public void onShowTimeconstant(View view) {
		if (seekBar.getVisibility()==View.VISIBLE){
			seekBar.setVisibility(View.GONE);
		} else {
			seekBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the calibration overlay; opening it calls newStart(), and the reset and movie
	 * buttons follow its visibility.
	 */
	public void onCalibration(View view) {
		calibrationView.setVisibility(calibrationView.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		if (calibrationView.getVisibility()==View.VISIBLE){
			calibrationView.newStart();
		}
		resetButton.setVisibility(calibrationView.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
		movieButton.setVisibility(calibrationView.getVisibility()==View.VISIBLE?View.VISIBLE:View.GONE);
		if (premium1 && premium2)
			buyShowButton.setVisibility(View.GONE);
		else
			buyShowButton.setVisibility(View.VISIBLE);
		if (premium1 && premium2)
			findViewById(R.id.cart_border).setVisibility(View.GONE);
		else
			findViewById(R.id.cart_border).setVisibility(View.VISIBLE);
	}

	/**
	 * Stores the current filtered reading in the slot of the detected zone. A flat reading goes to
	 * slot 9 instead of slot 0 when calibrationView.extra is set.
	 */
	public void collectCalibrationPoints(View view) {
		if (calibrationMark>=0){
			if (calibrationMark==0 && calibrationView.extra) {
				CX[9]=X;
				CY[9]=Y;
				CZ[9]=Z;
				calibrationView.CC[9]=true;
				C[9]=true;
			} else {
				CX[calibrationMark]=X;
				CY[calibrationMark]=Y;
				CZ[calibrationMark]=Z;
				calibrationView.CC[calibrationMark]=true;
				C[calibrationMark]=true;
			}
			calibrationView.invalidate();
			// The fit needs all ten readings; until then each stored reading gives an inward beep.
			if (C[0] && C[1] && C[2] && C[3] && C[4] && C[5] && C[6] && C[7] && C[8] && C[9]){
				calibrate();
			} else {
				beep(true);
			}
		}
	}

	/**
	 * Derives the offset and correction matrix from the ten calibration readings, sets changed,
	 * shows the calibrated marker and plays the calculate beep.
	 */
	public void calibrate(){
        // Fits a·X²+b·Y²+c·Z²+d·YZ+e·ZX+f·XY+g·X+h·Y+i·Z = 1 through readings 0–8, one row per
        // reading; slot 9 is used only for the axes below.
        for (int i=0;i<9;i++){
            M[i][0]=CX[i]*CX[i];
            M[i][1]=CY[i]*CY[i];
            M[i][2]=CZ[i]*CZ[i];
            M[i][3]=CY[i]*CZ[i];
            M[i][4]=CZ[i]*CX[i];
            M[i][5]=CX[i]*CY[i];
            M[i][6]=CX[i];
            M[i][7]=CY[i];
            M[i][8]=CZ[i];
        }
        for (int i=0;i<9;i++)
            m[i][0]=1;

        // After solving, m holds the coefficients a through i in rows 0–8.
        solve(M,9,m,1);

        // The gradient of the quadric vanishes at its centre, giving 2a·X0+f·Y0+e·Z0 = -g and two
        // similar rows; this 3×3 system is solved next.
        M[0][0]=2*m[0][0];
        M[0][1]=m[5][0];
        M[0][2]=m[4][0];
        M[1][0]=m[5][0];
        M[1][1]=2*m[1][0];
        M[1][2]=m[3][0];
        M[2][0]=m[4][0];
        M[2][1]=m[3][0];
        M[2][2]=2*m[2][0];
        
        double[][] m1={{-m[6][0]},{-m[7][0]},{-m[8][0]}};

        solve(M,3,m1,1);

        X0=m1[0][0];
        Y0=m1[1][0];
        Z0=m1[2][0];
        
        // Value of the quadratic part at the centre plus 1, which is the right side of the quadric
        // once rewritten around its centre.
        double k = m[0][0]*X0*X0+m[1][0]*Y0*Y0+m[2][0]*Z0*Z0+m[3][0]*Y0*Z0+m[4][0]*Z0*X0+m[5][0]*X0*Y0+1;
        
        // Symmetric quadric matrix with the cross terms halved, scaled by k.
        double A0=m[0][0]*k;
        double A1=0.5*m[5][0]*k;
        double A2=0.5*m[4][0]*k;
        double A3=0.5*m[5][0]*k;
        double A4=m[1][0]*k;
        double A5=0.5*m[3][0]*k;
        double A6=0.5*m[4][0]*k;
        double A7=0.5*m[3][0]*k;
        double A8=m[2][0]*k;

        // metric used for the norms below: adjugate of the quadric matrix, scaled by the factor
        double factor=2*k/(8*m[0][0]*m[1][0]*m[2][0]-2*m[0][0]*m[3][0]*m[3][0]+2*m[5][0]*m[3][0]*m[4][0]-2*m[5][0]*m[5][0]*m[2][0]-2*m[1][0]*m[4][0]*m[4][0]);
        // The denominator equals eight times the determinant of the unscaled symmetric matrix, so
        // Q works out to k times its inverse.
        double[][] Q = new double[3][3];
        Q[0][0]=(4*m[1][0]*m[2][0]-m[3][0]*m[3][0])*factor;
        Q[0][1]=(m[3][0]*m[4][0]-2*m[5][0]*m[2][0])*factor;
        Q[0][2]=(m[5][0]*m[3][0]-2*m[1][0]*m[4][0])*factor;
        Q[1][0]=(m[3][0]*m[4][0]-2*m[5][0]*m[2][0])*factor;
        Q[1][1]=(4*m[0][0]*m[2][0]-m[4][0]*m[4][0])*factor;
        Q[1][2]=(-2*m[0][0]*m[3][0]+m[4][0]*m[5][0])*factor;
        Q[2][0]=(m[5][0]*m[3][0]-2*m[1][0]*m[4][0])*factor;
        Q[2][1]=(-2*m[0][0]*m[3][0]+m[4][0]*m[5][0])*factor;
        Q[2][2]=(4*m[0][0]*m[1][0]-m[5][0]*m[5][0])*factor;
        
        // Readings 0, 1, 3 and 9 relative to the centre; 0 and 9 are flat, while 1 and 3 are
        // tilted toward opposite azimuths.
        double[] Vx={CX[0]-X0,CY[0]-Y0,CZ[0]-Z0};
        double[] Vy={CX[1]-X0,CY[1]-Y0,CZ[1]-Z0};
        double[] Vx2={CX[3]-X0,CY[3]-Y0,CZ[3]-Z0};
        double[] Vy2={CX[9]-X0,CY[9]-Y0,CZ[9]-Z0};
        
        // Midpoint of the two flat readings, relative to the centre, which defines the z
        // direction.
        double[] Mid={(CX[0]+CX[9])/2-X0,(CY[0]+CY[9])/2-Y0,(CZ[0]+CZ[9])/2-Z0};
        
        // The z row is the scaled matrix applied to Mid, then scaled to unit length in the Q
        // metric.
        zX=A0*Mid[0]+A1*Mid[1]+A2*Mid[2];
        zY=A3*Mid[0]+A4*Mid[1]+A5*Mid[2];
        zZ=A6*Mid[0]+A7*Mid[1]+A8*Mid[2];
        
        double norm=Math.sqrt(zX*Q[0][0]*zX+zX*Q[0][1]*zY+zX*Q[0][2]*zZ+zY*Q[1][0]*zX+zY*Q[1][1]*zY+zY*Q[1][2]*zZ+zZ*Q[2][0]*zX+zZ*Q[2][1]*zY+zZ*Q[2][2]*zZ);
        zX=zX/norm;
        zY=zY/norm;
        zZ=zZ/norm;
        
        // The y row is the sum of the cross products Vx×Vy and Vx2×Vy2.
        yX=Vx[1]*Vy[2]-Vx[2]*Vy[1]+Vx2[1]*Vy2[2]-Vx2[2]*Vy2[1];
        yY=Vx[2]*Vy[0]-Vx[0]*Vy[2]+Vx2[2]*Vy2[0]-Vx2[0]*Vy2[2];
        yZ=Vx[0]*Vy[1]-Vx[1]*Vy[0]+Vx2[0]*Vy2[1]-Vx2[1]*Vy2[0];

        // remove the z component from y
        double projection=yX*Q[0][0]*zX+yX*Q[0][1]*zY+yX*Q[0][2]*zZ+yY*Q[1][0]*zX+yY*Q[1][1]*zY+yY*Q[1][2]*zZ+yZ*Q[2][0]*zX+yZ*Q[2][1]*zY+yZ*Q[2][2]*zZ;
        // Since z already has unit Q-norm, subtracting projection·z leaves y Q-orthogonal to z.
        yX=yX-zX*projection;
        yY=yY-zY*projection;
        yZ=yZ-projection*zZ;

        norm=Math.sqrt(yX*Q[0][0]*yX+yX*Q[0][1]*yY+yX*Q[0][2]*yZ+yY*Q[1][0]*yX+yY*Q[1][1]*yY+yY*Q[1][2]*yZ+yZ*Q[2][0]*yX+yZ*Q[2][1]*yY+yZ*Q[2][2]*yZ);
        yX=yX/norm;
        yY=yY/norm;
        yZ=yZ/norm;
        
        // The cross product y×z, mapped through the scaled matrix and normalised, gives the x row.
        double crossX=yY*zZ-yZ*zY;
        double crossY=yZ*zX-zZ*yX;
        double crossZ=yX*zY-yY*zX;

        xX=A0*crossX+A1*crossY+A2*crossZ;
        xY=A3*crossX+A4*crossY+A5*crossZ;
        xZ=A6*crossX+A7*crossY+A8*crossZ;
        
        norm=Math.sqrt(xX*Q[0][0]*xX+xX*Q[0][1]*xY+xX*Q[0][2]*xZ+xY*Q[1][0]*xX+xY*Q[1][1]*xY+xY*Q[1][2]*xZ+xZ*Q[2][0]*xX+xZ*Q[2][1]*xY+xZ*Q[2][2]*xZ);
        xX=xX/norm;
        xY=xY/norm;
        xZ=xZ/norm;

        calibrationView.invalidate();
        changed=true;
        isCalibrated.setVisibility(View.VISIBLE);
        beepDouble(); 
	}

	/**
	 * Restores the identity matrix and zero offset and clears every slot flag; the stored readings
	 * remain but are ignored until their flags are set again.
	 */
	public void resetCalibration() {

		// The outward beep plays only if at least one reading had been collected.
		if (C[0] || C[1] || C[2]|| C[3]|| C[4]|| C[5]|| C[6]|| C[7]|| C[8]|| C[9]){
			beep(false);
		}

		xX=1;
		xY=0;
		xZ=0;
		yX=0;
		yY=1;
		yZ=0;
		zX=0;
		zY=0;
		zZ=1;
		X0=0;
		Y0=0;
		Z0=0;

		C[0]=false;
		C[1]=false;
		C[2]=false;
		C[3]=false;
		C[4]=false;
		C[5]=false;
		C[6]=false;
		C[7]=false;
		C[8]=false;
		C[9]=false;

		calibrationView.newStart();
		changed=true;
		isCalibrated.setVisibility(View.GONE);
	}

	/**
	 * Shows or hides the freeze control. Switching off also unfreezes, with an outward beep if it
	 * was frozen, and re-enables the set-zero button.
	 */
	public void onFreezeEnable(View view) {
		freezeEnabled=!freezeEnabled;
		auxiliaryView.setVisibility(freezeEnabled?View.VISIBLE:View.GONE);
		if (!freezeEnabled){
			if (freeze)
				beep(false);
			freeze = false;
			setZeroButton.setEnabled(true);
		}
	}

	/**
	 * Plays the inward or outward beep at full volume in both channels, once and at normal rate.
	 */
	public void beep(boolean inwards) {
			soundPool.play(inwards?beepIn:beepOut, 1f, 1f, 0, 0, 1f);
	}

	public void beepDouble() {
		soundPool.play(beepCalculate, 1f, 1f, 0, 0, 1f);
	}

	/**
	 * Asks for confirmation only when some reading exists; onConfirm then calls
	 * resetCalibration().
	 */
	public void onReset(View view) {
		if ((C[0] || C[1] || C[2]|| C[3]|| C[4]|| C[5]|| C[6]|| C[7]|| C[8]|| C[9]))
		{
			View v=findViewById(R.id.confirm_frame);
			if (v.getVisibility()!=View.VISIBLE){
				v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Passes the request to the first visible instrument, checked in the order bubble, double,
	 * roll/pitch.
	 */
	public void onSetZero(View view){
		changed=true;
		if (bubbleView.getVisibility()==View.VISIBLE){
			bubbleView.onSetZero(view);
		} else	if (doubleView.getVisibility()==View.VISIBLE){
			doubleView.onSetZero(view);
		} else if (rollPitchView.getVisibility()==View.VISIBLE){
			rollPitchView.onSetZero(view);
		}
	}

	/**
	 * Toggles the angle unit and redraws all three instruments.
	 */
	public void onUnit(View view){
		degrees=!degrees;
		changed=true;
		rollPitchView.invalidate();	
		bubbleView.invalidate();	
		doubleView.invalidate();	
	}

	/**
	 * Switches between one decimal and none, so 12.34 shows as "12.3" or "12".
	 */
	public void onPrecision(View view) {
		decimal=!decimal;
		if (decimal){
			dec.applyPattern("0.0");
		} else{
			dec.applyPattern("0");
		}
		changed=true;
		rollPitchView.invalidate();	
		bubbleView.invalidate();	
		doubleView.invalidate();	
	}

	public void onFlipDevice(View view) {
		// Pre-increments, then takes the remainder, giving the cycle 0, 1, 2, 0.
		device=++device%3;
		changed=true;
		setDevice();
	}

	/**
	 * Shows the instrument for the current device and hides the other two; the ring view appears
	 * only with the bubble and roll/pitch instruments.
	 */
	public void setDevice(){
		if (device==0)
			bubbleView.showDevice();
		else 
			bubbleView.hideDevice();
		if (device==1)
			doubleView.showDevice();
		else 
			doubleView.hideDevice();
		if (device==2)
			rollPitchView.showDevice();
		else 
			rollPitchView.hideDevice();
		if (device==0 || device==2)
			ringView.setVisibility(View.VISIBLE);
		else
			ringView.setVisibility(View.GONE);
	}

	/**
	 * The first three lines read the movie visibility before it is toggled, so opening the movie
	 * hides both settings rows and shows the movie row.
	 */
	public void onMovie(View view) {
		upperSettings.setVisibility(movieView.getVisibility()==View.GONE?View.GONE:View.VISIBLE);
		lowerSettings.setVisibility(movieView.getVisibility()==View.GONE?View.GONE:View.VISIBLE);
		movieSettings.setVisibility(movieView.getVisibility()==View.GONE?View.VISIBLE:View.GONE);

		movieView.setVisibility(movieView.getVisibility()==View.GONE?View.VISIBLE:View.GONE);

		if (movieView.getVisibility()==View.VISIBLE)
			movieView.startOver();

		// On opening, the play button shows the stop image.
		if (movieView.getVisibility()==View.VISIBLE)
			playButton.setImageResource(R.drawable.stop);

		// The buy button and border appear only when the movie is closed and a product is unowned.
		if (!(premium1 && premium2) && movieView.getVisibility()!=View.VISIBLE )
			buyShowButton.setVisibility(View.VISIBLE);
		else
			buyShowButton.setVisibility(View.GONE);
		if (!(premium1 && premium2) && movieView.getVisibility()!=View.VISIBLE )
			findViewById(R.id.cart_border).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.cart_border).setVisibility(View.GONE);
	}

	public void onWeb(View view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
	}

	/**
	 * Toggles playback according to the movie view's run flag.
	 */
	public void onPlay(View view) {
		if (movieView.run){
			movieView.stop();
		} else {
			movieView.start();
		}
	}

	public void onTime(View view) {
		movieView.timeSwipe = !movieView.timeSwipe;
		movieView.invalidate();
	}
	
	/**
	 * Cycles the look of the current instrument; the roll/pitch appearance steps 0, 1, 2 here
	 * directly.
	 */
	public void onFlipDeviceAppearance(View view) {
		if (device==0){
			bubbleView.shiftAppearance();
		} else if (device==1){
			doubleView.shiftAppearance();
		} else if (device==2){
			rollPitchView.appearanceState=(rollPitchView.appearanceState+1)%3;
		}
	}

	public void onFlipBackground(View view) {
		// Same cycle as device: 0, 1, 2, 0.
		backgroundState=++backgroundState%3;
		changed=true;
		setBackground();
	}

	/**
	 * Fades the rate overlay in unless it is already shown.
	 */
	public void onRateApp(View view) {
		View v=findViewById(R.id.rate_frame);
		if (v.getVisibility()!=View.VISIBLE){
			v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the overlay, then opens the store app listing, falling back to the web listing when
	 * no activity handles the market URI.
	 */
	public void doRate(View view) {
		onRateFrame(view);
		String str = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"market://details?id=" + str)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id=" + str)));  
		}
	}

	/**
	 * Closes the overlay and removes the rate button and its spacer for good by clearing doShow.
	 */
	public void onDoNotShowButton(View view){
		onRateFrame(view);
		findViewById(R.id.rate_button).setVisibility(View.GONE);
		findViewById(R.id.rate_space).setVisibility(View.GONE);
		doShow=false;
	}

	public void onNotNowButton(View view) {
		onRateFrame(view);
	}

	/**
	 * Fades the rate overlay out only if it is visible.
	 */
	public void onRateFrame(View view) {
		View v=findViewById(R.id.rate_frame);
		if (v.getVisibility()==View.VISIBLE){
			v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			v.setVisibility(View.GONE);
		}
	}

	public void onConfirmFrame(View view) {
		View v=findViewById(R.id.confirm_frame);
		if (v.getVisibility()==View.VISIBLE){
			v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the calibration, then closes the confirmation overlay.
	 */
	public void onConfirm(View view) {
		resetCalibration();
		onConfirmFrame(view);
	}

	public void onNotConfirm(View view) {
		onConfirmFrame(view);
	}

	/**
	 * Queries prices for both products. On success, each price is put into its button label, the
	 * buy overlay is shown, and the upgrades are refreshed.
	 */
	@SuppressWarnings("deprecation")
	public void onBuyShow(View view) {
		if (!hasStartedBilling)
			return;
		List<String> skuList = new ArrayList<>();
		skuList.add(SKU_PREMIUM1);
		skuList.add(SKU_PREMIUM2);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode,
							List<SkuDetails> skuDetailsList) {
						if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
							// An empty price string leaves the label without a price.
							for (SkuDetails skuDetails : skuDetailsList) {
								if (skuDetails.getSku().equals(SKU_PREMIUM1)){
									String price=skuDetails.getPrice();
									premium1Price=price;
									if (premium1Price.length()>0)
										((Button) findViewById(R.id.buy_button1)).setText(getResources().getString(R.string.buy1)+" "+premium1Price);
									else	
										((Button) findViewById(R.id.buy_button1)).setText(getResources().getString(R.string.buy1));
								} else if (skuDetails.getSku().equals(SKU_PREMIUM2)) {
									String price=skuDetails.getPrice();
									premium2Price=price;
									if (premium2Price.length()>0)
										((Button) findViewById(R.id.buy_button2)).setText(getResources().getString(R.string.buy2)+" "+premium2Price);
									else	
										((Button) findViewById(R.id.buy_button2)).setText(getResources().getString(R.string.buy2));
								}
								// Runs for each returned product, so the overlay is shown as soon
								// as any detail arrives.
								View view = findViewById(R.id.buy_frame);
								view.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in));
								view.setVisibility(View.VISIBLE);
							}
							updateUpgrades();
						}
					}
				});
	}

	/**
	 * backgroundState 0 uses the wood drawable, 1 black, and 2 a fixed colour; any other value
	 * leaves the background unchanged.
	 */
	@SuppressWarnings("deprecation")
	public void setBackground(){
		switch(backgroundState) {
		case 0: 
			mainView.setBackgroundResource(R.drawable.wood);
			break;
		case 1: 
			mainView.setBackgroundColor(Color.BLACK);
			break;
		case 2: 
			mainView.setBackgroundColor(0xff557799);
			break;
		}
	}

	/**
	 * Does Gauss-Jordan elimination using full pivoting.
	 * 
	 * @return success
	 */

	public boolean solve(final double[][] A, final int n, final double[][] B,
			final int m) {

		// Replaces A with its inverse and B with the solution, in place, on the first n rows and
		// columns only. Here m is the number of right-hand columns and shadows the field m.
		final int[] pivi = new int[n];
		final int[] pivj = new int[n];
		final int[] pivotdone = new int[n];

		for (int k = 0; k < n; k++)
			pivotdone[k] = 0;

		int pi = 0, pj = 0;

		// Each pass picks the largest remaining element among unused rows and columns as the
		// pivot; pivotdone marks the used columns.
		for (int k = 0; k < n; k++) {
			double max = 0;
			for (int i = 0; i < n; i++) {
				if (pivotdone[i] == 1) continue;
				for (int j = 0; j < n; j++) {
					if (pivotdone[j] == 0) {
						// Uses >= from 0, so a block of all zeros still selects an element, which
						// the zero-pivot check then rejects.
						if (abs(A[i][j]) >= max) {
							max = abs(A[i][j]);
							pi = i;
							pj = j;
						}
					} else if (pivotdone[j] > 1)
						return false;
				}
			}
			// A count above 1 means a column was chosen twice, and the next search returns false.
			pivotdone[pj]++;
			// Swaps rows pi and pj in A and B so the pivot moves onto the diagonal at (pj, pj).
			if (pi != pj) {
				for (int j = 0; j < n; j++) {
					final double temp = A[pi][j];
					A[pi][j] = A[pj][j];
					A[pj][j] = temp;
				}
				for (int j = 0; j < m; j++) {
					final double temp = B[pi][j];
					B[pi][j] = B[pj][j];
					B[pj][j] = temp;
				}
			}
			pivi[k] = pi;
			pivj[k] = pj;

			// A zero pivot means the matrix is singular; false is returned with A and B partly
			// reduced.
			if (A[pj][pj] == 0)
				return false;

			// Scales the pivot row so the pivot becomes 1; setting the entry to 1 first makes that
			// column hold the inverse value after scaling.
			final double pivinv = 1 / A[pj][pj];
			A[pj][pj] = 1;
			for (int j = 0; j < n; j++) {
				A[pj][j] *= pivinv;
			}
			for (int j = 0; j < m; j++) {
				B[pj][j] *= pivinv;
			}
			// Clears the pivot column in every other row, updating B the same way.
			for (int i = 0; i < n; i++) {
				if (i == pj)
					continue;
				final double fac = A[i][pj];
				A[i][pj] = 0;
				for (int j = 0; j < n; j++)
					A[i][j] -= A[pj][j] * fac;
				for (int j = 0; j < m; j++)
					B[i][j] -= B[pj][j] * fac;
			}
		}

		// Undoes the row swaps as column swaps in reverse order to restore the inverse's column
		// order; B needs no such step.
		for (int k = n - 1; k >= 0; k--) {
			if (pivi[k] != pivj[k]) {
				for (int i = 0; i < n; i++) {
					final double temp = A[i][pivi[k]];
					A[i][pivi[k]] = A[i][pivj[k]];
					A[i][pivj[k]] = temp;
				}
			}
		}
		return true;
	}

	/**
	 * Fades the buy overlay out unconditionally.
	 */
	public void onBuyFrame(View view) {
		View v=findViewById(R.id.buy_frame);
		v.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		v.setVisibility(View.GONE);
	}

	/**
	 * Starts the purchase flow, then closes the overlay; results arrive through the listener built
	 * in onResume.
	 */
	public void onBuyButton1(View view) {
		buy1();
		onBuyFrame(view);
	}

	public void onBuyButton2(View view) {
		buy2();
		onBuyFrame(view);
	}

	/**
	 * Hides the ad area when either product is owned. The buy button shows only while the settings
	 * are open and a product is unowned. Unit needs premium1 and freeze needs premium2.
	 */
	public void updateUpgrades(){
		findViewById(R.id.ad_layout).setVisibility(premium1 || premium2?View.GONE:View.VISIBLE);

		if (upperSettings.getVisibility()==View.VISIBLE){
			buyShowButton.setVisibility(premium1 && premium2?View.GONE:View.VISIBLE);
			findViewById(R.id.cart_border).setVisibility(premium1 && premium2?View.GONE:View.VISIBLE);
		} else {
			buyShowButton.setVisibility(View.GONE);
			findViewById(R.id.cart_border).setVisibility(View.GONE);
		}
		findViewById(R.id.unit).setVisibility(premium1?View.VISIBLE:View.GONE);
		findViewById(R.id.unit_border).setVisibility(premium1?View.VISIBLE:View.GONE);
		findViewById(R.id.freeze_enable).setVisibility(premium2?View.VISIBLE:View.GONE);
		findViewById(R.id.freeze_enable_border).setVisibility(premium2?View.VISIBLE:View.GONE);
		
		// Without premium1 the unit is forced to degrees and marked for saving.
		if (!premium1){
			degrees=true;
			changed=true;
		}

		// An ad is requested only when neither product is owned.
		if (!premium1 && !premium2)
			adView.loadAd(new AdRequest.Builder().build());

		if (!premium2){
			freeze=false;
			freezeEnabled=false;
		}

		rollPitchView.invalidate();
		bubbleView.invalidate();
		doubleView.invalidate();
	}

	/**
	 * Both buy methods do nothing while billing is disconnected.
	 */
	public void buy1() {
		if (!hasStartedBilling)
			return;
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(SKU_PREMIUM1).setType(BillingClient.SkuType.INAPP).build();
		billingClient.launchBillingFlow(this, flowParams);
	}

	public void buy2() {
		if (!hasStartedBilling)
			return;
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(SKU_PREMIUM2).setType(BillingClient.SkuType.INAPP).build();
		billingClient.launchBillingFlow(this, flowParams);
	}

	/**
	 * Reads the owned purchases synchronously and sets the flags. On the first successful check, a
	 * user who owns neither product and has not opted out sees the privacy dialog.
	 * updateUpgrades() runs on every path except when the purchase list is null.
	 */
	public void checkPurchases(){
		if (hasStartedBilling) {
			Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchases = purchasesResult.getPurchasesList();
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					if (purchase.getSku().equals(SKU_PREMIUM1)) {
						premium1 = true;
						changed=true;
					} else if (purchase.getSku().equals(SKU_PREMIUM2)) {
						premium2 = true;
						changed=true;
					}
				}
                // Before the flag is cleared below, the dialog can appear at most once per
                // activity instance.
                if (firstPrivacyPolicy && showPrivacyPolicyDialog){
                    if (!premium1 && !premium2)
                        showPrivacyPolicy();
                }
                firstPrivacyPolicy=false;
                updateUpgrades();
            }
        } else {
            updateUpgrades();
        }
	}

    /**
     * Writes every persisted setting, the calibration and the purchase flags with apply(), then
     * clears changed.
     */
    public void save() {
		// Adds whole seconds since the last baseline: 90.4 s adds 90. The baseline is then reset
		// so the next save counts only the new time.
		totalTime+=Math.round((System.nanoTime()-time)/1e9);
		time=System.nanoTime();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("TotalTime",totalTime);
		prefEditor.putInt("TimesOn",timesOn);
		prefEditor.putInt("NumberOfVersions",numberOfVersions);
		prefEditor.putInt("VersionCode",versionCode);
		prefEditor.putBoolean("DoShow",doShow);
        prefEditor.putInt("BackgroundState",backgroundState);
        prefEditor.putInt("Device",device);
        prefEditor.putBoolean("Decimal",decimal);
        prefEditor.putBoolean("Degrees",degrees);
        prefEditor.putBoolean("BubbleSetZero",bubbleView.setZero);
        prefEditor.putBoolean("SpiritSetZero",doubleView.setZero);
        prefEditor.putBoolean("InclinoSetZero",rollPitchView.setZero);
        prefEditor.putInt("Orientation",orientation);
        prefEditor.putFloat("InclinoTheta0",(float) rollPitchView.theta0);
        prefEditor.putFloat("InclinoPhi0",(float) rollPitchView.phi0);
        prefEditor.putFloat("BubbleTheta0",(float) bubbleView.theta0);
        prefEditor.putFloat("SpiritAx0",doubleView.ax0);
        prefEditor.putFloat("SpiritAy0",doubleView.ay0);
        prefEditor.putFloat("tau", (float) tau);
        prefEditor.putFloat("X0", (float) X0);
		prefEditor.putFloat("Y0", (float) Y0);
		prefEditor.putFloat("Z0", (float) Z0);
		prefEditor.putFloat("xX", (float) xX);
		prefEditor.putFloat("xY", (float) xY);
		prefEditor.putFloat("xZ", (float) xZ);
		prefEditor.putFloat("yX", (float) yX);
		prefEditor.putFloat("yY", (float) yY);
		prefEditor.putFloat("yZ", (float) yZ);
		prefEditor.putFloat("zX", (float) zX);
		prefEditor.putFloat("zY", (float) zY);
		prefEditor.putFloat("zZ", (float) zZ);
		// Keys run from C0 to C9; doubles are narrowed to float, so reloaded values lose
		// precision.
		for (int i=0;i<10;i++){
			prefEditor.putBoolean("C"+i, C[i]);
			prefEditor.putFloat("CX"+i, (float) CX[i]);
			prefEditor.putFloat("CY"+i, (float) CY[i]);
			prefEditor.putFloat("CZ"+i, (float) CZ[i]);
		}
		prefEditor.putFloat("InclinoScale",rollPitchView.scale);
		prefEditor.putFloat("SpiritScale",doubleView.scale);
		prefEditor.putFloat("BubbleScale",bubbleView.scale);
        prefEditor.putInt("InclinoAppearance",rollPitchView.appearanceState);
        prefEditor.putInt("BubbleAppearance",bubbleView.appearanceState);
        prefEditor.putInt("SpiritAppearance",doubleView.appearanceState);
		prefEditor.putBoolean("Premium1",premium1);
		prefEditor.putBoolean("Premium2",premium2);
        prefEditor.putBoolean("showPrivacyPolicyDialog",showPrivacyPolicyDialog);
        prefEditor.apply();
        changed=false;
    }
    
    /**
     * Reads each key save() writes, with defaults matching the field initialisers, including the
     * identity matrix, then applies the restored state to the views.
     */
    public void load() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		totalTime=prefs.getInt("TotalTime", 0);
		timesOn=prefs.getInt("TimesOn", 0);
		numberOfVersions=prefs.getInt("NumberOfVersions", 0);
		versionCode=prefs.getInt("VersionCode", 0);
		doShow=prefs.getBoolean("DoShow", true);
        backgroundState=prefs.getInt("BackgroundState", 0);
        device=prefs.getInt("Device", 0);
        decimal=prefs.getBoolean("Decimal", true);
        dec.applyPattern(decimal?"0.0":"0");
        degrees=prefs.getBoolean("Degrees", true);
        bubbleView.setZero=prefs.getBoolean("BubbleSetZero", false);
        doubleView.setZero=prefs.getBoolean("SpiritSetZero", false);
        rollPitchView.setZero=prefs.getBoolean("InclinoSetZero", false);
        orientation=prefs.getInt("Orientation", 90);
        rollPitchView.theta0=prefs.getFloat("InclinoTheta0",0);
        rollPitchView.phi0=prefs.getFloat("InclinoPhi0",0);
        bubbleView.theta0=prefs.getFloat("BubbleTheta0",0);
        doubleView.ax0=prefs.getFloat("SpiritAx0",0);
        doubleView.ay0=prefs.getFloat("SpiritAy0",0);
        // Must be read before the seek bar is set below, which converts it back to progress.
        tau= prefs.getFloat("tau",0.2f);
        X0=prefs.getFloat("X0",0);
        Y0=prefs.getFloat("Y0",0);
        Z0=prefs.getFloat("Z0",0);
        xX=prefs.getFloat("xX",1);
        xY=prefs.getFloat("xY",0);
        xZ=prefs.getFloat("xZ",0);
        yX=prefs.getFloat("yX",0);
        yY=prefs.getFloat("yY",1);
        yZ=prefs.getFloat("yZ",0);
        zX=prefs.getFloat("zX",0);
        zY=prefs.getFloat("zY",0);
        zZ=prefs.getFloat("zZ",1);
		for (int i=0;i<10;i++){
			C[i] = prefs.getBoolean("C" + i, false);
			CX[i]=prefs.getFloat("CX"+i, 0);
			CY[i]=prefs.getFloat("CY"+i, 0);
			CZ[i]=prefs.getFloat("CZ"+i, 0);
		}
        rollPitchView.scale=prefs.getFloat("InclinoScale",1f);
        doubleView.scale=prefs.getFloat("SpiritScale",1f);
        bubbleView.scale=prefs.getFloat("BubbleScale",1f);
        rollPitchView.appearanceState=prefs.getInt("InclinoAppearance", 0);
        bubbleView.appearanceState=prefs.getInt("BubbleAppearance", 0);
        doubleView.appearanceState=prefs.getInt("SpiritAppearance", 0);
        premium1=prefs.getBoolean("Premium1", false);
        premium2=prefs.getBoolean("Premium2", false);
        showPrivacyPolicyDialog=prefs.getBoolean("showPrivacyPolicyDialog",true);

        // Runs after orientation and premium flags are loaded, since it rotates the overlays and
        // checks ownership.
        invalidateButtonImages();
        
        setDevice();
        setBackground();
        
        // Inverts the seek bar formula: tau 0.2 gives 100 - 50 = 50, and tau 1 gives 100.
        seekBar.setProgress(100-(int)Math.round(50*Math.log10(tau)/Math.log10(0.2)));
		if (C[0] && C[1] && C[2] && C[3] && C[4] && C[5] && C[6] && C[7] && C[8] && C[9]){
			isCalibrated.setVisibility(View.VISIBLE);
		}

		// Counts each load, which happens once per onCreate, and restarts the time baseline.
		timesOn++;
		time=System.nanoTime();
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A stored code of 0 on first run, or a new install version, counts as one more
			// version.
			if (pInfo.versionCode != versionCode){
				versionCode=pInfo.versionCode;
				numberOfVersions++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Builds the privacy dialog with the Material theme on API 21 and later, or Holo before.
     */
    @SuppressWarnings("deprecation")
    private void showPrivacyPolicy(){
        AlertDialog.Builder builder;
        // The negative button records the opt-out and sets changed so it is saved; the neutral
        // button just closes.
        if (Build.VERSION.SDK_INT >= 21)
            builder=new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder=new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog);
        builder.setTitle(R.string.privacyPolicy);
        LayoutInflater li=getLayoutInflater();
        View view=li.inflate(R.layout.privacy_policy, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.doNotShow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showPrivacyPolicyDialog=false;
                changed=true;
            }
        });
        builder.setNeutralButton(R.string.close, null);
        final AlertDialog dialog=builder.create();
        dialog.show();
        // Looked up after show(), once the dialog has installed its content, including the
        // inflated view.
        Button privacyPolicyButton=(Button) dialog.findViewById(R.id.privacyPolicyButton);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicySite)));
            }
        });
    }

	/**
	 * The menu key toggles the settings, except while the movie is visible; the event is always
	 * passed on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && movieView.getVisibility()!=View.VISIBLE) {
			showSettings();
		}
		return super.onKeyDown(keyCode, event);
	}

}
