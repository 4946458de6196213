/*
 * Holds the AdMob app id used when ads start.
 */
package virus.fake.fakevirus;

public class Constants {
    /**
     * MainActivity passes this to MobileAds.initialize each time it is created.
     */
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
}
