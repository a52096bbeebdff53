package info.jallenix.multiclinometer;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Does the phone's part under Robolectric: an accelerometer, and readings from it. */
class Phone {

    static long timestamp = 1_000_000_000L;

    /** Builds MainActivity with an accelerometer present, then creates and resumes it. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf((SensorManager) controller.get().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return controller.setup();
    }

    /** Sends one accelerometer reading in m/s², 60 ms after the previous one. */
    static void tilt(MainActivity activity, double x, double y, double z) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        timestamp += 60_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) x, (float) y, (float) z})
                .setTimestamp(timestamp).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
