// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves. There is no
// network: loadAd marks an ad as loaded, and show shows it once, which logs it and uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "loadAd interstitial " + adUnitId);
        // Loaded at once, unlike the SDK, which loads asynchronously and may fail.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "show interstitial " + adUnitId + (loaded ? "" : ": none loaded"));
        loaded = false;
    }
}
