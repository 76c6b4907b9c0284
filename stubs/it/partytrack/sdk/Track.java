/*
 * Stand-in for the PartyTrack ad-tracking SDK. No tracking server exists in this build: each call
 * is written to the log under the tag "PartyTrack", and nothing is sent.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Track {
    private static final String TAG = "PartyTrack";
    private static boolean sDebug;

    public static void start(Context context, int appId, String appKey) {
        start(context, appId, appKey, null);
    }

    public static void start(Context context, int appId, String appKey, Intent intent) {
        Log.i(TAG, "start app_id=" + appId + " referrer=" + (intent != null ? intent.getData() : null));
    }

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        Log.i(TAG, "payment " + itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
    }

    public static void setDebugMode(Boolean debug) {
        sDebug = debug;
        Log.i(TAG, "debug " + sDebug);
    }

    public static void setOptionalParam(String name, String value) {
        Log.i(TAG, "optional " + name + "=" + value);
    }
}
