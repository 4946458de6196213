/*
 * Foreground service that covers the screen with a full-size, non-focusable overlay and types a
 * timed script of text into it from a background thread, posting every text change to the main
 * looper. The static running flag is what MainActivity and DialogAlertActivity check before they
 * stop or start it, and the static context is what the notification builder and the final relaunch
 * use. A strong shake or the script's own end calls stopSelf. onDestroy unregisters the
 * accelerometer, removes the overlay and sets end, so the script's last step does not relaunch
 * MainActivity.
 */
package virus.fake.fakevirus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Date;

public class ServiceClass extends Service implements SensorEventListener {

    /**
     * Set in onCreate, onStart, onStartCommand and onBind and cleared only in onDestroy; the
     * activities read it to decide whether to start or stop the service.
     */
    public static boolean running = false;
    /**
     * Static so the static getMyActivityNotification can reach it; it must be set before that call
     * and is null after onDestroy.
     */
    public static Context context;
    /**
     * The main looper, so Handlers built on the script thread still run their text changes on the
     * thread that owns the overlay view.
     */
    private static Looper looper;
    private View view;
    private TextView text;
    private SensorManager mSensorManager;
    private Sensor accSensor;
    private static final int NOTIF_ID = 4187;
    /**
     * Per-instance flag checked by the script's final step; only onDestroy sets it.
     */
    private boolean end = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "ServiceClass.onStartCommand");
        context = this;
        running = true;
        // Must be assigned before writeVirusTest starts its thread, which builds every Handler
        // from it.
        looper = getMainLooper();

        // Create the layout
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The overlay fills the screen and is translucent; FLAG_NOT_FOCUSABLE keeps key input
        // going to the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // get a reference to a LayoutInflater
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate layout XML file
        view = inflater.inflate(R.layout.main, null);
        // Every script step appends to or trims this single TextView.
        text = view.findViewById(R.id.textView);
        // The view is kept in a field so onDestroy can hide and remove it.
        windowManager.addView(view, params);

        writeVirusTest();

        // Shake phone to stop the service
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Readings arrive in onSensorChanged only while registered; onDestroy unregisters, so the
        // shake check stops once the overlay is gone.
        mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Called after context is set, because the notification builder reads the static context;
        // tapping the notification opens MainActivity, which stops the service.
        startForeground(NOTIF_ID, getMyActivityNotification(""));
        // START_STICKY asks the system to recreate the service if it is killed, and onStartCommand
        // then adds a fresh overlay and restarts the script.
        return Service.START_STICKY;
    }

    /**
     * Requires the static context, which onStartCommand sets first; the content intent reopens
     * MainActivity.
     */
    private static Notification getMyActivityNotification(String text) {
        // The PendingIntent to launch our activity if the user selects
        // this notification
        CharSequence title = context.getText(R.string.app_name);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, new Intent(context, MainActivity.class), 0);
        return new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .getNotification();

    }

    /**
     * Appends one dot on the main thread; the caller's sleeps set the pacing, not the 1 ms delay.
     */
    private void dot() {
        new Handler(looper).postDelayed(new Runnable() {
            public void run() {
                text.setText(text.getText() + ".");
            }
        }, 1);
    }

    /**
     * Appends one asterisk; the script calls it six times, once per masked password character.
     */
    private void asterisc() {
        new Handler(looper).postDelayed(new Runnable() {
            public void run() {
                text.setText(text.getText() + "*");
            }
        }, 1);
    }

    /**
     * Replaces the last character with c to draw a spinner. "Deleting video files  " ends in a
     * space, so the first call gives "Deleting video files |" and later calls rewrite that same
     * slot. The text must not be empty, since length() - 1 would then be -1; the script always
     * writes a line before spinning.
     */
    private void loadString(final String c) {
        new Handler(looper).postDelayed(new Runnable() {
            public void run() {
                text.setText(text.getText().subSequence(0, text.getText().length() - 1) + c);
            }
        }, 1);
    }

    /**
     * Blocks only the calling script thread; an interrupt is printed and the step simply continues
     * early.
     */
    private static void sleepMilis(Integer milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets font and size on the calling thread, then runs the whole timeline on a new thread that
     * sleeps between steps and posts each change to the main looper. Posts from this one thread to
     * the same looper run in the order they were made, so the appends and trims never interleave.
     */
    private void writeVirusTest() {
        text.setTextSize(18);
        Typeface type = Typeface.createFromAsset(getAssets(), "error.ttf");
        text.setTypeface(type);

        new Thread() {
            public void run() {

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText("Root access " + Build.MODEL);
                        text.setText(text.getText() + "\n" + Build.HARDWARE + " " + Build.CPU_ABI);
                        text.setText(text.getText() + "\n");
                    }
                }, 1);
                // Sleeps set the total run time: 2000 + 3000 + 1860 for the asterisks + 3000 for
                // Login and its dots + 21 spinner rounds × 2250 + 2000 = 59110 ms, about 59
                // seconds.
                sleepMilis(2000);

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText() + "\n" + new Date().toGMTString());
                        text.setText(text.getText() + "\nUser: " + Build.BRAND);
                        // No trailing newline, so the asterisks that follow land on the Password
                        // line.
                        text.setText(text.getText() + "\nPassword: ");
                    }
                }, 1);

                sleepMilis(3000);
                asterisc();
                sleepMilis(250);
                asterisc();
                sleepMilis(750);
                asterisc();
                sleepMilis(350);
                asterisc();
                sleepMilis(100);
                asterisc();
                sleepMilis(60);
                asterisc();
                sleepMilis(350);

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        // Opens a new line that the three dots and OK later extend to Login...OK.
                        text.setText(text.getText() + "\n\nLogin");
                    }
                }, 1);
                sleepMilis(750);
                dot();
                sleepMilis(750);
                dot();
                sleepMilis(750);
                dot();
                sleepMilis(750);

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText() + "OK");
                    }
                }, 1);


                // These three posts have no sleep between them, so OK and the next two lines
                // appear together.
                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText() + "\n\nRestoring system to factory. This may take a few minutes.");
                    }
                }, 1);

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText() + "\n\nDeleting video files  ");
                    }
                }, 1);

                // Each round cycles |, / and \ in the last slot at 750 ms each; 8 rounds take 18
                // seconds.
                for (int i = 0; i < 8; i++) {
                    sleepMilis(750);
                    loadString("|");
                    sleepMilis(750);
                    loadString("/");
                    sleepMilis(750);
                    loadString("\\");
                }

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        // Cuts the text at its last newline, dropping the spinner line, then
                        // writes it back with OK and opens the next spinner line; this relies on
                        // the spinner line being the last one added.
                        text.setText(text.getText().toString().
                                subSequence(0, text.getText().toString().lastIndexOf("\n")));
                        text.setText(text.getText() + "\nDeleting video files....OK");
                        text.setText(text.getText() + "\nDeleting image files  ");
                    }
                }, 1);

                for (int i = 0; i < 5; i++) {
                    sleepMilis(750);
                    loadString("|");
                    sleepMilis(750);
                    loadString("/");
                    sleepMilis(750);
                    loadString("\\");
                }

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText().toString().
                                subSequence(0, text.getText().toString().lastIndexOf("\n")));
                        text.setText(text.getText() + "\nDeleting photos files...OK");
                        text.setText(text.getText() + "\nDeleting audio files  ");
                    }
                }, 1);

                // Three rounds, 6750 ms, the shortest of the four spinner stages.
                for (int i = 0; i < 3; i++) {
                    sleepMilis(750);
                    loadString("|");
                    sleepMilis(750);
                    loadString("/");
                    sleepMilis(750);
                    loadString("\\");
                }


                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText().toString().
                                subSequence(0, text.getText().toString().lastIndexOf("\n")));
                        text.setText(text.getText() + "\nDeleting audio files....OK");
                        text.setText(text.getText() + "\nDeleting app files  ");
                    }
                }, 1);

                for (int i = 0; i < 5; i++) {
                    sleepMilis(750);
                    loadString("|");
                    sleepMilis(750);
                    loadString("/");
                    sleepMilis(750);
                    loadString("\\");
                }

                new Handler(looper).postDelayed(new Runnable() {
                    public void run() {
                        text.setText(text.getText().toString().
                                subSequence(0, text.getText().toString().lastIndexOf("\n")));
                        text.setText(text.getText() + "\nDeleting app files......OK\n\n" +
                                "System factory reset completed successfully, restart device to continue.");
                    }
                }, 1);

                sleepMilis(2000);

                // Read when the script ends, not when it starts; false leaves the final message on
                // screen until a shake or another stop request ends the service.
                SharedPreferences setting = getSharedPreferences("prf", MODE_PRIVATE);
                Boolean autoEnd = setting.getBoolean("check", true);
                if (autoEnd) {
                    new Handler(looper).postDelayed(new Runnable() {
                        public void run() {
                            // A script whose service was already destroyed must not end a newer one.
                            if (end)
                                return;
                            Log.i("SERVICE", "trace_2");
                            try {
                                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                                Bundle b = new Bundle();
                                // A "key" of 1 is the extra that makes MainActivity show its
                                // interstitial.
                                b.putInt("key", 1);
                                mainActivityIntent.putExtras(b);
                                // Required because the activity is started from a Service context,
                                // which has no task of its own.
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainActivityIntent);
                                // stopSelf leads to onDestroy, which removes the overlay and
                                // clears running.
                                stopSelf();
                            } catch (Exception e) {
                                Log.i("SERVICE", "trace_" + e.toString(), e);
                            }
                            Log.i("SERVICE", "trace_2_1");

                        }
                    }, 1);
                }

            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("TAG", "ServiceClass.onBind");
        // Binding also marks the service as running, even though no binder is returned.
        running = true;
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("TAG", "ServiceClass.onDestroy");
        context = null;
        running = false;
        end = true;
        // Unregistering first stops further readings that would call stopSelf during teardown.
        mSensorManager.unregisterListener(this);
        // Hidden and then removed; the script thread may keep posting text to this detached
        // TextView until its timeline ends.
        view.setVisibility(View.GONE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Each start path sets the flag, so running is true whichever callback runs first.
        running = true;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        running = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Magnitude of the acceleration in m/s²; at rest it is near 9.8 from gravity, so
            // passing 25 takes a hard shake. For example, x=20, y=15, z=5 gives sqrt(650) ≈ 25.5,
            // which stops the service.
            double g = Math.sqrt(x * x + y * y + z * z);

            Log.i("TAG", "G: " + g);
            if (g > 25) {
                // Every reading above the threshold calls stopSelf until onDestroy unregisters the
                // listener.
                stopSelf();
            }
        }
    }

}
