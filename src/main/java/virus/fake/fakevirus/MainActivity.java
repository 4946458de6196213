/*
 * Main screen that stops a running ServiceClass on creation, loads a banner and a shared
 * interstitial ad, and saves the "check" preference that ServiceClass reads when its script ends.
 * startVirus stores the entered delay in the static timeToStart and opens DialogAlertActivity,
 * which reads that field and finishes this activity through terminate and the static context. When
 * ServiceClass relaunches it with extra "key" set to 1, the interstitial is shown if it has
 * already loaded.
 */
package virus.fake.fakevirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {

    /**
     * Delay in seconds read by DialogAlertActivity; every successful parse in startVirus
     * overwrites it, even a negative value that opens no dialog.
     */
    public static Integer timeToStart = 10;
    private AdView mAdView1;
    private static Context context;
    private static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        MobileAds.initialize(this, Constants.ADMOB_APP_ID);

        if (ServiceClass.running) {
            Intent stopServiceIntent = new Intent(this, ServiceClass.class);
            stopService(stopServiceIntent);
        }

        mAdView1 = findViewById(R.id.adView1);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest1);

        // Prepare the Interstitial Ad
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        if (!mInterstitialAd.isLoaded())
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

        SharedPreferences settings = getSharedPreferences("prf", MODE_PRIVATE);
        CheckBox check = findViewById(R.id.checkBox);
        // Defaults to true when nothing is stored, the same default ServiceClass uses when it
        // reads this key.
        check.setChecked(settings.getBoolean("check", true));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("TAG", "check: " + isChecked);
                SharedPreferences settings = getSharedPreferences("prf", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("check", isChecked);
                editor.commit();

            }
        });

        // Only an extra "key" of 1, as ServiceClass sets it, shows the interstitial; an ad that is
        // still loading is skipped, not waited for.
        Bundle b = getIntent().getExtras();
        if (b != null)
            if (b.getInt("key") == 1)
                if (mInterstitialAd.isLoaded())
                    mInterstitialAd.show();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it, so terminate does
        // not finish an activity that was already destroyed.
        if (context == this)
            context = null;
        super.onDestroy();
    }

    /**
     * Finishes the most recently created MainActivity, and does nothing if it was destroyed or
     * none was created in this process.
     */
    public static void terminate() {
        if (context != null)
            ((Activity) context).finish();
    }

    public void startVirus(View view) {
        EditText t = findViewById(R.id.editText);
        try {
            // Empty or non-numeric input throws NumberFormatException, which is swallowed, leaving
            // timeToStart unchanged and opening no dialog.
            timeToStart = Integer.parseInt(t.getText().toString());
            if (timeToStart >= 0) {
                Intent DialogIntent = new Intent(this, DialogAlertActivity.class);
                startActivity(DialogIntent);
            }
        } catch (Exception ex) {
        }
    }

}
