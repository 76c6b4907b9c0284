/*
 * Stand-in for the Galvera video recording SDK. There is no recorder, player or video service in
 * this build: it keeps the recording state and the session data, and tells the listener of each
 * state change as the SDK would.
 */
package com.galvera.Galvera;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Galvera {
    private static final String TAG = "Galvera";
    private static IGalveraListener sListener;
    private static boolean sRecording;
    private static boolean sHasRecording;
    private static final JSONObject sSessionData = new JSONObject();

    public static void configureGalvera(String clientId, String clientSecret, String redirectUri) {
        Log.d(TAG, "configure " + clientId + " " + redirectUri);
    }

    public static void initGalvera(IGalveraListener listener, Activity activity) {
        sListener = listener;
        sListener.onGalveraReadyForRecording(1);
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isRecordingSupported() {
        return true;
    }

    public static boolean isRecording() {
        return sRecording;
    }

    public static void startRecording() {
        if (!sRecording && sListener != null) {
            sRecording = true;
            sListener.onGalveraRecordingStarted();
        }
    }

    public static void stopRecording() {
        if (sRecording) {
            sRecording = false;
            sHasRecording = true;
            sListener.onGalveraRecordingStopped();
        }
    }

    public static void playLastRecording() {
        Log.d(TAG, sHasRecording ? "playLastRecording" : "playLastRecording: no recording");
    }

    public static void showGalvera() {
        if (sListener != null) {
            sListener.onGalveraShown();
        }
    }

    public static void mergeSessionDeveloperData(JSONObject data) {
        try {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sSessionData.put(key, data.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "mergeSessionDeveloperData", e);
        }
        Log.d(TAG, "session data " + sSessionData);
    }
}
