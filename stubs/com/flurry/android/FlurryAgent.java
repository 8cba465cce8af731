package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves. It keeps the calls the app
 * makes and sends nothing anywhere; events are only written to the log at the chosen level.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session start");
    }

    public static void onEndSession(Context context) {
        log("session end");
    }

    public static void logEvent(String eventId) {
        log(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log(eventId + " " + parameters);
    }

    private static void log(String message) {
        if (Log.isLoggable(TAG, logLevel)) {
            Log.println(logLevel, TAG, message);
        }
    }
}
