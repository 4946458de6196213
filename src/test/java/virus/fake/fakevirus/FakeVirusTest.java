/*
 * Drives the app's settings screen (MainActivity), its confirmation dialog (DialogAlertActivity)
 * and its overlay service (ServiceClass) under Robolectric, checking each behaviour through the
 * app's own intents, views, preferences and logs. The tests share static state in
 * ServiceClass.running and MainActivity.timeToStart, and the "check" flag in the "prf"
 * preferences. The overlay script runs on a real thread that sleeps in real time, so the helpers
 * keep the paused main looper turning while they wait for that thread. startOverlay and overlay
 * give each test the service and its newest window view.
 */
package virus.fake.fakevirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** One test a job of the app, each through the app's own classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class FakeVirusTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it is reset here to keep one test's overlay from showing as
        // running in the next.
        ServiceClass.running = false;
    }

    @Test
    public void launchOpensSettingsAndStopsARunningOverlay() {
        // The manifest's launcher entry must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // An overlay service already exists before launch, so the stop recorded below can only
        // come from MainActivity starting.
        Robolectric.buildService(ServiceClass.class).create();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(ServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void autoEndSettingIsSavedAndShown() {
        // With no saved value the box starts checked, so the preference default is true.
        CheckBox check = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.checkBox);
        assertTrue(check.isChecked());
        check.performClick();
        assertFalse(app.getSharedPreferences("prf", Context.MODE_PRIVATE).getBoolean("check", true));
        // A fresh activity must read the saved false back rather than the default.
        check = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.checkBox);
        assertFalse(check.isChecked());
    }

    @Test
    public void startButtonOpensTheAlertOnlyForADelayOfZeroOrMore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText delay = main.findViewById(R.id.editText);
        delay.setText("5");
        main.findViewById(R.id.button).performClick();
        assertEquals(5, (int) MainActivity.timeToStart);
        assertEquals(DialogAlertActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // -1 is parsed but is below zero, so no dialog opens.
        delay.setText("-1");
        main.findViewById(R.id.button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String input : new String[] {"", "abc"}) {
            delay.setText(input);
            main.findViewById(R.id.button).performClick();
            // Empty or non-numeric text leaves timeToStart at -1 and opens nothing.
            assertEquals(-1, (int) MainActivity.timeToStart);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void alertStartsTheOverlayOnlyWhenConfirmed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogAlertActivity alert = Robolectric.buildActivity(DialogAlertActivity.class).setup().get();
        // A zero delay means a confirmed start should follow almost at once.
        MainActivity.timeToStart = 0;
        alert.findViewById(R.id.button2).performClick();
        // The half second gives a start from a background thread time to show up, so the null
        // check below means something.
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(main.isFinishing() || alert.isFinishing());
        ((CheckBox) alert.findViewById(R.id.checkBox2)).setChecked(true);
        alert.findViewById(R.id.button2).performClick();
        assertTrue(main.isFinishing() && alert.isFinishing());
        Intent started = null;
        // Polls for at most 50 times 100 ms, five seconds, since the service is started off the
        // main thread in real time.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(ServiceClass.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void overlayShowsTheScriptInTheForeground() {
        ServiceController<ServiceClass> controller = startOverlay();
        // Lets the service's posted work add the overlay view to the window manager.
        idle(Duration.ofMillis(10));
        TextView text = overlay().findViewById(R.id.textView);
        assertTrue(text.getText().toString().startsWith("Root access "));
        // getTextSize reports pixels.
        assertEquals(18, text.getTextSize(), 0);
        assertEquals("error.ttf", ((ShadowTypeface) shadowOf(text.getTypeface())).getFontDescription().getFamilyName());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The foreground notification is titled with the app name and opens MainActivity when
        // tapped.
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Lets the script finish so its thread does not outlive the test.
        runScript();
    }

    @Test
    public void hardShakeStopsTheOverlay() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<ServiceClass> controller = startOverlay();
        View overlay = overlay();
        // About one g on a single axis, as for a phone at rest, must not count as a shake.
        shake(sensors, accelerometer, 0, 0, 9.8f);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Fifteen on each axis, about 26 in magnitude, must make the service stop itself.
        shake(sensors, accelerometer, 15, 15, 15);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroying hides the overlay, clears running and unregisters the service, which is
        // itself the sensor listener.
        controller.destroy();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(ServiceClass.running);
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
        // Started again before the old script ends, the new overlay is left to its own script.
        startOverlay();
        // Waits for every script thread, the old one as well as the new.
        runScript();
        String text = ((TextView) overlay().findViewById(R.id.textView)).getText().toString();
        // "Password: " appears once, so the old script wrote nothing into the new overlay.
        assertEquals(text.indexOf("Password: "), text.lastIndexOf("Password: "));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only one settings reopen is recorded, so the old script's end started nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scriptEndReopensSettingsAndShowsTheInterstitial() {
        ServiceController<ServiceClass> controller = startOverlay();
        runScript();
        String text = ((TextView) overlay().findViewById(R.id.textView)).getText().toString();
        assertTrue(text.endsWith("\nSystem factory reset completed successfully, restart device to continue."));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        // The extra "key" set to 1 marks a reopen after the script.
        assertEquals(1, reopened.getIntExtra("key", 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Cleared so only logs from the reopened activity are searched.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class, reopened).setup();
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("show interstitial")));
    }

    @Test
    public void scriptEndWithoutAutoEndKeepsTheOverlay() {
        // commit writes at once, so the service reads false when it starts.
        app.getSharedPreferences("prf", Context.MODE_PRIVATE).edit().putBoolean("check", false).commit();
        ServiceController<ServiceClass> controller = startOverlay();
        runScript();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    /** The host's part of a start: the recorded intent is built and started. */
    private ServiceController<ServiceClass> startOverlay() {
        // Robolectric only records a started service, so the recorded intent is taken back and run
        // through create and startCommand with flags 0 and start id 1.
        app.startService(new Intent(app, ServiceClass.class));
        return Robolectric.buildService(ServiceClass.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private View overlay() {
        // The last added view is the newest overlay; an earlier, destroyed overlay stays in the
        // list but is hidden.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    private static void shake(SensorManager sensors, Sensor sensor, float x, float y, float z) {
        // The timestamp is fixed at 1 for every event.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(1).setValues(new float[] {x, y, z}).build());
    }

    /** Runs the main looper while the script thread sleeps in real time, until it ends. */
    private static void runScript() {
        // Matches ServiceClass's threads and those of its nested classes by name prefix; each
        // round runs 50 ms of looper time, then waits up to 50 ms of real time for the thread.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            while (thread.getClass().getName().startsWith(ServiceClass.class.getName()) && thread.isAlive()) {
                idle(Duration.ofMillis(50));
                try {
                    thread.join(50);
                } catch (InterruptedException e) {
                    // An interrupt becomes a test failure.
                    throw new AssertionError(e);
                }
            }
        // Runs what the thread posted just before it ended.
        idle(Duration.ofMillis(10));
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
