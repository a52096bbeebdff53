package info.jallenix.multiclinometer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Does the phone's part under Robolectric: an accelerometer, readings from it, and fingers. */
class Phone {

    static long timestamp = 1_000_000_000L;
    static long clock = 10_000L;

    /** Builds MainActivity with an accelerometer present, then creates and resumes it. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf((SensorManager) controller.get().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return controller.setup();
    }

    /** Sends one accelerometer reading in m/s², 60 ms after the previous one. */
    static void tilt(MainActivity activity, double x, double y, double z) {
        reading(activity, 60_000_000L, x, y, z);
    }

    /** Sends a reading after the phone was held still for 10 s, so the filter has settled. */
    static void hold(MainActivity activity, double x, double y, double z) {
        reading(activity, 10_000_000_000L, x, y, z);
    }

    private static void reading(MainActivity activity, long nanos, double x, double y, double z) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        timestamp += nanos;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) x, (float) y, (float) z})
                .setTimestamp(timestamp).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger event (ACTION_DOWN, ACTION_MOVE or ACTION_UP), 1 s after the previous one. */
    static boolean touch(View view, int action, float x, float y) {
        clock += 1000;
        MotionEvent event = MotionEvent.obtain(clock, clock, action, x, y, 0);
        return view.dispatchTouchEvent(event);
    }

    /** Two fingers moving, spread by distance pixels about the view's centre. */
    static void pinch(View view, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -distance : distance) / 2;
            coords[i].y = view.getHeight() / 2f;
        }
        clock += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(clock, clock, MotionEvent.ACTION_MOVE, 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The drawable resource that the image view shows. */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The texts that the view draws now. */
    static List<String> texts(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /** Clicks the control whose android:onClick in the layout names this handler. */
    static void click(MainActivity activity, String handler) throws Exception {
        View control = control(activity.getWindow().getDecorView(), handler);
        if (control == null) throw new AssertionError("no control calls " + handler);
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View control(View view, String handler) throws Exception {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener != null && view.isShown()) {
            try {
                Field name = listener.getClass().getDeclaredField("mMethodName");
                name.setAccessible(true);
                if (handler.equals(name.get(listener))) return view;
            } catch (NoSuchFieldException e) {
                // a listener set in code, not by the layout
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = control(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) return found;
            }
        return null;
    }
}
