// Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves. It has no
// network and shows no ad: it logs each call under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("Ads", "initialize " + appId);
    }
}
