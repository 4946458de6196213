package virus.fake.fakevirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import java.util.Timer;
import java.util.TimerTask;

public class DialogAlertActivity extends Activity {

    private Context context;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_alert);
        setTitle("Alert");
        context = this;
    }

    /**
     * Button handler that does nothing unless checkBox2 is ticked. Any earlier timer is cancelled,
     * so only one delayed start is pending at a time.
     */
    public void start(View view) {
        CheckBox check = findViewById(R.id.checkBox2);
        if (check.isChecked()) {
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            // The delay is timeToStart seconds, so 10 gives 10000 ms. The timer thread outlives
            // this activity, which finishes right after, and ends after its one task. The service
            // is started only if it is not already running.
            timer.schedule(new TimerTask() {
                public void run() {
                    if (!ServiceClass.running) {
                        Intent startServiceIntent = new Intent(context, ServiceClass.class);
                        startService(startServiceIntent);
                    }
                    timer.cancel();
                }
            }, MainActivity.timeToStart * 1000L);
            MainActivity.terminate();
            finish();
        }
    }
}
